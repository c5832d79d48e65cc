/*
 * Stand-in for Android 16's android.app.wallpaper.WallpaperDescription, absent from the SDK 35
 * android-all: Robolectric's ShadowWallpaperManager names it in its methods, so without it
 * WallpaperManager cannot be shadowed at all. Nothing constructs it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
