/*
 * Rebuilds an ApiFeatureRequest from a parcel by walking its tagged fields up to the object's end
 * position, then passing the four collected values to the constructor. Field 1 is a typed list of
 * Feature, field 2 a boolean, and fields 3 and 4 are strings. Fields may arrive in any order, and
 * any field that is absent stays null or false.
 */
package moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ApiFeatureRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList features = null;
        boolean booleanField2 = false;
        String stringField3 = null;
        String stringField4 = null;
        // A repeated field id overwrites the value read earlier, because each branch simply
        // reassigns its variable.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                features = SafeParcelReader.createTypedList(parcel, header, Feature.CREATOR);
            } else if (fieldId == 2) {
                booleanField2 = SafeParcelReader.readBoolean(parcel, header);
            } else if (fieldId == 3) {
                stringField3 = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 4) {
                // Unrecognised ids are skipped rather than rejected, so a parcel that carries
                // extra fields still decodes.
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                stringField4 = SafeParcelReader.createString(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ApiFeatureRequest(features, booleanField2, stringField3, stringField4);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ApiFeatureRequest[size];
    }
}
