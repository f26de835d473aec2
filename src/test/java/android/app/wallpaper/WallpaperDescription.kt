// There for Robolectric only, and no part of the app: Robolectric 4.18.1's wallpaper shadow names this
// API 36 class, so at SDK 35 the first use of WallpaperManager would fail without it.
package android.app.wallpaper

class WallpaperDescription
