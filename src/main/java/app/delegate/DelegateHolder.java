package app.delegate;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

public interface DelegateHolder {

    /**
     * Returns this holder's wrapped open helper; the interface declares no nullability for it.
     */
    SupportSQLiteOpenHelper getDelegate();

}
