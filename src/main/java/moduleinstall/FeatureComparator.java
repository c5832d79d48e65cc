package moduleinstall;

import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.Comparator;

// Orders features by getName() first, then by getVersion().
public final class  FeatureComparator implements Comparator {
    public static final FeatureComparator INSTANCE = new FeatureComparator();

    private FeatureComparator() {
    }

    /**
     * Both arguments must be Feature instances, otherwise the casts throw ClassCastException.
     */
    @Override
    public final int compare(Object first, Object second) {
        boolean sameVersion;
        Feature feature = (Feature) first;
        Feature otherFeature = (Feature) second;
        Parcelable.Creator<ApiFeatureRequest> creator = ApiFeatureRequest.CREATOR;
        // getName() decides the order unless the two values are equal.
        if (!feature.getName().equals(otherFeature.getName())) {
            return feature.getName().compareTo(otherFeature.getName());
        }
        long version = feature.getVersion();
        long otherVersion = otherFeature.getVersion();
        sameVersion = version == otherVersion;
        // Ties on getName() fall back to getVersion(): equal gives 0, and the larger getVersion() sorts later.
        return !sameVersion ? version >= otherVersion ? 1 : -1 : 0;
    }
}
