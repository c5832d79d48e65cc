package moduleinstall;

import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.Comparator;

// Orders features by a0() first, then by m0().
public final class  FeatureComparator implements Comparator {
    public static final FeatureComparator INSTANCE = new FeatureComparator();

    private FeatureComparator() {
    }

    /**
     * Both arguments must be Feature instances, otherwise the casts throw ClassCastException.
     */
    @Override
    public final int compare(Object first, Object second) {
        boolean equals;
        Feature feature = (Feature) first;
        Feature feature2 = (Feature) second;
        Parcelable.Creator<ApiFeatureRequest> creator = ApiFeatureRequest.CREATOR;
        // a0() decides the order unless the two values are equal.
        if (!feature.a0().equals(feature2.a0())) {
            return feature.a0().compareTo(feature2.a0());
        }
        long version = feature.m0();
        long version2 = feature2.m0();
        equals = version == version2;
        // Ties on a0() fall back to m0(): equal gives 0, and the larger m0() sorts later.
        return !equals ? version >= version2 ? 1 : -1 : 0;
    }
}
