/*
 * Shows and edits the signed-in user's profile: the stored user from mSharedPrefManager fills the
 * form, and the save button sends the edited fields to the server. The `logo` path links the image
 * picker to saving: onActivityResult sets it from the chosen image, and clientUpdate sends a
 * multipart upload when it is set or a plain update when it is empty. Both requests end the same
 * way: on success the returned user is stored and shown again through setUserData. Any other
 * outcome shows a toast.
 */
package com.galtevik.males.UI.Activities

import android.app.Activity
import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.support.v7.app.AppCompatActivity

import com.galtevik.males.R
import com.galtevik.males.UI.Views.CustomChangePasswordDialog
import com.galtevik.males.app.Constant
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.user.UserModel
import com.galtevik.males.models.user.UserResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.FileUtils
import com.galtevik.males.utils.PermissionUtils
import com.galtevik.males.utils.ProgressRequestBody
import com.galtevik.males.utils.ValidationUtils
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_profile.*

import okhttp3.MultipartBody


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileActivity : ParentActivity(), ProgressRequestBody.UploadCallbacks {

    var active = false
    private var msgReceiver: BroadcastReceiver? = null
    /**
     * Holds the bitmap decoded from the last picked image. It is lateinit and assigned only in
     * onActivityResult, so reading it before any pick throws.
     */
    private lateinit var yourSelectedImage: Bitmap
    /**
     * File path of the picked image, where an empty string means no new image and selects the
     * update without a picture. Nothing resets it after a successful upload, so every later save
     * sends the same file again.
     */
    private var logo: String = ""

    /**
     * This is an instance member, not a companion one, so calling it needs an existing
     * ProfileActivity object; it starts a new ProfileActivity from the given activity.
     */
    fun startActivity(appCompatActivity: AppCompatActivity) {
        val intent = Intent(appCompatActivity, ProfileActivity::class.java)
        appCompatActivity.startActivity(intent)
    }

    /**
     * These overrides answer ParentActivity's settings queries, and their effects depend on how
     * ParentActivity uses them.
     */
    override fun hideInputType(): Boolean = false

    override fun getLayoutResource(): Int = R.layout.activity_profile

    override fun isEnableToolbar(): Boolean = true

    override fun isFullScreen(): Boolean = false

    override fun isEnableBack(): Boolean = true

    override fun isRecycle(): Boolean = false

    override fun onFinish() {

    }

    /**
     * ProgressRequestBody gets this activity as its callback in clientUpdateWithPic. These hooks
     * do nothing, so only the progress dialog shows that an upload is running.
     */
    override fun onProgressUpdate(percentage: Int) {

    }

    override fun onError() {

    }

    override fun initializeComponents() {
        setToolbarTitle(getString(R.string.profile))

        // The form starts from the locally stored user, not from a fresh server fetch.
        setUserData(mSharedPrefManager.userData)

        img_profile_image.setOnClickListener { getPickImageWithPermission() }

        // `logo` is read when the button is clicked, so an image picked after startup is included.
        btn_profile_save_changes.setOnClickListener { clientUpdate(logo) }

        btn_profile_password.setOnClickListener {
            CustomChangePasswordDialog(mContext, mSharedPrefManager, mLanguagePrefManager).show()
        }

        // The listener closure captures this variable, but the value sent is the field's text, not
        // this variable.
        var dateOfBirth: String = ""
        edt_profile_birth_of_date.setOnClickListener {
            // The picker opens on today's date, not on the stored birth date.
            val c = Calendar.getInstance()
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)


            val dpd = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                        dateOfBirth = String.format(Locale.US, "%d-%d-%d", year, monthOfYear + 1, dayOfMonth)
                        edt_profile_birth_of_date.text = dateOfBirth
                    }, year, month, day)
            dpd.show()
        }
    }

    /**
     * Called at startup and again after each successful update, so the widgets show what the
     * server returned.
     */
    private fun setUserData(data: UserModel) {
        Picasso.with(mContext).load(data.image).into(img_profile_image)

        edt_profile_user_name.setText(data.full_name)
        edt_profile_email.setText(data.email)
        edt_profile_mobile.setText(data.mobile)
        edt_profile_birth_of_date.text = data.date_of_birth

        // plate is stored as "<number>-<letters>"
        if (data.plate.isNotEmpty()) {
            // For "123-ABC" this gives "123" and "ABC", which fill the three letter boxes with A,
            // B and C.
            val NumberPlate = data.plate.split("-")[0]
            val MixWord = data.plate.split("-")[1]

            edt_profile_plate_number.setText(NumberPlate)

            // Once the letters part is non-empty, the boxes are filled by index; a box past the
            // last letter is left empty.
            if (MixWord.isNotEmpty()) {
                // Adding "" turns the Char into a String for setText.
                edt_profile_plate_letter_1.setText(MixWord[0] + "")
                edt_profile_plate_letter_2.setText(MixWord.getOrNull(1)?.toString() ?: "")
                edt_profile_plate_letter_3.setText(MixWord.getOrNull(2)?.toString() ?: "")
            }
        }
    }

    private fun clientUpdate(pathFromImage: String) {
        // Joins the three letter boxes, and empty boxes add nothing: "A", "", "C" gives "AC".
        val CarChar = edt_profile_plate_letter_1.text.toString() + edt_profile_plate_letter_2.text.toString() + edt_profile_plate_letter_3.text.toString()
        if (pathFromImage == "") {
            if (validations()) {
                // Token and language are force-unwrapped, and the stored location is sent as
                // decimal strings.
                clientUpdateWithoutPic(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!,
                        edt_profile_user_name.text.toString(), edt_profile_email.text.toString(),
                        edt_profile_mobile.text.toString(), CarChar,
                        edt_profile_plate_number.text.toString(),
                        mSharedPrefManager.location.latitude.toString(),
                        mSharedPrefManager.location.longitude.toString(),
                        edt_profile_birth_of_date.text.toString())
            }
        } else {
            if (validations()) {
                clientUpdateWithPic(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!,
                        edt_profile_user_name.text.toString(), edt_profile_email.text.toString(),
                        edt_profile_mobile.text.toString(), pathFromImage, CarChar,
                        edt_profile_plate_number.text.toString(),
                        mSharedPrefManager.location.latitude.toString(),
                        mSharedPrefManager.location.longitude.toString(),
                        edt_profile_birth_of_date.text.toString())
            }
        }
    }

    private fun clientUpdateWithPic(token: String, lang: String, full_name: String, email: String,
                                    phone: String, imagePath: String, car_char_arr: String,
                                    car_number: String, latitude: String, longitude: String, birth: String) {
        showProgressDialog(resources.getString(R.string.please_wait))

        // The file is wrapped in ProgressRequestBody and sent as the multipart part "image" under
        // its own file name.
        val file = File(imagePath)
        val fileBody = ProgressRequestBody(file, this)

        val requestImg = MultipartBody.Part.createFormData("image", file.name, fileBody)

        val service = RetroWeb.getClient().create(ServiceApi::class.java)
        service.clientUpdateWithPic(token, lang, full_name, email, phone, requestImg, car_char_arr, car_number, latitude, longitude, birth).enqueue(object : Callback<UserResponse> {
            override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                hideProgressDialog()
                // There are three outcomes. An HTTP success whose body flag is true stores and
                // shows the new user. A false flag toasts the server's message. An HTTP error
                // toasts the text that CommonUtil derives from the error body.
                if (response.isSuccessful) {
                    if (response.body()!!.isSuccessful) {
                        mSharedPrefManager.userData = response.body()!!.data
                        // A successful update also marks the user as logged in.
                        mSharedPrefManager.loginStatus = true
                        setUserData(response.body()!!.data)
                    } else {
                        CommonUtil.makeToast(mContext, response.body()!!.message)
                    }
                } else {
                    CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                }
            }

            // On a transport failure no user data changes; the exception goes to CommonUtil and
            // the dialog is closed.
            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                hideProgressDialog()
            }
        })
    }

    private fun clientUpdateWithoutPic(token: String, lang: String, full_name: String, email: String,
                                       phone: String, car_char_arr: String,
                                       car_number: String, latitude: String, longitude: String, birth: String) {
        showProgressDialog(resources.getString(R.string.please_wait))

        val service = RetroWeb.getClient().create(ServiceApi::class.java)
        // Same request and response handling as clientUpdateWithPic, minus the image part.
        service.clientUpdateWithoutPic(token, lang, full_name, email, phone, car_char_arr, car_number, latitude, longitude, birth).enqueue(object : Callback<UserResponse> {
            override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    if (response.body()!!.isSuccessful) {
                        mSharedPrefManager.userData = response.body()!!.data
                        mSharedPrefManager.loginStatus = true
                        setUserData(response.body()!!.data)
                    } else {
                        CommonUtil.makeToast(mContext, response.body()!!.message)
                    }
                } else {
                    // Same error handling as the upload path: the "message" field of a JSON error
                    // body, or else the connection error, is shown.
                    CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                }
            }

            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                CommonUtil.handleException(mContext, t)
                hideProgressDialog()
            }
        })
    }

    private fun getPickImageWithPermission() {
        // The permission check only applies when PermissionUtils.canMakeSmores returns true for
        // LOLLIPOP_MR1. Otherwise the picker opens directly.
        if (PermissionUtils.canMakeSmores(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            if (!PermissionUtils.hasPermissions(mContext, PermissionUtils.IMAGE_PERMISSIONS)) {
                CommonUtil.PrintLogE("Permission not granted")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // This branch only requests the permissions under REQUEST_IMAGES and does not
                    // open the picker.
                    requestPermissions(PermissionUtils.IMAGE_PERMISSIONS, Constant.RequestPermission.REQUEST_IMAGES)
                }
            } else {
                pickMultiImages()
                CommonUtil.PrintLogE("Permission is granted before")
            }
        } else {
            CommonUtil.PrintLogE("SDK minimum than 23")
            pickMultiImages()
        }
    }

    private fun pickMultiImages() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT

        startActivityForResult(Intent.createChooser(intent, resources.getString(R.string.choose_pic)), SELECT_PICTURE_LOGO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        // Only a completed pick with this request code is handled; cancelled picks and other
        // request codes leave `logo` unchanged.
        if (requestCode == SELECT_PICTURE_LOGO && resultCode == Activity.RESULT_OK) {
            var uri: Uri? = imageReturnedIntent?.data
            var imageStream: InputStream? = null

            // A FileNotFoundException is printed and the stream stays null.
            try {
                imageStream = contentResolver.openInputStream(uri!!)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

            // The decoded bitmap is only for the on-screen preview. The upload reads the file at
            // the resolved path instead.
            val yourSelectedImage = BitmapFactory.decodeStream(imageStream)
            imageStream?.close()
            this.yourSelectedImage = yourSelectedImage
            // FileUtils.getPath turns the content Uri into a file path, and clientUpdateWithPic
            // later opens that path as a File.
            val realPath = FileUtils.getPath(this, uri!!)
            logo = realPath
            img_profile_image.setImageDrawable(BitmapDrawable(resources, yourSelectedImage))
        }
    }

    /**
     * Checks name, mobile, email, then birth date, and stops at the first empty one. Only an exact
     * empty string fails, so spaces pass. The first three mark the field through ValidationUtils,
     * and the birth date gets a toast instead.
     */
    private fun validations(): Boolean {
        if (edt_profile_user_name.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_profile_user_name, resources.getString(R.string.please_fill_name))
            return false
        } else if (edt_profile_mobile.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_profile_mobile, resources.getString(R.string.please_filll_phone))
            return false
        } else if (edt_profile_email.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_profile_email, resources.getString(R.string.please_fill_email))
            return false
        } else if (edt_profile_birth_of_date.text.toString() == "") {
            CommonUtil.makeToast(mContext, getString(R.string.please_fill_date_of_birth))
            return false
        }

        return true
    }

    companion object {
        /**
         * Request code that ties the image chooser's result back to onActivityResult.
         */
        const val SELECT_PICTURE_LOGO = 121
    }
}
