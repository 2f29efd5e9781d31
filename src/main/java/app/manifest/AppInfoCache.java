/*
 * Keeps one process-wide PackageItemInfo: the first getInstance call stores its argument, and
 * every later call returns that same object and ignores its own argument.
 */
package app.manifest;

import android.content.pm.PackageItemInfo;

public class AppInfoCache {
        public static AppInfoCache instance;
        public PackageItemInfo packageInfo;

    public static AppInfoCache getInstance(PackageItemInfo info) {
        if(instance == null)
            instance = new AppInfoCache(info);
        return instance;
    }

    public AppInfoCache(PackageItemInfo info) {
            packageInfo = info;
        }

}
