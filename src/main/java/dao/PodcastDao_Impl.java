/*
 * Runs the category DAO's statements against the category table through Room. insert and insertAll
 * share one insertion adapter, updateCategorySelected reuses one shared statement, and both reads
 * map rows through readCategories. Each write runs in its own transaction, which commits only on
 * success.
 */
package dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.taltato.news_service.bean.NewsCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * PodcastDao over the category table, in the form Room generates.
 */
public final class PodcastDao_Impl implements PodcastDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<NewsCategory> __insertionAdapterOfNewsCategory;

    private final SharedSQLiteStatement __preparedStmtOfUpdateCategorySelected;

    public PodcastDao_Impl(@NonNull RoomDatabase __db) {
        this.__db = __db;
        // INSERT OR REPLACE means that a category whose row conflicts on a key or unique
        // constraint replaces the old row, including its isSelected value.
        this.__insertionAdapterOfNewsCategory = new EntityInsertionAdapter<NewsCategory>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `category` (`categoryId`,`categoryName`,`isSelected`) VALUES (?,?,?)";
            }

            @Override
            protected void bind(@NonNull SupportSQLiteStatement statement, @NonNull NewsCategory entity) {
                statement.bindLong(1, entity.getCategoryId());
                statement.bindString(2, entity.getCategoryName());
                statement.bindLong(3, entity.isSelected() ? 1 : 0);
            }
        };
        this.__preparedStmtOfUpdateCategorySelected = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "UPDATE category SET isSelected = ? WHERE categoryId = ?";
            }
        };
    }

    @Override
    public void insert(NewsCategory category) {
        // Throws through Room if called from a coroutine that inherited a suspending transaction's
        // context.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfNewsCategory.insert(category);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(List<NewsCategory> categories) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All categories go in within one transaction, so a failure partway leaves none of
            // them written; an empty list writes nothing.
            __insertionAdapterOfNewsCategory.insert(categories);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateCategorySelected(int categoryId, boolean isSelected) {
        __db.assertNotSuspendingTransaction();
        // Bound in the order of the statement's ?s, with the flag first and the categoryId second.
        // For example, (7, true) runs SET isSelected = 1 WHERE categoryId = 7.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCategorySelected.acquire();
        _stmt.bindLong(1, isSelected ? 1 : 0);
        _stmt.bindLong(2, categoryId);
        // The outer finally frees the shared statement even when executing throws.
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfUpdateCategorySelected.release(_stmt);
        }
    }

    @Override
    public Flow<List<NewsCategory>> getCategoriesFlow() {
        // Acquired once and reused by every run of the flow.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM category", 0);
        // Reruns call and emits the new list whenever Room sees the category table change. false
        // keeps the query outside a transaction.
        return CoroutinesRoom.createFlow(__db, false, new String[]{"category"}, new Callable<List<NewsCategory>>() {
            @Override
            @NonNull
            public List<NewsCategory> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return readCategories(_cursor);
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Released only when the callable is garbage-collected, since each rerun needs the
                // statement.
                _statement.release();
            }
        });
    }

    @Override
    public List<NewsCategory> getAllCategories() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM category", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            return readCategories(_cursor);
        } finally {
            _cursor.close();
            // Freed after reading, whether or not reading threw.
            _statement.release();
        }
    }

    private static List<NewsCategory> readCategories(Cursor _cursor) {
        // Columns are found by name, so a missing one throws IllegalArgumentException.
        final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
        final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
        final int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelected");
        final List<NewsCategory> _result = new ArrayList<NewsCategory>(_cursor.getCount());
        while (_cursor.moveToNext()) {
            // Any non-zero isSelected reads as true; an empty table yields an empty list.
            _result.add(new NewsCategory(
                    _cursor.getInt(_cursorIndexOfCategoryId),
                    _cursor.getString(_cursorIndexOfCategoryName),
                    _cursor.getInt(_cursorIndexOfIsSelected) != 0));
        }
        return _result;
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        // No type converters are needed, since categories hold only an int, a string and a flag.
        return Collections.emptyList();
    }
}
