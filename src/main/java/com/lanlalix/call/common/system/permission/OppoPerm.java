/*
 * Brand-specific Perm that overrides only the auto-start page and check and inherits everything
 * else from BasePerm. openAutoStartPage passes three intents to openPage, so both vendor screens
 * are tried before the generic app-details page.
 */
package com.lanlalix.call.common.system.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.orhanobut.logger.Logger;

import java.util.concurrent.CompletableFuture;

public class OppoPerm extends BasePerm {
    @Override
    public boolean openAutoStartPage(Context context) {
        Logger.i("%s perm: openAutoStartPage", Build.BRAND);
        // Order matters because openPage stops at the first intent that resolves and starts; the
        // app's details page is the last fallback.
        return openPage(context,
                new Intent[]{new Intent().setComponent(ComponentName.unflattenFromString("com.coloros.safecenter/.startupapp.StartupAppListActivity")),
                        new Intent().setComponent(new ComponentName("com.coloros.oppoguardelf",
                                "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity")),
                        new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.fromParts("package", context.getPackageName(), null)),});
    }

    @Override
    public CompletableFuture<Boolean> autoStart(Context context) {
        return CompletableFuture.supplyAsync(() ->
        {
            Logger.i("%s perm: autoStart", Build.BRAND);
            // Checks a different app-op name through the same reflective checkPerm, so an op the
            // device lacks also yields false.
            return this.checkPerm(context, "android:auto_start");
        });
    }

    /**
     * Queries the content provider at uri for the row whose pkgname is this app and returns true
     * only when its currentstate column is 0. A null or empty cursor, or a missing column, gives
     * false; try-with-resources closes the cursor on every path.
     */
    private static boolean checkCustomPerm(Context context, String uri) {
        Uri contentUri = Uri.parse(uri);
        String packageName = context.getPackageName();
        String[] selectionArgs = new String[]{packageName};
        String selection = "pkgname = ?";
        try (Cursor cursor = context.getContentResolver().query(contentUri, null, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("currentstate");
                if (index == -1) {
                    return false;
                }
                return cursor.getInt(index) == 0;
            }
        }
        return false;
    }
}
