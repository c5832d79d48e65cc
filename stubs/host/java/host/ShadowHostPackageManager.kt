/*
 * Stand-in for what Android's package manager reports of the card hosts (a Robolectric shadow): the
 * launcher and the lock screen declare the application property com.taltato.cardservice.host.api_level
 * in their manifests, and queryApplicationProperty answers with it, at the level the host stand-in speaks.
 */
package host

import android.app.ApplicationPackageManager
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowHostPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    protected fun queryApplicationProperty(propertyName: String): List<PackageManager.Property> =
        if (propertyName != CardHost.API_LEVEL_PROPERTY) emptyList()
        else CardHost.HOST_PACKAGES.map { PackageManager.Property(propertyName, CardHost.API_LEVEL, it, null) }
}
