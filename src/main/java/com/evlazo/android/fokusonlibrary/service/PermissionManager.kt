package com.evlazo.android.fokusonlibrary.service

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evlazo.android.fokusonlibrary.model.PermissionType

class PermissionManager {


    private companion object {

        private val TAG = PermissionManager::class.simpleName

    }

    /**
     * Check for permission
     *
     * @return [PermissionType] REQUEST_PERMISSION_RATIONALE, REQUEST_PERMISSION or GRANTED
     */
    fun checkPermission(thisActivity: Activity, permissions: Array<String>): PermissionType {
        var requestRationale = false
        var requestPermission = false
        for(permission in permissions){
            if( ContextCompat.checkSelfPermission( thisActivity, permission ) != PackageManager.PERMISSION_GRANTED ){

                // True only after the user has denied this permission before; false on the first
                // request.
                if( ActivityCompat.shouldShowRequestPermissionRationale(
                        thisActivity,
                        permission)) {
                    requestRationale = true
                } else {
                    requestPermission = true
                }

            }
        }
        return if( requestRationale ){
            // Permission has been rejected, present rationale to user
            PermissionType.REQUEST_PERMISSION_RATIONALE

        }else if( requestPermission ){
            // A permission has not been granted
            PermissionType.REQUEST_PERMISSION

        }else{
            // All permissions has been granted
            PermissionType.GRANTED
        }
    }

    fun requestPermission(thisActivity: Activity, permissions: Array<String>, requestCode: Int) {
        // The outcome arrives in the activity's permission result callback with this requestCode.
        ActivityCompat.requestPermissions(thisActivity, permissions,requestCode)
    }

    fun validatePermission(grantResults: IntArray, permissions: Array<String>): Boolean {

        // If the request is cancelled, the result arrays are empty.
        return if (permissions.isNotEmpty())
            // True only when no entry is denied.
            grantResults.none { it == PackageManager.PERMISSION_DENIED }
        else
            false
    }


}
