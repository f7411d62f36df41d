/*
 * Returns the installed packages for the given flags from the context's package manager, with
 * calls serialized on the class lock.
 */
package com.melnovio.netmaster.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public class InstalledPackageQuery {
    public static synchronized List<PackageInfo> getInstalledPackages(Context context, int flags) {
        return context.getPackageManager().getInstalledPackages(flags);
    }
}
