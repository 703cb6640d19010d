/*
 * Runs the fourth registration step, where the user picks up to five document images and sets
 * expiration dates, then sends them all in one multipart request. A tap on an image view goes
 * through getPickImageWithPermission to pickMultiImages, which opens a chooser tagged with that
 * document's request code. onActivityResult matches the code, stores the file path in the matching
 * string field and shows a preview. The next button runs validations, and only when they pass does
 * registerForth build parts from the stored paths and enqueue the call. A successful reply saves
 * the returned jwt as the token and opens FifthRegisterActivity.
 */
package com.galtevik.males.UI.Activities.RegisterActivities

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import com.galtevik.males.R
import com.galtevik.males.app.Constant
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.user.UserResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.FileUtils
import com.galtevik.males.utils.PermissionUtils
import com.galtevik.males.utils.ProgressRequestBody
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_forth_register.*
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements ProgressRequestBody.UploadCallbacks so that every file part built in registerForth
 * reports to this activity. The callback bodies below are empty, so upload progress is never
 * shown.
 */
class ForthRegisterActivity : ParentActivity() , ProgressRequestBody.UploadCallbacks{

    /**
     * Set in onActivityResult before it is read. It holds only the most recently decoded bitmap,
     * which is used for that pick's preview.
     */
    private lateinit var yourSelectedImage: Bitmap
    /**
     * An empty string means no image has been picked yet. validations and registerForth test for
     * "" rather than null.
     */
    private var insuranceImage = ""
    private var formImage = ""
    private var licenceImage = ""
    private var negotiationImage = ""
    private var cardImage = ""

    /**
     * Launches this screen from an instance. updateUI uses the same pattern on
     * FifthRegisterActivity.
     */
    fun startActivity(appCompatActivity: AppCompatActivity) {
        val intent = Intent(appCompatActivity, ForthRegisterActivity::class.java)
        appCompatActivity.startActivity(intent)

    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_forth_register
    }

    override fun initializeComponents() {

        // Each image view passes its own request code, so onActivityResult can store the result in
        // the right field.
        img_forth_register_insurance_image.setOnClickListener {
            getPickImageWithPermission(SELECT_INSURANCE_LOGO)
        }
        img_forth_register_form_image.setOnClickListener {
            getPickImageWithPermission(SELECT_FORM_LOGO)
        }
        img_forth_register_licence_image.setOnClickListener {
            getPickImageWithPermission(SELECT_LICENCE_LOGO)
        }
        img_forth_register_negotiation_image.setOnClickListener {
            getPickImageWithPermission(SELECT_NEGOTIATION_LOGO)
        }
        img_forth_register_card_image.setOnClickListener {
            getPickImageWithPermission(SELECT_CARD_LOGO)
        }

        // The expiration fields get their text only from getDatePicker, in year-month-day form.
        edt_forth_register_card_expiration_date.setOnClickListener {
            getDatePicker(edt_forth_register_card_expiration_date)
        }
        edt_forth_register_form_expiration_date.setOnClickListener {
            getDatePicker(edt_forth_register_form_expiration_date)
        }
        edt_forth_register_insurance_expiration_date.setOnClickListener {
            getDatePicker(edt_forth_register_insurance_expiration_date)
        }
        edt_forth_register_license_expiration_date.setOnClickListener {
            getDatePicker(edt_forth_register_license_expiration_date)
        }
        edt_forth_register_negotiation_expiration_date.setOnClickListener {
            getDatePicker(edt_forth_register_negotiation_expiration_date)
        }

        btn_forth_register_go_next_register.setOnClickListener {
            if(validations()){
                // Any board type other than taxi is sent as "special", so an unchecked taxi button
                // gives "special".
                val boardType = if(rad_forth_register_plate_taxi.isChecked){
                    "taxi"
                }else{
                    "special"
                }
                // The !! on the stored token and app language throws if either is null. The
                // version is sent as the fixed string "1.0.0".
                registerForth(
                    mSharedPrefManager.token!!,
                    "android",
                    mLanguagePrefManager.appLanguage!!,
                    "1.0.0",
                    cardImage,
                    insuranceImage,
                    formImage,
                    licenceImage,
                    negotiationImage,
                    edt_forth_register_card_expiration_date.text.toString(),
                    edt_forth_register_license_expiration_date.text.toString(),
                    edt_forth_register_insurance_expiration_date.text.toString(),
                    edt_forth_register_negotiation_expiration_date.text.toString(),
                    edt_forth_register_form_expiration_date.text.toString(),
                    boardType
                )
            }

        }


    }


