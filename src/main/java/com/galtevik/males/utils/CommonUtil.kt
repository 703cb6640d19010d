/*
 * Gathers stateless helpers used across screens for logging, network-error handling, toasts,
 * locale switching, image rotation and loading, time formatting, text styling and intents for
 * sharing, rating and messaging. Every helper except showParElevation sits in the companion, so
 * callers need no instance; the one shared value is the isALog switch. Network failures go through
 * handleException, which toasts through makeToast and hands back the string resource id, while
 * errorMessage turns a server error body into display text.
 */
package com.galtevik.males.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.support.design.widget.AppBarLayout
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import com.galtevik.males.R
import com.galtevik.males.UI.Views.Toaster
import com.galtevik.males.app.AppController
import com.bumptech.glide.DrawableRequestBuilder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject

import java.io.IOException
import java.net.BindException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CommonUtil {

    // set app bar elevation
    fun showParElevation(showHide: Boolean, app_bar: AppBarLayout, elevation: Float) {
        // View elevation exists only from API 21, so older devices see no change; showHide false
        // sets 0 regardless of the elevation argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (showHide) {
                app_bar.elevation = elevation
            } else {
                app_bar.elevation = 0f
            }
        }
    }

    companion object {
        //** [common]-isALog, Boolean Receive if we want display or not **//
        var isALog = true

        //** [common]-onPrintLog, Will print object data if isLog Allowed **//
        fun onPrintLog(o: Any) {
            if (isALog) {
                Log.e("Response >>>>", Gson().toJson(o))
            }
        }

        //** [common]-PrintLogE, Print out any data formed as string **//
        fun PrintLogE(print: String) {
            Log.e(AppController.TAG, print)
        }

        //**  trip google map url **//
        fun makeURL(sourceLat: Double, sourceLng: Double, destLat: Double, destLng: Double): String {
            // Coordinates are written with Double.toString, so makeURL(30.0, 31.2, 30.5, 31.7)
            // gives origin=30.0,31.2 and destination=30.5,31.7 in a driving directions request
            // with alternatives.
            return "https://maps.googleapis.com/maps/api/directions/json?origin=" +
                    java.lang.Double.toString(sourceLat) + "," +
                    java.lang.Double.toString(sourceLng) + "&destination=" +
                    java.lang.Double.toString(destLat) + "," +
                    java.lang.Double.toString(destLng) +
                    "&sensor=false&mode=DRIVING&alternatives=true,&key=YOUR_API_KEY"
        }

        //**  [get Language]  **//
        fun getLanguage(): String {
            // displayLanguage is the language name in the default locale, such as "English", not a
            // code such as "en".
            return Locale.getDefault().displayLanguage
        }

        // focus the view and show the soft keyboard
        fun requestFocus(view: View, window: Window) {
            if (view.requestFocus()) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }

        // share the store link of the app
        fun ShareApp(context: Context) {

            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, "Hey check out Deal galtevik at: https://play.google.com/store/apps/details?id=com.galtevik.males")
            intent.type = "text/plain"
            // NEW_TASK lets this start from a non-Activity context, such as the application
            // context, where starting an activity without it throws.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)


        }

        fun RateApp(context: AppCompatActivity) {
            val appPackageName = context.packageName // getPackageName() from Context or Activity object
            // The market: scheme opens the store app directly; if no app handles it,
            // ActivityNotFoundException sends the same package id to the web page instead.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)))
            } catch (anfe: ActivityNotFoundException) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)))
            }

        }

        //**  [Handle network errors]  **//
        fun handleException(context: Context, t: Throwable): Int {

            // Only a timeout gets its own message; every other throwable, listed below or not,
            // ends with the connection error. Each branch toasts first and then returns the
            // resource id it showed, so callers can keep or compare it.
            if (t is SocketTimeoutException) {
                makeToast(context, R.string.time_out_error)
                return R.string.time_out_error
            }

            if (t is UnknownHostException) {
                makeToast(context, R.string.connection_error)
                return R.string.connection_error
            }

            if (t is ConnectException) {
                makeToast(context, R.string.connection_error)
                return R.string.connection_error
            }
            if (t is NoRouteToHostException) {
                makeToast(context, R.string.connection_error)
                return R.string.connection_error
            }
            if (t is PortUnreachableException) {
                makeToast(context, R.string.connection_error)
                return R.string.connection_error
            }
            if (t is UnknownServiceException) {
                makeToast(context, R.string.connection_error)
                return R.string.connection_error
            }
            if (t is BindException) {
                makeToast(context, R.string.connection_error)
                return R.string.connection_error
            }
            makeToast(context, R.string.connection_error)
            return R.string.connection_error
        }

        //**  [Error body] its JSON "message"; a body in any other form shows as a connection error  **//
        fun errorMessage(context: Context, body: ResponseBody?): String {
            // The body is read once with string(); a body of {"message":"Invalid code"} yields
            // "Invalid code", while non-JSON text or a missing "message" key raises JSONException
            // and gives the generic connection error.
            return try {
                JSONObject(body!!.string()).getString("message")
            } catch (e: JSONException) {
                context.getString(R.string.connection_error)
            }
        }

        //**  [Toast]  **//
        fun makeToast(context: Context, msgId: Int) {
            val toaster = Toaster(context)
            val str = context.getString(msgId)
            toaster.makeToast(str)
        }

        //**  [Toast]  **//
        fun makeToast(context: Context, msg: String) {
            val toaster = Toaster(context)
            toaster.makeToast(msg)
        }

        //**  [set Default Configuration to change Language]  **//
        fun setConfig(language: String, context: Context) {
            // Locale.setDefault changes the process-wide default, so later getLanguage calls and
            // default date formats follow it; resources fetched from this context afterwards use
            // the new locale, set on a fresh Configuration holding only that locale.
            val locale = Locale(language)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }

        @Throws(IOException::class)
        fun onGetBitmap(photoPath: String, bitmap: Bitmap): Bitmap {
            var bitmap = bitmap
            val ei = ExifInterface(photoPath)
            // The EXIF tag is read from the file at photoPath, not from the bitmap, so the path
            // must point at the same image; a missing tag reads as ORIENTATION_UNDEFINED. Only the
            // three rotation values below change the bitmap; normal, undefined and mirrored
            // orientations return it as passed.
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED)

            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = rotateImage(bitmap, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = rotateImage(bitmap, 180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = rotateImage(bitmap, 270f)
            }

            return bitmap

        }

        fun rotateImage(source: Bitmap, angle: Float): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(angle)
            // createBitmap sizes the result to the rotated bounds, so a 400x300 bitmap rotated by
            // 90 comes back 300x400; the true flag asks for filtering while transforming.
            return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        }

        fun getFormattedTime(date: String): String {
            // Input must match yyyy-MM-dd HH:mm:ss in the default locale and time zone; the parsed
            // moment becomes a relative span such as "5 minutes ago", with minutes as the smallest
            // unit.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            var dateTime: Date? = null
            try {
                dateTime = format.parse(date)
            } catch (e: ParseException) {
                e.printStackTrace()
                // A string in another form is returned as it is.
                return date
            }

            val calendar = Calendar.getInstance()
            calendar.time = dateTime
            return android.text.format.DateUtils.getRelativeTimeSpanString(
                    calendar.getTimeInMillis(), System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS
            ).toString()
        }

        fun loadImage(context: Context, posterPath: String): DrawableRequestBuilder<String> {
            // Returns an unstarted request builder; nothing loads until the caller adds a target
            // with into(). DiskCacheStrategy.ALL keeps both the source and the resized result on
            // disk.
            return Glide.with(context).load(posterPath)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
        }

        fun openWhatsappContact(context: AppCompatActivity, number: String) {
            // An smsto: URI with ACTION_SENDTO opens a chat for the number, limited to the package
            // set below, inside a chooser with an empty title.
            val uri = Uri.parse("smsto:$number")
            val i = Intent(Intent.ACTION_SENDTO, uri)
            i.setPackage("com.whatsapp")
            context.startActivity(Intent.createChooser(i, ""))
        }

        fun setStrokInText(textView: TextView) {
            textView.paintFlags = textView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        fun setStrokBelowText(textView: TextView) {
            // OR-ing the flag keeps the TextView's other paint flags, so a second call has no
            // further effect; setStrokInText works the same way with strike-through.
            textView.paintFlags = textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }

    }
}
