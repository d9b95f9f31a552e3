/*
 * Static lookups against the PackageManager covering installed packages, archive files and
 * activities: info objects, labels, versions, orientation, meta-data, system features and launch
 * intents. Every lookup by package name treats a blank name as the calling app's own package. A
 * missing PackageManager or an unknown name becomes a fallback value (null, an empty string, -1,
 * unspecified orientation or an empty Bundle) rather than an exception. The version lookups and
 * the two-argument getApplicationInfo go through getPackageInfo, the meta-data lookups through the
 * three-argument getApplicationInfo, and the activity lookups through the private getActivityInfo.
 */
package moe.welvarel.droids;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class PackageUtils {

    @Nullable
    public static PackageInfo getPackageInfo(@NonNull Context context, @Nullable String pkgName, final int flags) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        // isBlank is true for null, empty and whitespace-only names, so getPackageInfo(ctx, null,
        // 0) describes the calling app itself.
        if (StringUtils.isBlank(pkgName)) {
            pkgName = context.getPackageName();
        }
        try {
            // An unknown package is logged and turned into null, so a caller cannot tell it apart
            // from a missing PackageManager.
            return pm.getPackageInfo(pkgName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.i(e);
        }
        return null;
    }

    public static PackageInfo getPackageArchiveInfo(@NonNull Context context, @NonNull File packageArchive, final int flags) {
        // Only an existing regular file is handed to the package parser; a missing path or a
        // directory returns null straight away.
        if (!packageArchive.exists() || packageArchive.isDirectory()) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        return pm.getPackageArchiveInfo(packageArchive.getAbsolutePath(), flags);
    }

    @Nullable
    public static ApplicationInfo getApplicationInfo(@NonNull Context context, @Nullable String pkgName) {
        // Flags are 0 here, so no meta-data is loaded; use the three-argument overload with
        // GET_META_DATA when metaData is needed.
        PackageInfo packageInfo = getPackageInfo(context, pkgName, 0);
        if (packageInfo == null) {
            return null;
        }
        return packageInfo.applicationInfo;
    }

    @Nullable
    public static ApplicationInfo getApplicationInfo(@NonNull Context context, @Nullable String pkgName, final int flags) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        if (StringUtils.isBlank(pkgName)) {
            pkgName = context.getPackageName();
        }
        try {
            // Unlike getPackageInfo, a NameNotFoundException here is swallowed without logging and
            // ends in null.
            return pm.getApplicationInfo(pkgName, flags);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    @Nullable
    public static String getAppLabel(@NonNull Context context, @Nullable String pkgName) {

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        if (StringUtils.isBlank(pkgName)) {
            pkgName = context.getPackageName();
        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo == null) {
            return null;
        }

        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        if (applicationInfo == null) {
            // An unknown package gives null, but a found package without ApplicationInfo or
            // without a label falls back to its package name.
            return pkgName;
        }

        CharSequence label = applicationInfo.loadLabel(pm);

        if (label == null) {
            return pkgName;
        }

        return label.toString();
    }

    @Nullable
    public static CharSequence getActivityLabel(@NonNull Context context, @NonNull ComponentName componentName) {
        final PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        // An unknown component gives null, the same as a missing PackageManager.
        final ActivityInfo activityInfo = getActivityInfo(pm, componentName, 0);
        if (activityInfo == null) {
            return null;
        }
        return activityInfo.loadLabel(pm);
    }

    public static int getActivityOrientation(@NonNull Context context, @NonNull ComponentName componentName) {
        final PackageManager pm = context.getPackageManager();
        if (pm == null) {
            // Every failure returns SCREEN_ORIENTATION_UNSPECIFIED, which is indistinguishable
            // from an activity that declares no orientation.
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        final ActivityInfo activityInfo = getActivityInfo(pm, componentName, 0);
        if (activityInfo == null) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        return activityInfo.screenOrientation;
    }

    /**
     * Shared by the label and orientation lookups; it maps NameNotFoundException to null so
     * callers only check for null.
     */
    private static ActivityInfo getActivityInfo(final PackageManager pm, final ComponentName componentName, final int flags) {
        if (pm == null) {
            return null;
        }
        try {
            return pm.getActivityInfo(componentName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        return getVersionName(context, null);
    }

    public static String getVersionName(@NonNull Context context, @Nullable String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName, 0);
        if (packageInfo == null) {
            // An unknown package gives "", while a found package can still yield null if it
            // declares no versionName.
            return "";
        }
        return packageInfo.versionName;
    }

    public static int getVersionCode(@NonNull Context context) {
        return getVersionCode(context, null);
    }

    public static int getVersionCode(@NonNull Context context, @Nullable String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName, 0);
        if (packageInfo == null) {
            // -1 marks failure, so callers comparing versions must handle it before ordering.
            return -1;
        }
        return packageInfo.versionCode;
    }

    public static boolean hasSystemFeature(@NonNull Context context, @NonNull String feature) {
        PackageManager pm = context.getPackageManager();
        // Short-circuiting makes a missing PackageManager read as the feature being absent.
        return pm != null && pm.hasSystemFeature(feature);
    }

    /**
     * == context.getPackageManager().getApplicationInfo(xxx, PackageManager.GET_META_DATA).metaData
     */
    @NonNull
    public static Bundle getAppMetaData(@NonNull Context context) {
        return getAppMetaData(context, null);
    }

    /**
     * == context.getPackageManager().getApplicationInfo(xxx, PackageManager.GET_META_DATA).metaData
     */
    @NonNull
    public static Bundle getAppMetaData(@NonNull Context context, @Nullable String packageName) {
        // GET_META_DATA is what makes metaData get filled in. A missing app or one with no
        // meta-data returns the shared Bundle.EMPTY constant, so callers should only read the
        // result.
        final ApplicationInfo applicationInfo = getApplicationInfo(context, packageName, PackageManager.GET_META_DATA);
        if (applicationInfo == null || applicationInfo.metaData == null) {
            return Bundle.EMPTY;
        }
        return applicationInfo.metaData;
    }

    public static Intent getLaunchIntent(@NonNull Context context, @Nullable String packageName) {

        if (StringUtils.isBlank(packageName)) {
            packageName = context.getPackageName();
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        // The result is also null when the package has no launchable activity or is not installed.
        return pm.getLaunchIntentForPackage(packageName);
    }
}