    /**
     * Turns each stored path into a file part, sends it with the dates and board type, and acts on
     * the reply asynchronously. Callers must run validations first, because building a File from
     * an empty path for a required image is not guarded here.
     */
    private fun registerForth(
        token: String,
        os: String,
        lang: String,
        version: String,
        cardImage: String,
        insuranceImage: String,
        formImage: String,
        licenceImage: String,
        negotiationImage: String ,
        cardExpirationDate: String,
        licenseExpirationDate: String,
        insuranceExpirationDate: String,
        negotiationExpirationDate: String,
        formExpirationDate: String,
        boardType: String
    )
    {
        // The dialog is shown before any part is built. Both onResponse and onFailure hide it, so
        // every finished call removes it.
        showProgressDialog(getString(R.string.please_wait))
        val cardImg = File(cardImage)
        val cardBody = ProgressRequestBody(cardImg, this)
        // Each part carries its own form field name and uses the picked file's name as the upload
        // file name.
        val cardImageBody = MultipartBody.Part.createFormData(
            "identify_image", cardImg.name, cardBody
        )

        val insuranceImg = File(insuranceImage)
        val insuranceBody = ProgressRequestBody(insuranceImg, this)
        val insuranceImageBody = MultipartBody.Part.createFormData(
            "insurance_license_image", insuranceImg.name, insuranceBody
        )

        val formImg = File(formImage)
        val formBody = ProgressRequestBody(formImg, this)
        val formImageBody = MultipartBody.Part.createFormData(
            "car_form_image", formImg.name, formBody
        )

        val licenceImg = File(licenceImage)
        val licenceBody = ProgressRequestBody(licenceImg, this)
        val licenceImageBody = MultipartBody.Part.createFormData(
            "driving_license_image", licenceImg.name, licenceBody
        )

        // The negotiation image is optional
        var negotiationImageBody : MultipartBody.Part? = null

        // When no negotiation image was picked, a null part goes to the call. The negotiation
        // expiration date is still passed as the field's text, which may be empty.
        if(negotiationImage != ""){

            val negotiationImg = File(negotiationImage)
            val negotiationBody = ProgressRequestBody(negotiationImg, this)
            negotiationImageBody = MultipartBody.Part.createFormData(
                "negotiation_image", negotiationImg.name, negotiationBody
            )
        }

        val apiService = RetroWeb.getClient().create(ServiceApi::class.java)
        val apiCall =
            apiService.registerForth(
                token,
                os,
                lang,
                version,
                cardImageBody,
                insuranceImageBody,
                formImageBody,
                licenceImageBody,
                negotiationImageBody,
                cardExpirationDate,
                licenseExpirationDate,
                insuranceExpirationDate,
                negotiationExpirationDate,
                formExpirationDate,
                boardType
            )

        // enqueue returns at once. The callbacks run later and can reach this activity's dialog,
        // context and updateUI.
        apiCall.enqueue(object : Callback<UserResponse> {
            override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                hideProgressDialog()
                // Success is checked at two levels: the HTTP status first, then the isSuccessful
                // flag inside the parsed body.
                if (response.isSuccessful) {
                    // The !! throws if a successful response has no body.
                    response.body()!!.let {
                        if (it.isSuccessful) {
                            updateUI(it.data.jwt)
                        } else {
                            // The request went through but the body reports failure, so its own
                            // message is shown to the user.
                            CommonUtil.makeToast(mContext, it.message)
                        }
                    }

                } else {
                    // A non-success status has no parsed body, so the text comes from
                    // CommonUtil.errorMessage reading the error body.
                    CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                }
            }

            // Reached when the request could not complete or its response could not be read.
            // CommonUtil.handleException shows the error.
            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                hideProgressDialog()
                CommonUtil.handleException(mContext, t)
            }
        })

    }

    private fun updateUI(token: String) {
        // Replaces the stored token with the new jwt and a "Bearer " prefix. For example, a jwt of
        // abc is stored as "Bearer abc" for later calls.
        mSharedPrefManager.token = String.format("%s %s", "Bearer", token)
        FifthRegisterActivity().startActivity(this)
        // Finishing keeps this step off the back stack once registration moves on.
        finish()

    }

    /**
     * Starts the image pick only when the permission check allows it. Otherwise it returns, and
     * the user has to tap again after granting.
     */
    private fun getPickImageWithPermission(selectImage: Int) {
        if (PermissionUtils.canMakeSmores(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            if (!PermissionUtils.hasPermissions(mContext, PermissionUtils.IMAGE_PERMISSIONS)) {
                CommonUtil.PrintLogE("Permission not granted")
                // On M and above, the permissions are requested and this call returns without
                // picking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(PermissionUtils.IMAGE_PERMISSIONS, Constant.RequestPermission.REQUEST_IMAGES)
                    return
                } else {
                    return
                }
            } else {
                pickMultiImages(selectImage)
                CommonUtil.PrintLogE("Permission is granted before")
            }
        } else {
            // When PermissionUtils.canMakeSmores returns false, no permission check is made and
            // the picker opens directly.
            CommonUtil.PrintLogE("SDK minimum than 23")
            pickMultiImages(selectImage)
        }

    }

    private fun pickMultiImages(selectImage: Int) {
        val intent = Intent()
        intent.setType("image/*")
        intent.setAction(Intent.ACTION_GET_CONTENT)
        // The chooser passes the selectImage code through as the request code, which
        // onActivityResult receives back.
        startActivityForResult(Intent.createChooser(intent, resources.getString(R.string.choose_pic)), selectImage)
    }


    /**
     * Decodes the picked image for a preview and records its path under the field chosen by
     * requestCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)

        // Cancelled or failed picks leave every stored path and preview unchanged.
        if (resultCode == Activity.RESULT_OK) {
            val selectedImage = imageReturnedIntent?.data
            var imageStream: InputStream? = null
            try {
                // If the stream cannot be opened, the pick is dropped as a cancelled one is.
                imageStream = contentResolver.openInputStream(selectedImage!!)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return
            }

            // The whole image is decoded into a bitmap for the preview, and the stream is closed
            // afterward.
            yourSelectedImage = BitmapFactory.decodeStream(imageStream)
            imageStream?.close()

            // A request code matching none of the five constants is decoded but stored nowhere.
            when (requestCode) {
                SELECT_INSURANCE_LOGO -> {

                    // The stored value is the path from FileUtils.getPath, not the content URI.
                    // registerForth later builds a File from it.
                    insuranceImage = FileUtils.getPath(this, selectedImage!!)
                    img_forth_register_insurance_image.setImageDrawable(BitmapDrawable(resources, yourSelectedImage))

                }
                SELECT_FORM_LOGO -> {

                    formImage = FileUtils.getPath(this, selectedImage!!)
                    img_forth_register_form_image.setImageDrawable(BitmapDrawable(resources, yourSelectedImage))
                }
                SELECT_LICENCE_LOGO -> {

                    licenceImage = FileUtils.getPath(this, selectedImage!!)
                    img_forth_register_licence_image.setImageDrawable(BitmapDrawable(resources, yourSelectedImage))
                }
                SELECT_NEGOTIATION_LOGO -> {

                    negotiationImage = FileUtils.getPath(this, selectedImage!!)
                    img_forth_register_negotiation_image.setImageDrawable(BitmapDrawable(resources, yourSelectedImage))
                }
                SELECT_CARD_LOGO -> {

                    cardImage = FileUtils.getPath(this, selectedImage!!)
                    img_forth_register_card_image.setImageDrawable(BitmapDrawable(resources, yourSelectedImage))
                }
            }
        }
    }

    /**
     * These three callbacks are required by ProgressRequestBody.UploadCallbacks and are left empty
     * on purpose.
     */
    override fun onProgressUpdate(percentage: Int) {

    }

    override fun onError() {

    }

    override fun onFinish() {

    }

    /**
     * Opens a date dialog that starts on today's date and writes the chosen date into btn as its
     * text.
     */
    private fun getDatePicker(btn : Button){

        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)


        val dpd = DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth->
                btn.text = String.format(
                    Locale.US,"%d-%d-%d",year, monthOfYear + 1,dayOfMonth);
            },
            year,
            month,
            day
        )
        dpd.show()
    }

    /**
     * Checks fields in a fixed order: card, card date, licence, licence date, form, form date,
     * insurance, insurance date. The first empty one shows a toast and returns false, so only one
     * message appears at a time. The negotiation image and its date are not checked.
     */
    private fun validations() : Boolean {

        if(cardImage == ""){
            CommonUtil.makeToast(mContext,getString(R.string.chose_card_image))
            return false
        }
        else if(edt_forth_register_card_expiration_date.text.toString() == ""){
            CommonUtil.makeToast(mContext,getString(R.string.please_fill_card_expiration_date))
            return false
        }
        else if(licenceImage == ""){
            CommonUtil.makeToast(mContext,getString(R.string.chose_driving_licence_image))
            return false
        }
        else if(edt_forth_register_license_expiration_date.text.toString() == ""){
            CommonUtil.makeToast(mContext,getString(R.string.please_fill_license_expiration_date))
            return false
        }

        else if(formImage == ""){
            CommonUtil.makeToast(mContext,getString(R.string.chose_form_image))
            return false
        }

        else if(edt_forth_register_form_expiration_date.text.toString() == ""){
            CommonUtil.makeToast(mContext,getString(R.string.please_fill_form_expiration_date))
            return false
        }

        else if(insuranceImage == ""){
            CommonUtil.makeToast(mContext,getString(R.string.chose_insurance_licence_image))
            return false
        }

        else if(edt_forth_register_insurance_expiration_date.text.toString() == ""){
            CommonUtil.makeToast(mContext,getString(R.string.please_fill_insurance_expiration_date))
            return false
        }
        return true
    }

    // ParentActivity configuration overrides

    override fun isRecycle(): Boolean {
        // This and the following overrides set up ParentActivity for this screen: full screen,
        // without a toolbar or a back button.
        return false
    }

    override fun isEnableToolbar(): Boolean {
        return false
    }

    override fun isEnableBack(): Boolean {
        return false
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    override fun hideInputType(): Boolean {
        return false
    }

    companion object {

        /**
         * Request codes for startActivityForResult, one per document. They must stay distinct so
         * that onActivityResult can tell the picks apart.
         */
        const val SELECT_INSURANCE_LOGO = 1001
        const val SELECT_FORM_LOGO = 1002
        const val SELECT_LICENCE_LOGO = 1003
        const val SELECT_NEGOTIATION_LOGO = 1004
        const val SELECT_CARD_LOGO = 1005

    }

}
