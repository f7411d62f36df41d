package com.melnovio.netmaster.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public class InstalledPackageQuery {
    /**
     * Synchronized on the class, so concurrent queries run one at a time.
     */
    public static synchronized List<PackageInfo> getInstalledPackages2(Context context, int flags) {
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(flags);
        return packs;
    }
}
