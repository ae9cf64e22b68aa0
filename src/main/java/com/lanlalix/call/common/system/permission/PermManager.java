/*
 * Picks one Perm implementation from Build.BRAND and caches it in a static field so every caller
 * shares it; it also classifies a permission's protection level for logging. perm() is the only
 * accessor. getPerm compares the brand case-insensitively against fixed lists and falls back to
 * DefaultPerm.
 */
package com.lanlalix.call.common.system.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import com.orhanobut.logger.Logger;

import org.apache.commons.lang3.StringUtils;

public class PermManager {

    /**
     * Set lazily by perm() under the class lock and kept for the life of the process.
     */
    private static Perm perm;

    /**
     * Returns one of three Chinese labels, or "unknown" when the package manager does not know the
     * permission. Flag bits above PROTECTION_MASK_BASE are masked off first, so they never change
     * the result.
     */
    public static String checkPermissionType(String permissionName, Context context) {
        try {
            PermissionInfo permissionInfo = context.getPackageManager().getPermissionInfo(permissionName, 0);

            // The base level is the value under PROTECTION_MASK_BASE, so signatureOrSystem (3)
            // counts as signature, not dangerous. An undefined permission returns "unknown".
            int base = permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
            if (base == PermissionInfo.PROTECTION_DANGEROUS) {
                Logger.i(permissionName + " 是危险权限，可以运行时申请。");
                return "危险权限";
            } else if ((base & PermissionInfo.PROTECTION_SIGNATURE) != 0) {
                Logger.i(permissionName + " 是签名权限，只有系统应用可以使用。");
                return "签名权限";
            } else {
                Logger.i(permissionName + " 是普通权限或其他权限。");
                return "其他权限";
            }
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    /**
     * synchronized makes the null check and the assignment atomic, so concurrent first callers all
     * get the same instance.
     */
    public static synchronized Perm perm() {
        if (perm == null) {
            perm = getPerm();
        }
        return perm;
    }

    private static Perm getPerm() {
        Logger.i(Build.BRAND);
        // The first matching list wins. A brand that is unlisted or null falls through to
        // DefaultPerm, because equalsAnyIgnoreCase returns false for null.
        if (StringUtils.equalsAnyIgnoreCase(Build.BRAND, "Huawei", "HONOR")) {
            return new HuaWeiPerm();
        } else if (StringUtils.equalsAnyIgnoreCase(Build.BRAND, "vivo")) {
            return new VivoPerm();
        } else if (StringUtils.equalsAnyIgnoreCase(Build.BRAND, "OPPO")) {
            return new OppoPerm();
        } else if (StringUtils.equalsAnyIgnoreCase(Build.BRAND, "Xiaomi", "Redmi", "BlackShark")) {
            return new XiaomiPerm();
        } else if (StringUtils.equalsAnyIgnoreCase(Build.BRAND, "samsung")) {
            return new SamsungPerm();
        }
        return new DefaultPerm();
    }
}
