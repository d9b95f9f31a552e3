/*
 * Reports the device's CPU architecture in two ways: the outer class checks the ABI list published
 * by the platform, and the nested ArchUtils reads the machine field from the ELF header of the
 * system libc and caches the result. Every supportX method goes through supportABI, which scans
 * getCpuAbis. support64Bit applies is64BitAbi to the same list, and its answer decides which libc
 * directory ArchUtils tries first.
 */
package moe.welvarel.droids;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.lang3.StringUtils;

public class AbiUtils {
    public static final String ABI_ARM64v8a = "arm64-v8a";
    public static final String ABI_ARMv7a = "armeabi-v7a";
    public static final String ABI_ARM = "armeabi";
    public static final String ABI_X86_64 = "x86_64";
    public static final String ABI_X86 = "x86";
    public static final String ABI_MIPS = "mips";

    public static boolean supportARMv7a() {
        return supportABI(ABI_ARMv7a);
    }

    public static boolean supportX86() {
        return supportABI(ABI_X86);
    }

    public static boolean supportX86_64() {
        return supportABI(ABI_X86_64);
    }

    public static boolean supportARM() {
        return supportABI(ABI_ARM);
    }

    public static boolean supportMIPS() {
        return supportABI(ABI_MIPS);
    }

    public static boolean supportARM64V8a() {
        return supportABI(ABI_ARM64v8a);
    }

    /**
     * Matches against every listed ABI without regard to case, so "ARM64-V8A" still counts as
     * arm64-v8a; returns false when no entry matches.
     */
    public static boolean supportABI(String requestAbi) {
        String[] abis = getCpuAbis();
        for (String abi : abis) {
            if (StringUtils.equalsIgnoreCase(abi, requestAbi)) return true;
        }
        return false;
    }

    public static boolean support64Bit() {
        String[] abis = getCpuAbis();
        for (String abi : abis) {
            if (is64BitAbi(abi)) return true;
        }
        return false;
    }

    /**
     * From Lollipop on, the full SUPPORTED_ABIS list is returned; on older releases the array
     * always has exactly two slots, built from the deprecated primary and secondary ABI fields.
     */
    public static String[] getCpuAbis() {
        @SuppressWarnings("deprecation")
        String[] abis =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        ? Build.SUPPORTED_ABIS
                        : new String[] {Build.CPU_ABI, Build.CPU_ABI2};
        return abis;
    }

    /**
     * Only arm64-v8a and x86_64 count as 64-bit; blank or null input is rejected before comparing.
     */
    public static boolean is64BitAbi(String abi) {
        return !StringUtils.isBlank(abi)
                && (StringUtils.equalsIgnoreCase(abi, ABI_ARM64v8a)
                        || StringUtils.equalsIgnoreCase(abi, ABI_X86_64));
    }

    public static class ArchUtils {
        public enum ARCH {
            Unknown,
            ARM,
            X86,
            MIPS,
            ARM64,
            X86_64
        }

        /**
         * Cached result shared by all callers and guarded by the synchronized getMyCpuArch.
         */
        private static ARCH sArch = ARCH.Unknown;

        /**
         * ELF e_machine values, matched against the two bytes read from libc.
         */
        private static final int EM_ARM = 40;
        private static final int EM_386 = 3;
        private static final int EM_MIPS = 8;
        private static final int EM_X86_64 = 62;
        private static final int EM_AARCH64 = 183;

        public static synchronized ARCH getMyCpuArch() {
            // Only a recognised architecture is cached, so after a failed or unmatched read every
            // later call reads libc again.
            if (sArch != ARCH.Unknown) return sArch;
            boolean is64Bits = support64Bit();
            int machine = 0;
            // On 64-bit devices lib64/libc.so is tried first; if it is absent or unreadable,
            // lib/libc.so is used.
            File libc = is64Bits ? new File(Environment.getRootDirectory(), "lib64/libc.so") : null;
            if (libc == null || !libc.canRead()) {
                libc = new File(Environment.getRootDirectory(), "lib/libc.so");
            }
            if (libc.canRead()) {
                RandomAccessFile fp = null;
                try {
                    fp = new RandomAccessFile(libc, "r");
                    // e_machine field of the ELF header, little-endian
                    fp.seek(0x12);
                    byte[] data = new byte[2];
                    fp.readFully(data);
                    // Bytes are combined low byte first, so {0xB7, 0x00} gives 183, which maps to
                    // ARM64.
                    machine = (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fp != null) {
                        try {
                            fp.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            switch (machine) {
                case EM_AARCH64:
                    sArch = ARCH.ARM64;
                    break;
                case EM_ARM:
                    sArch = ARCH.ARM;
                    break;
                case EM_386:
                    sArch = ARCH.X86;
                    break;
                case EM_MIPS:
                    sArch = ARCH.MIPS;
                    break;
                case EM_X86_64:
                    sArch = ARCH.X86_64;
                    break;
                default:
                    break;
            }
            return sArch;
        }

        public static boolean isX86() {
            return ARCH.X86 == getMyCpuArch();
        }

        public static boolean isX86_64() {
            return ARCH.X86_64 == getMyCpuArch();
        }
    }

    public static boolean isX86() {
        return ArchUtils.isX86();
    }

    public static boolean isX86_64() {
        return ArchUtils.isX86_64();
    }
}
