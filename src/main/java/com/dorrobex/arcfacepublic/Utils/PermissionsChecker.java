/*
 * Reports whether any permission in a list is still ungranted, checked against the context given
 * at construction.
 */
package com.dorrobex.arcfacepublic.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the app lacks runtime permissions.
 */
public class PermissionsChecker {
    // What camera face detection needs.
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
    private final Context mContext;

    public PermissionsChecker(Context context) {
        mContext = context;
    }

    /**
     * Stops at the first permission that is not granted. An empty list lacks nothing, so it
     * returns false.
     */
    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            if (mContext.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
