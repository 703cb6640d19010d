/*
 * Second step of a driver sign-up. It receives the first step's data, collects car details and a
 * car photo, checks them, and sends one multipart registration request. The FirstRegister object
 * arrives as an intent extra and is stored in initializeComponents. The photo path comes from the
 * permission check, the system chooser and onActivityResult, and the car color comes from a popup
 * menu into the color button's text. The next button checks all of these, then registerNewDriver
 * picks the with-image or without-image request depending on whether the first step supplied a
 * profile image. A successful response stores a Bearer token and moves on to
 * ThirdRegisterActivity.
 */
package com.galtevik.males.UI.Activities.RegisterActivities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.support.v7.app.AppCompatActivity
import android.widget.PopupMenu

import com.galtevik.males.R
import com.galtevik.males.UI.Activities.LoginActivity
import com.galtevik.males.app.Constant
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.user.FirstRegister
import com.galtevik.males.models.user.UserResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.FileUtils
import com.galtevik.males.utils.PermissionUtils
import com.galtevik.males.utils.ProgressRequestBody
import com.galtevik.males.utils.ValidationUtils

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_second_register.*

import okhttp3.MultipartBody


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SecondRegisterActivity : ParentActivity() , ProgressRequestBody.UploadCallbacks{

    /**
     * Set from the "first_register" intent extra in initializeComponents. Because it is lateinit,
     * any read before that call throws. onBackPressed also passes it back to the first step.
     */
    private lateinit var firstRegister:FirstRegister
    /**
     * Decoded bitmap of the picked car photo. It is used only to show the preview on the image
     * view; the upload uses the file path in carImage.
     */
    private lateinit var yourSelectedImage: Bitmap
    /**
     * File path of the picked car photo, resolved by FileUtils.getPath. The empty string means no
     * photo has been chosen yet, and the next button then refuses to continue. The same path is
     * opened as a File to build the car_image upload part.
     */
    private var carImage: String = ""

    /**
     * Builds an explicit intent that carries the FirstRegister under "first_register", the same
     * key initializeComponents reads. It uses only its arguments, so the instance it is called on
     * does not matter. The receiving side reads the extra with getSerializableExtra and a cast.
     */
    fun startActivity( appCompatActivity: AppCompatActivity,  firstRegister: FirstRegister) {
        val intent = Intent(appCompatActivity, SecondRegisterActivity::class.java)
        intent.putExtra("first_register", firstRegister)
        appCompatActivity.startActivity(intent)
    }

    /**
     * Configuration hooks read by ParentActivity: full screen, input type not hidden, back
     * enabled, no toolbar and no recycle. What each flag changes is decided in ParentActivity.
     */
    override fun isFullScreen(): Boolean {
        return true
    }

    override fun hideInputType(): Boolean {
        return false
    }

    override fun isEnableBack(): Boolean {
        return true
    }

    /**
     * Layout whose views are bound through the kotlinx synthetic import used throughout this
     * class.
     */
    override fun getLayoutResource(): Int {
        return R.layout.activity_second_register
    }

    override fun isEnableToolbar(): Boolean {
        return false
    }

    override fun isRecycle(): Boolean {
        return false
    }

    override fun initializeComponents() {
        // If the extra is missing or of another type, this non-null cast throws, so this screen
        // must be started with a FirstRegister attached.
        firstRegister = intent.getSerializableExtra("first_register") as FirstRegister

        img_second_register_car_image.setOnClickListener {
            getPickImageWithPermission()
        }

        btn_second_register_car_color.setOnClickListener {
            popupColorsList()
        }

        // Checks run in a fixed order and stop at the first failure: the photo, then the text
        // fields, then the color. For example, with a photo chosen and all fields filled but no
        // color picked, the user gets the choose_car_color toast and no request is sent.
        btn_second_register_go_next_register.setOnClickListener {
            if (carImage != "") {
                if (validations()) {
                    // The color counts as chosen once the button's text is no longer empty;
                    // popupColorsList is the only code here that sets that text.
                    if (btn_second_register_car_color.text != "") {
                        registerNewDriver(firstRegister.mImage)
                    } else
                        CommonUtil.makeToast(mContext, getString(R.string.choose_car_color))
                }
            }
            else
                CommonUtil.makeToast(mContext, getString(R.string.choose_car_image))
        }

        // Opens the login screen and finishes this one so it does not stay on the back stack.
        lin_second_register_go_login.setOnClickListener {
            LoginActivity().startActivity(this)
            finish()
        }
    }

    /**
     * The profileImage argument is firstRegister.mImage. When it is empty, the request is sent
     * without a profile image part (22 values); otherwise the image is sent as an extra part (23
     * values). Both paths run validations again and read the location and the token from shared
     * preferences. The !! on the token and on the app language throws if either is null.
     */
    private fun registerNewDriver(profileImage: String) {
        // Joins the three single plate-letter fields in order 1, 2, 3 with no separator. For
        // example, "A", "B" and "C" become "ABC", which is sent as car_char.
        val plateLetters : String = edt_second_register_plate_letter_1.text.toString() +
                                   edt_second_register_plate_letter_2.text.toString() +
                                   edt_second_register_plate_letter_3.text

        // An empty profile image path selects registerWithoutPic; any other value is treated as a
        // local file path and uploaded.
        if (profileImage == "") {
            if (validations()) {
                registerWithoutPic(
                        "android",                      // 1- os
                        mLanguagePrefManager.appLanguage!!,   // 2- lang
                        "1.0.0",                        // 3- version
                        firstRegister.mMobile,          // 4- mobile
                        firstRegister.mCityId,          // 5- city_id
                        firstRegister.mIdentification,  // 6- identification_number
                        firstRegister.mFullName,        // 7- full_name
                        "driver_female",                         // 8- type
                        firstRegister.mPassword,        // 9- password
                        firstRegister.mEmail,           // 10- email
                        firstRegister.mDateOfBirth,     // 11- date_of_birth
                        firstRegister.mIslamicDateOfBirth,        // 12- islamic_date_of_birth
                        mSharedPrefManager.location.latitude,      // 13- lat
                        mSharedPrefManager.location.longitude,     // 14- lng
                        carImage,                       // 15- car_image
                        edt_second_register_car_type.text.toString(),       // 16- car_type
                        btn_second_register_car_color.text.toString(),      // 17- car_color
                        edt_second_register_plate_number.text.toString(),   // 18- car_number
                        plateLetters,       // 19- car_char
                        edt_second_register_car_year.text.toString(),       // 20- year
                        edt_second_register_serial_number.text.toString(),  // 21- serial_number
                        mSharedPrefManager.token!!          // 22- device_token
                )
            }
        } else
        {
            if (validations())
                registerWithPic(
                        "android",                      // 1- os
                        mLanguagePrefManager.appLanguage!!,    // 2- lang
                        "1.0.0",                        // 3- version
                        firstRegister.mMobile,          // 4- mobile
                        firstRegister.mCityId,          // 5- city_id
                        firstRegister.mIdentification,  // 6- identification_number
                        firstRegister.mFullName,        // 7- full_name
                        "driver_female",                         // 8- type
                        firstRegister.mPassword,        // 9- password
                        firstRegister.mEmail,           // 10- email
                        firstRegister.mDateOfBirth,     // 11- date_of_birth
                        firstRegister.mIslamicDateOfBirth,        // 12- islamic_date_of_birth
                        firstRegister.mImage,           // 13- image
                        mSharedPrefManager.location.latitude,      // 14- lat
                        mSharedPrefManager.location.longitude,     // 15- lng
                        carImage,                       // 16- car_image
                        edt_second_register_car_type.text.toString(),       // 17- car_type
                        btn_second_register_car_color.text.toString(),      // 18- car_color
                        edt_second_register_plate_number.text.toString(),   // 19- car_number
                        plateLetters,       // 20- car_char
                        edt_second_register_car_year.text.toString(),       // 21- year
                        edt_second_register_serial_number.text.toString(),  // 22- serial_number
                        mSharedPrefManager.token!!        // 23- device_token
                )
        }
    }

    /**
     * Sends the registration with two file parts, "image" for the profile image and "car_image"
     * for the car photo. Both are wrapped in ProgressRequestBody with this activity as the
     * callback. The password goes as its own form-data part, and the other values are passed
     * through unchanged. The progress dialog shown here is hidden in both onResponse and
     * onFailure, so every outcome closes it.
     */
    private fun registerWithPic(
            //required
            os: String,  //1- os:
            lang: String,  //2- lang:
            version: String,  //3- version:
            mobile: String,  //4- mobile:
            cityId: Int,  //5- city_id:
            identificationNumber: String,  //6- identification_number:
            fullName: String,  //7- full_name:
            type: String,  //8- type:
            password: String,  //9- password:
            email: String,  //10- email:
            dateOfBirth: String,  //11- date_of_birth:
            islamicDateOfBirth: String,  //12- islamic_date_of_birth:
            image: String,  //13- image:
            latitude: Double,  //14- lat:
            longitude: Double,  //15- lng:
            carImage: String,  //16- car_image:
            carType: String,  //17- car_type:
            carColor: String,  //18- car_color:
            carNumber: String,  //19- car_number:
            carChar: String,  //20- car_char:
            year: String,  //21- year:
            serialNumber: String,  //22- serial_number:
            fcmToken: String
    ) {
        showProgressDialog(getString(R.string.please_wait))

        // The image argument must be a local file path. The file's name becomes the filename of
        // the multipart part.
        val fileImage = File(image)
        val fileRequestBodyImage = ProgressRequestBody(fileImage, this)

        val imagesPart = MultipartBody.Part.createFormData("image", fileImage.name, fileRequestBodyImage)

        val fileCarImage = File(carImage)
        val fileRequestBodyCarImage = ProgressRequestBody(fileCarImage, this)

        val carImgPart = MultipartBody.Part.createFormData("car_image", fileCarImage.name, fileRequestBodyCarImage)

        // enqueue runs the call asynchronously. On Android, Retrofit delivers the callbacks on the
        // main thread, which is why they can touch the dialog and show toasts directly.
        RetroWeb.getClient().create(ServiceApi::class.java)
                .registerWithPic(
                        os,              //1- os:
                        lang,            //2- lang:
                        version,         //3- version:
                        mobile,          //4- mobile:
                        cityId,          //5- city_id:
                        identificationNumber,   //6- identification_number:
                        fullName,        //7- full_name:
                        type,            //8- type:
                        MultipartBody.Part.createFormData("password", password),        //9- password:
                        email,           //10- email:
                        dateOfBirth,     //11-date_of_birth:
                        islamicDateOfBirth,     //12-islamic_date_of_birth:
                            imagesPart,  //13- image:
                        latitude,    //14- lat:
                        longitude,   //15- lng:
                            carImgPart,  //16- car_image:
                        carType,             //17-car_type:
                        carColor,            //18-car_color:
                        carNumber,           //19-car_number:
                        carChar,             //20-car_char:
                        year,              //21-year:
                        serialNumber,      //22-serial_number:
                        fcmToken)//23-device_token
                .enqueue(object : Callback<UserResponse> {
                    // There are three outcomes. A non-2xx reply shows the message CommonUtil
                    // derives from the error body. A 2xx reply whose body reports failure shows
                    // the server's message. A successful body passes its jwt to updateUI. The !!
                    // calls assume every 2xx reply has a body.
                    override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                        hideProgressDialog()
                        if (response.isSuccessful)
                            if (response.body()!!.isSuccessful) {
                                updateUI(response.body()!!.data.jwt)
                            } else
                                CommonUtil.makeToast(mContext, response.body()!!.message)
                        else {
                            CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                        }
                    }

                    // Reached on network or conversion errors, where no HTTP response was
                    // received. The dialog is closed first, and the error is then handed to
                    // CommonUtil.
                    override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                        hideProgressDialog()
                        CommonUtil.handleException(mContext, t)
                    }
                })
    }

    /**
     * Same flow as registerWithPic, but with no profile image part: only the car photo is
     * uploaded, under "car_image".
     */
    private fun registerWithoutPic(
            //required
            os: String,  //1- os:
            lang: String,  //2- lang:
            version: String,  //3- version:
            mobile: String,  //4- mobile:
            cityId: Int,  //5- city_id:
            identificationNumber: String,  //6- identification_number:
            fullName: String,  //7- full_name:
            type: String,  //8- type:
            password: String,  //9- password:
            email: String,  //10- email:
            dateOfBirth: String,  //11-date_of_birth:
            islamicDateOfBirth: String,  //12-islamic_date_of_birth:
            latitude: Double,  //13- lat:
            longitude: Double,  //14- lng:
            carImage: String,  //15- car_image:
            carType: String,  //16- car_type:
            carColor: String,  //17- car_color:
            carNumber: String,  //18- car_number:
            carChar: String,  //19- car_char:
            year: String,  //20- year:
            serialNumber: String,  //21- serial_number:
            fcmToken: String
    ) {
        showProgressDialog(getString(R.string.please_wait))

        // Here fileImage holds the car photo, not a profile image.
        val fileImage = File(carImage)
        val fileRequestBodyImage = ProgressRequestBody(fileImage, this)

        val carImagePart = MultipartBody.Part.createFormData("car_image", fileImage.name, fileRequestBodyImage)

        RetroWeb.getClient().create(ServiceApi::class.java)
                .registerWithoutPic(
                        os,              //1- os:
                        lang,            //2- lang:
                        version,         //3- version:
                        mobile,          //4- mobile:
                        cityId,          //5- city_id:
                        identificationNumber,   //6- identification_number:
                        fullName,        //7- full_name:
                        type,            //8- type:
                        MultipartBody.Part.createFormData("password", password),        //9- password:
                        email,           //10- email:
                        dateOfBirth,     //11- date_of_birth:
                        islamicDateOfBirth,      //12- islamic_date_of_birth:
                        latitude,        //13- lat:
                        longitude,       //14- lng:
                        carImagePart,    //15- car_image:
                        carType,         //16- car_type:
                        carColor,        //17- car_color:
                        carNumber,       //18- car_number:
                        carChar,         //19- car_char:
                        year,        //20- year:
                        serialNumber,    //21- serial_number:
                        fcmToken)    //22- device_token
                .enqueue(object : Callback<UserResponse> {
                    // The response handling matches registerWithPic: it shows an error-body toast,
                    // shows the server message, or passes the jwt on to updateUI.
                    override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                        hideProgressDialog()
                        if (response.isSuccessful)
                            if (response.body()!!.isSuccessful) {
                                updateUI(response.body()!!.data.jwt)
                            } else
                                CommonUtil.makeToast(mContext, response.body()!!.message)
                        else {
                            CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                        }
                    }

                    override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                        hideProgressDialog()
                        CommonUtil.handleException(mContext, t)
                    }
                })
    }

    /**
     * After the default back handling, reopens the first step with the stored FirstRegister so the
     * earlier input is carried back. This screen is then finished.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        FirstRegisterActivity().startActivity(this, firstRegister)
        finish()
    }

    /**
     * Upload callbacks from ProgressRequestBody are left empty. The only visible progress is the
     * dialog opened before the request.
     */
    override fun onProgressUpdate(percentage: Int) {
    }

    override fun onError() {

    }

    override fun onFinish() {

    }

    /**
     * Stores the token as "Bearer " followed by the jwt; for example, jwt "abc" is stored as
     * "Bearer abc". This overwrites the same preference that supplied device_token for the
     * request. The next step then opens and this screen is finished.
     */
    private fun updateUI(token: String) {
        mSharedPrefManager.token = String.format("%s %s", "Bearer", token)
        ThirdRegisterActivity().startActivity(this)
        finish()
    }

    private fun getPickImageWithPermission() {
        // When PermissionUtils.canMakeSmores(LOLLIPOP_MR1) is true and the image permissions are
        // missing, this call only requests them (on M and above) and does not open the picker. In
        // every other branch, the picker opens straight away.
        if (PermissionUtils.canMakeSmores(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            if (!PermissionUtils.hasPermissions(mContext, PermissionUtils.IMAGE_PERMISSIONS)) {

                CommonUtil.PrintLogE("Permission not granted")

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(
                            PermissionUtils.IMAGE_PERMISSIONS,
                            Constant.RequestPermission.REQUEST_IMAGES)
            } else {
                pickMultiImages()
                CommonUtil.PrintLogE("Permission is granted before")
            }
        } else {
            CommonUtil.PrintLogE("SDK minimum than 23")

            pickMultiImages()
        }
    }

    /**
     * Despite the name, this opens a chooser for one item of any image type through
     * ACTION_GET_CONTENT. The result comes back to onActivityResult under SELECT_PICTURE_LOGO.
     */
    private fun pickMultiImages() {

        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, this.resources.getString(R.string.choose_pic)), SELECT_PICTURE_LOGO)
    }

    /**
     * Only a SELECT_PICTURE_LOGO result with RESULT_OK is handled. A cancelled pick leaves
     * carImage and the preview as they were. The selected image is decoded for the preview, then
     * its Uri is resolved to the file path used for upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        when (requestCode) {
            SELECT_PICTURE_LOGO -> if (resultCode == RESULT_OK) {
                // The returned intent or its data may be null; the !! on the next use then throws.
                val selectedImage = imageReturnedIntent?.data
                var imageStream: InputStream? = null
                try {
                    // If the stream cannot be opened, the pick is dropped as a cancelled one is.
                    imageStream = this.contentResolver.openInputStream(selectedImage!!)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    return
                }
                // Decodes the whole image at full size into the bitmap kept for the preview.
                this.yourSelectedImage = BitmapFactory.decodeStream(imageStream)
                imageStream?.close()

                // The preview is shown only after the path is resolved, so a pick that throws here
                // changes neither carImage nor the shown image.
                carImage = FileUtils.getPath(this, selectedImage!!)

                img_second_register_car_image.setImageDrawable(BitmapDrawable(this.resources, this.yourSelectedImage))
            }
        }
    }

    /**
     * Shows the ten colors from car_color_popup anchored to the color button. The chosen item's
     * localized string becomes the button text, which is later sent as car_color. Every branch
     * returns true to mark the click as handled; an unmatched id leaves the text unchanged.
     */
    private fun popupColorsList(){
        val popup = PopupMenu(this, btn_second_register_car_color)
        popup.menuInflater.inflate(R.menu.car_color_popup, popup.menu)

        popup.setOnMenuItemClickListener { item ->

            when (item?.itemId) {
                R.id.color_black -> {
                    btn_second_register_car_color.setText(R.string.color_black)
                    return@setOnMenuItemClickListener true
                }
                R.id.color_gray -> {
                    btn_second_register_car_color.setText(R.string.color_gray)
                    return@setOnMenuItemClickListener true
                }

                R.id.color_white -> {
                    btn_second_register_car_color.setText(R.string.color_white)
                    return@setOnMenuItemClickListener true
                }

                R.id.color_red -> {
                    btn_second_register_car_color.setText(R.string.color_red)
                    return@setOnMenuItemClickListener true
                }

                R.id.color_orange -> {
                    btn_second_register_car_color.setText(R.string.color_orange)
                    return@setOnMenuItemClickListener true
                }

                R.id.color_yellow -> {
                    btn_second_register_car_color.setText(R.string.color_yellow)
                    return@setOnMenuItemClickListener true
                }

                R.id.color_green -> {
                    btn_second_register_car_color.setText(R.string.color_green)
                    return@setOnMenuItemClickListener true
                }

                R.id.color_blue -> {
                    btn_second_register_car_color.setText(R.string.color_blue)
                    return@setOnMenuItemClickListener true
                }
                
                R.id.color_indigo -> {
                    btn_second_register_car_color.setText(R.string.color_indigo)
                    return@setOnMenuItemClickListener true
                }
                
                R.id.color_violet -> {
                    btn_second_register_car_color.setText(R.string.color_violet)
                    return@setOnMenuItemClickListener true
                }

                else -> return@setOnMenuItemClickListener true
            }
        }
        popup.show()
    }

    /**
     * Checks the fields in order: car type, plate number, plate letters 1 to 3, year, year range,
     * then serial number. It returns false at the first failure, so only one field shows an error
     * at a time. Each empty field is marked through ValidationUtils.emptyValidation with its own
     * message.
     */
    private fun validations(): Boolean {
        if (edt_second_register_car_type.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_second_register_car_type, getString(R.string.please_fill_car_type))
            return false
        }

        if (edt_second_register_plate_number.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_second_register_plate_number, getString(R.string.please_fill_plate_number))
            return false
        }

        if (edt_second_register_plate_letter_1.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_second_register_plate_letter_1, getString(R.string.please_fill_plate_letter_1))
            return false
        }

        if (edt_second_register_plate_letter_2.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_second_register_plate_letter_2, getString(R.string.please_fill_plate_letter_2))
            return false
        }

        if (edt_second_register_plate_letter_3.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_second_register_plate_letter_3, getString(R.string.please_fill_plate_letter_3))
            return false
        }

        if (edt_second_register_car_year.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_second_register_car_year, getString(R.string.please_fill_car_year))
            return false
        }

        // The year is checked for emptiness first because carYearValidation parses the text as an
        // Int.
        if (!carYearValidation()) {
            edt_second_register_car_year.error = getString(R.string.car_year_older_than_5_years)
            return false
        }

        if (edt_second_register_serial_number.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_second_register_serial_number, getString(R.string.please_fill_serial_number))
            return false
        }

        return true
    }

    private fun carYearValidation(): Boolean {
        // The year text is parsed with toInt, and the current year comes from the device's default
        // Calendar.
        val carYear = edt_second_register_car_year.text.toString().toInt()
        val cal = Calendar.getInstance()
        val currentYear = cal.get(Calendar.YEAR)
        val yearDiff = currentYear - carYear

        // Accepts a model year no more than five years back and not after the current year.
        // For example, if the current year is 2030, years 2025 through 2030 pass, while 2024 fails
        // (six years back) and 2031 fails because it is later than the current year.
        return yearDiff <= 5 && carYear <= currentYear
    }

    /**
     * The request code ties the chooser started in pickMultiImages to its result in
     * onActivityResult.
     */
    companion object {
        const val SELECT_PICTURE_LOGO = 1001
    }
}
