/*
 * Checks AbiUtils and its nested ArchUtils under Robolectric. ABI queries follow the list set
 * through ShadowBuild. The architecture comes from libc.so files that each test writes under a
 * temporary folder, which Environment reports as the root directory. ArchUtils caches its result
 * in the static sArch, so setup and teardown both reset it to Unknown.
 */
package moe.welvarel.droids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import moe.welvarel.droids.AbiUtils.ArchUtils;
import moe.welvarel.droids.AbiUtils.ArchUtils.ARCH;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AbiUtilsTest {
    @Rule public TemporaryFolder root = new TemporaryFolder();
    private File savedRoot;

    @Before
    public void pointRootAtTempFolder() {
        savedRoot = Environment.getRootDirectory();
        // Makes Environment.getRootDirectory() return the temporary folder, so ArchUtils reads the
        // files written by writeLibc.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", root.getRoot());
        ReflectionHelpers.setStaticField(ArchUtils.class, "sArch", ARCH.Unknown);
    }

    @After
    public void restoreRoot() {
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", savedRoot);
        ReflectionHelpers.setStaticField(ArchUtils.class, "sArch", ARCH.Unknown);
    }

    @Test
    public void supportAbiMatchesAnyReportedAbiIgnoringCase() {
        // ARMEABI-V7A must still match the lower-case query, while armeabi must not match
        // armeabi-v7a, so matching ignores case but compares whole names.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64", "ARMEABI-V7A"});
        assertTrue(AbiUtils.supportABI("armeabi-v7a"));
        assertTrue(AbiUtils.supportARMv7a());
        assertTrue(AbiUtils.supportX86_64());
        assertFalse(AbiUtils.supportX86());
        assertFalse(AbiUtils.supportARM());
        assertFalse(AbiUtils.supportMIPS());
        assertFalse(AbiUtils.supportARM64V8a());
    }

    @Test
    public void onlyArm64AndX86_64Are64Bit() {
        ShadowBuild.setSupportedAbis(new String[] {"armeabi-v7a", "arm64-v8a"});
        assertTrue(AbiUtils.support64Bit());
        ShadowBuild.setSupportedAbis(new String[] {"x86", "mips"});
        assertFalse(AbiUtils.support64Bit());
        // is64BitAbi ignores case, and mips64, a blank string and null all give false.
        assertTrue(AbiUtils.is64BitAbi("X86_64"));
        assertFalse(AbiUtils.is64BitAbi("mips64"));
        assertFalse(AbiUtils.is64BitAbi(" "));
        assertFalse(AbiUtils.is64BitAbi(null));
    }

    @Test
    public void cpuAbisComeFromLegacyFieldsBeforeLollipop() {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        assertArrayEquals(new String[] {"arm64-v8a"}, AbiUtils.getCpuAbis());
        int sdk = Build.VERSION.SDK_INT;
        try {
            // At SDK 19, below Lollipop, getCpuAbis builds its array from CPU_ABI then CPU_ABI2,
            // in that order.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "armeabi");
            assertArrayEquals(new String[] {"armeabi-v7a", "armeabi"}, AbiUtils.getCpuAbis());
            assertTrue(AbiUtils.supportARM());
        } finally {
            // Restored in finally so a failed assertion cannot leave SDK_INT at 19.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void archComesFromLib64LibcOnA64BitDevice() throws IOException {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        // With both files present, the lib64 value (183, read as ARM64) wins over the lib value
        // (40), so a 64-bit device prefers lib64.
        writeLibc("lib64", 183);
        writeLibc("lib", 40);
        assertEquals(ARCH.ARM64, ArchUtils.getMyCpuArch());
    }

    @Test
    public void archFallsBackToLibAndCachesOnlyAKnownResult() throws IOException {
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        // No libc.so exists yet, and the later reads show that this Unknown result was not cached.
        assertEquals(ARCH.Unknown, ArchUtils.getMyCpuArch());
        writeLibc("lib", 62);
        assertTrue(AbiUtils.isX86_64());
        // Overwriting lib with 3, which the 32-bit test reads as x86, changes nothing because the
        // x86_64 result is now cached.
        writeLibc("lib", 3);
        assertTrue(ArchUtils.isX86_64());
        assertFalse(AbiUtils.isX86());
    }

    @Test
    public void archOfA32BitDeviceReadsLib() throws IOException {
        ShadowBuild.setSupportedAbis(new String[] {"x86"});
        // The lib64 value is ignored because a device reporting only x86 reads lib.
        writeLibc("lib64", 62);
        writeLibc("lib", 3);
        assertTrue(AbiUtils.isX86());
    }

    /**
     * Writes a 20-byte libc.so that is zero except for the machine number, low byte at 0x12 and
     * high byte at 0x13; for example, 183 gives 0xB7 then 0x00.
     */
    private void writeLibc(String dir, int machine) throws IOException {
        byte[] header = new byte[0x14];
        header[0x12] = (byte) machine;
        header[0x13] = (byte) (machine >> 8);
        File folder = new File(root.getRoot(), dir);
        folder.mkdirs();
        Files.write(new File(folder, "libc.so").toPath(), header);
    }
}
