/*
 * Checks PackageUtils lookups against a Robolectric package manager filled in setup. The app's own
 * package gets version 2.0/20 and metadata but no label. OTHER gets a label, metadata, a portrait
 * Main activity and a launcher filter, while MISSING is never installed. Each test covers a named
 * package, the own package when the name is null or blank, and MISSING, where the methods return
 * null or a fixed fallback instead of throwing.
 */
package moe.welvarel.droids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {
    private static final String OTHER = "com.example.other";
    private static final String MISSING = "com.example.missing";
    /**
     * Shared by the installed activity, its launcher filter and the expected component of the
     * launch intent.
     */
    private static final ComponentName MAIN = new ComponentName(OTHER, OTHER + ".Main");

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private ShadowPackageManager packages;

    @Before
    public void installPackages() {
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());

        Bundle ownMeta = new Bundle();
        ownMeta.putString("channel", "own");
        // Reinstalled over the app's own entry so its version and metadata have known values, and
        // its null label exercises the package-name fallback.
        packages.installPackage(newPackage(app.getPackageName(), "2.0", 20, null, ownMeta));

        Bundle otherMeta = new Bundle();
        otherMeta.putInt("level", 3);
        PackageInfo other = newPackage(OTHER, "1.5", 15, "Other app", otherMeta);
        ActivityInfo main = new ActivityInfo();
        main.name = MAIN.getClassName();
        main.packageName = OTHER;
        main.applicationInfo = other.applicationInfo;
        main.nonLocalizedLabel = "Main screen";
        main.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        packages.installPackage(other);
        // Registered after its package so its label and orientation can be looked up through MAIN.
        packages.addOrUpdateActivity(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter is what getLaunchIntent resolves; the own package has none, so
        // its launch intent is null.
        packages.addIntentFilterForActivity(MAIN, launcher);
    }

    /**
     * Builds a minimal PackageInfo with a matching ApplicationInfo, where label and metaData may
     * be null.
     */
    private static PackageInfo newPackage(String name, String versionName, int versionCode,
            String label, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = versionName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.metaData = metaData;
        return info;
    }

    @Test
    public void packageAndApplicationInfoResolveNamedOwnAndUnknownPackages() {
        assertEquals(OTHER, PackageUtils.getPackageInfo(app, OTHER, 0).packageName);
        // A whitespace-only name counts as blank and falls back to the own package, as null and
        // the empty string do below.
        assertEquals(app.getPackageName(), PackageUtils.getPackageInfo(app, " ", 0).packageName);
        assertNull(PackageUtils.getPackageInfo(app, MISSING, 0));

        assertEquals(OTHER, PackageUtils.getApplicationInfo(app, OTHER).packageName);
        assertEquals(app.getPackageName(), PackageUtils.getApplicationInfo(app, null).packageName);
        assertNull(PackageUtils.getApplicationInfo(app, MISSING));

        assertEquals(OTHER, PackageUtils.getApplicationInfo(app, OTHER, 0).packageName);
        assertEquals(app.getPackageName(), PackageUtils.getApplicationInfo(app, "", 0).packageName);
        assertNull(PackageUtils.getApplicationInfo(app, MISSING, 0));
    }

    @Test
    public void packageArchiveInfoParsesAnApkAndSkipsMissingPathsAndFolders() throws Exception {
        // Made by Debian's aapt from a manifest with only package, versionCode and versionName.
        File apk = new File(getClass().getResource("/archived.apk").toURI());
        PackageInfo archived = PackageUtils.getPackageArchiveInfo(app, apk, 0);
        assertEquals("com.example.archived", archived.packageName);
        assertEquals("1.7", archived.versionName);
        assertEquals(7, archived.versionCode);

        // A path that does not exist yields null rather than an exception.
        assertNull(PackageUtils.getPackageArchiveInfo(app, new File(folder.getRoot(), "none.apk"), 0));
        // A folder holding base.apk would parse as a split package: the folder is refused first.
        Files.copy(apk.toPath(), new File(folder.getRoot(), "base.apk").toPath());
        assertNull(PackageUtils.getPackageArchiveInfo(app, folder.getRoot(), 0));
    }

    @Test
    public void appLabelFallsBackToThePackageName() {
        // OTHER has a label, the own package's label is null so its package name comes back, and
        // MISSING gives null.
        assertEquals("Other app", PackageUtils.getAppLabel(app, OTHER));
        assertEquals(app.getPackageName(), PackageUtils.getAppLabel(app, null));
        assertNull(PackageUtils.getAppLabel(app, MISSING));
    }

    @Test
    public void activityLabelAndOrientationOfInstalledAndUnknownActivities() {
        ComponentName unknown = new ComponentName(OTHER, OTHER + ".Gone");
        // getActivityLabel returns a CharSequence, hence toString for the comparison, and an
        // unknown activity gives null.
        assertEquals("Main screen", PackageUtils.getActivityLabel(app, MAIN).toString());
        assertNull(PackageUtils.getActivityLabel(app, unknown));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                PackageUtils.getActivityOrientation(app, MAIN));
        // An unknown activity reports SCREEN_ORIENTATION_UNSPECIFIED instead of failing.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                PackageUtils.getActivityOrientation(app, unknown));
    }

    @Test
    public void versionNameAndCodeOfOwnNamedAndUnknownPackages() {
        // Without a package name these read the app's own package installed in setup.
        assertEquals("2.0", PackageUtils.getVersionName(app));
        assertEquals(20, PackageUtils.getVersionCode(app));
        assertEquals("1.5", PackageUtils.getVersionName(app, OTHER));
        assertEquals(15, PackageUtils.getVersionCode(app, OTHER));
        // Unknown packages give the fallbacks "" and -1, not null or an exception.
        assertEquals("", PackageUtils.getVersionName(app, MISSING));
        assertEquals(-1, PackageUtils.getVersionCode(app, MISSING));
    }

    @Test
    public void hasSystemFeatureOnlyForDeclaredFeatures() {
        packages.setSystemFeature("android.hardware.nfc", true);
        assertTrue(PackageUtils.hasSystemFeature(app, "android.hardware.nfc"));
        // Only the feature declared through the shadow is reported.
        assertFalse(PackageUtils.hasSystemFeature(app, "android.hardware.type.watch"));
    }

    @Test
    public void appMetaDataOfOwnNamedAndUnknownPackages() {
        assertEquals("own", PackageUtils.getAppMetaData(app).getString("channel"));
        assertEquals(3, PackageUtils.getAppMetaData(app, OTHER).getInt("level"));
        // For an unknown package the shared Bundle.EMPTY instance itself comes back, not a new
        // empty Bundle.
        assertSame(Bundle.EMPTY, PackageUtils.getAppMetaData(app, MISSING));
    }

    @Test
    public void launchIntentOnlyForPackagesWithALauncherActivity() {
        Intent launch = PackageUtils.getLaunchIntent(app, OTHER);
        assertNotNull(launch);
        // The intent targets the activity registered with the launcher filter.
        assertEquals(MAIN, launch.getComponent());
        assertNull(PackageUtils.getLaunchIntent(app, app.getPackageName()));
    }
}
