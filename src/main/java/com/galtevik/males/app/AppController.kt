/*
 * Application subclass that only declares a log tag constant.
 */
package com.galtevik.males.app

import android.app.Application

class AppController : Application() {

    companion object {
        const val TAG = "AppController"
    }
}
