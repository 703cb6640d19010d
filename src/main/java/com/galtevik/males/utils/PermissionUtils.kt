/*
 * Holds permission groups for images, location and calling. It also checks the SDK level and
 * whether every given permission is granted.
 */
package com.galtevik.males.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.content.ContextCompat

object PermissionUtils {

    val IMAGE_PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    val GPS_PERMISSION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val CALL_PHONE = arrayOf(Manifest.permission.CALL_PHONE)

    /** True when the device runs a version above [sdk] (runtime permissions from 23 on). */
    fun canMakeSmores(sdk: Int): Boolean {
        // Strictly greater: passing 23 on an API 23 device returns false.
        return Build.VERSION.SDK_INT > sdk
    }

    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        // Every permission must be granted; an empty array returns true.
        return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
}
