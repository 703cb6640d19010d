/*
 * Fetches the Firebase instance token asynchronously and stores it in the shared deviceToken
 * field. Code that reads deviceToken before the success callback runs still sees its initial
 * value.
 */
package com.galtevik.males.fcm

import android.content.Context
import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId

class MyFirebaseInstanceIDService {

    companion object {

        var deviceToken: String = "token"

        private val TAG = "FCM Service"

        fun getToken(context: Context) {

            FirebaseApp.initializeApp(context)
            val instanceId = FirebaseInstanceId.getInstance()
            // Only the success case is handled, so on failure deviceToken keeps whatever value it
            // already held.
            instanceId.instanceId
                    .addOnSuccessListener(OnSuccessListener { instanceIdResult ->
                        deviceToken = instanceIdResult.token
                        Log.e(TAG, "Device token received")
                    })
        }
    }

}
