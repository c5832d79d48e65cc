package moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.ArrayList;

import c2.a_2;

/**
 * Builds an ApiFeatureRequest from a parcel; field ids 1 to 4 fill the four constructor arguments
 * in that order.
 */
public final class ApiFeatureRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = a_2.G(parcel);
        ArrayList features = null;
        boolean booleanField2 = false;
        String stringField3 = null;
        String stringField4 = null;
        // Fields may arrive in any order; a field that never appears keeps its default of null or
        // false.
        while (parcel.dataPosition() < end) {
            int header = a_2.y(parcel);
            int fieldId = a_2.u(header);
            if (fieldId == 1) {
                features = a_2.s(parcel, header, Feature.CREATOR);
            } else if (fieldId == 2) {
                booleanField2 = a_2.v(parcel, header);
            } else if (fieldId == 3) {
                stringField3 = a_2.o(parcel, header);
            } else if (fieldId != 4) {
                a_2.F(parcel, header);
            } else {
                stringField4 = a_2.o(parcel, header);
            }
        }
        a_2.t(parcel, end);
        return new ApiFeatureRequest(features, booleanField2, stringField3, stringField4);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ApiFeatureRequest[size];
    }
}
