/*
 * Collects the first registration step: profile image, name, mobile, email, Gregorian or Hijri
 * birth date, identification number, city and password. It validates them, packs them into a
 * FirstRegister and hands that to SecondRegisterActivity. Countries, each carrying its own cities,
 * come from ServiceApi.getCountries in the app language and are cached. Picking a country refills
 * the city spinner from that cache with no further request. Both spinners keep a placeholder at
 * index 0 with id 0, and a selection's id is found through parallel name and id lists. An incoming
 * FirstRegister extra prefills the text fields.
 */
package com.galtevik.males.UI.Activities.RegisterActivities

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.galtevik.males.R
import com.galtevik.males.UI.Activities.LoginActivity
import com.galtevik.males.app.Constant
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.country.CountriesResponse
import com.galtevik.males.models.country.CountryModel
import com.galtevik.males.models.user.FirstRegister
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.FileUtils
import com.galtevik.males.utils.PermissionUtils
import com.galtevik.males.utils.PermissionUtils.canMakeSmores
import com.galtevik.males.utils.ValidationUtils
import com.galtevik.males.utils.ValidationUtils.checkMatch
import com.galtevik.males.utils.ValidationUtils.checkPassSize
import com.galtevik.males.utils.ValidationUtils.emptyValidation
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar

import java.io.FileNotFoundException
import java.io.InputStream
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_first_register.*

import net.alhazmy13.hijridatepicker.date.hijri.HijriDatePickerDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FirstRegisterActivity : ParentActivity(), HijriDatePickerDialog.OnDateSetListener {
    /**
     * Null unless the intent carried a FirstRegister; replaced by a fresh instance each time Next
     * passes both validation steps.
     */
    private var firstRegister: FirstRegister? = null
    /**
     * Holds the whole country response so getCities can read a country's cities locally; it is an
     * empty list until the response arrives, so an earlier getCities finds nothing.
     */
    lateinit var countries: ArrayList<CountryModel>
    /**
     * Parallel to arrayListCountriesId: index i here names the country whose id is at index i
     * there, and index 0 is the placeholder with id 0. Lookups go by indexOf on the name, so
     * duplicate names resolve to the first match.
     */
    lateinit var arrayListCountries: ArrayList<String>
    lateinit var arrayListCountriesId: ArrayList<Int>
    /**
     * Same parallel layout as the country lists: placeholder name at 0 with id 0, then one entry
     * per city of the chosen country.
     */
    private lateinit var arrayListCities: ArrayList<String>
    private lateinit var arrayListCitiesId: ArrayList<Int>
    /**
     * Assigned only after a successful image pick; reading it before then throws.
     */
    private lateinit var yourSelectedImage: Bitmap
    /**
     * File path of the picked image; stays an empty string when no image was chosen and is passed
     * as such into FirstRegister.
     */
    private var driverImage: String = ""
    /**
     * Written by onDateSet, but the submitted Hijri date is read back from the text view, not from
     * this field.
     */
    var islamicDateOfBirth = ""

    override fun getLayoutResource() = R.layout.activity_first_register

    override fun isEnableToolbar() = false

    override fun isEnableBack() = false

    override fun isRecycle() = false

    override fun hideInputType(): Boolean {
        return false
    }

    override fun isFullScreen() = true

    override fun initializeComponents() {
        // The nullable cast turns a missing extra into null, which skips the prefill.
        firstRegister = intent.getSerializableExtra("first_register") as FirstRegister?

        if (firstRegister != null) {
            setFirstUI()
        }

        // Runs the permission check and may open the image picker.
        img_first_register_profile_image.setOnClickListener { pickImageWithPermission() }
        val mLang = mLanguagePrefManager.appLanguage
        // A null app language throws here, before any request is made.
        getCountries(mLang!!)

        spn_first_register_country.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                // Maps the selected text back to an id, e.g. names ["Country","A","B"] with ids
                // [0,7,9]: choosing "B" gives index 2 and id 9. The placeholder maps to id 0.
                val countryId =
                    arrayListCountriesId[arrayListCountries.indexOf(spn_first_register_country.selectedItem.toString())]
                getCities(countryId)
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }

        }

        // Captured by the picker callback only to build the label; the submitted value is read
        // from the text view.
        var dateOfBirth: String? = null
        edt_first_register_birth_of_date.setOnClickListener {
            // The picker opens on today's date.
            val c = Calendar.getInstance()
            val mYear = c.get(Calendar.YEAR) // current year
            val mMonth = c.get(Calendar.MONTH) // current month
            val mDay = c.get(Calendar.DAY_OF_MONTH)
            // date picker dialog
            val datePickerDialog = DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    dateOfBirth = String.format(
                        Locale.US,
                        "%d-%d-%d", year, monthOfYear + 1, dayOfMonth
                    )

                    edt_first_register_birth_of_date.text = dateOfBirth

                }, mYear, mMonth, mDay
            )
            datePickerDialog.show()
        }
        // Opens a Hijri picker on today's Umm al-Qura date; because this activity is passed as the
        // listener, the chosen date arrives in onDateSet.
        edt_first_register_islamic_birth_of_date.setOnClickListener {
            val now = UmmalquraCalendar()
            val dpd = HijriDatePickerDialog.newInstance(
                this, now.get(Calendar.YEAR),
                now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)
            )
            dpd.setAccentColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
            dpd.show(fragmentManager, "HijriDatePickerDialog")
        }
        btn_first_register_go_next_register.setOnClickListener {

            // Empty fields are caught by validations(); a non-empty but malformed email is caught
            // by the separate format check below.
            if (validations()) {

                if (ValidationUtils.isValidEmail(edt_first_register_email.text.toString())) {
                    // The city id comes from the spinner text through the parallel lists;
                    // validations() has already rejected position 0, so the placeholder id 0 is
                    // not sent.
                    firstRegister = FirstRegister(
                        driverImage,
                        edt_first_register_user_name.text.toString(),
                        edt_first_register_mobile.text.toString(),
                        edt_first_register_email.text.toString(),
                        edt_first_register_birth_of_date.text.toString(),
                        edt_first_register_islamic_birth_of_date.text.toString(),
                        edt_first_register_identification.text.toString(),
                        arrayListCitiesId[arrayListCities.indexOf(spn_first_register_city.selectedItem.toString())],
                        edt_first_register_password.text.toString()
                    )

                    SecondRegisterActivity().startActivity(this, firstRegister!!)
                    // Finishing removes this screen from the back stack once the next step starts.
                    finish()
                } else {
                    edt_first_register_email.error = getString(R.string.invalid_email)

                }
            }
        }
        lin_first_register_go_login.setOnClickListener {
            LoginActivity().startActivity(this)
            // Going to login also finishes this screen.
            finish()
        }

    }

    /**
     * Called only when firstRegister is non-null, which keeps the !! reads from throwing. The
     * password fills both fields so the match check passes unchanged.
     */
    private fun setFirstUI() {
        edt_first_register_user_name.setText(firstRegister!!.mFullName)
        edt_first_register_mobile.setText(firstRegister!!.mMobile)
        edt_first_register_email.setText(firstRegister!!.mEmail)
        edt_first_register_identification.setText(firstRegister!!.mIdentification)
        edt_first_register_birth_of_date.text = firstRegister!!.mDateOfBirth
        edt_first_register_islamic_birth_of_date.text = firstRegister!!.mIslamicDateOfBirth
        edt_first_register_password.setText(firstRegister!!.mPassword)
        edt_first_register_confirm_password.setText(firstRegister!!.mPassword)


    }

    /**
     * Same format as the Gregorian picker, e.g. year 1420, month index 8, day 1 gives "1420-9-1".
     */
    override fun onDateSet(view: HijriDatePickerDialog?, mYear: Int, monthOfYear: Int, dayOfMonth: Int) {
        islamicDateOfBirth = String.format(
            Locale.US,
            "%d-%d-%d", mYear, monthOfYear + 1, dayOfMonth
        )
        edt_first_register_islamic_birth_of_date.text = islamicDateOfBirth
    }

    /**
     * Rebuilds both city lists from scratch with the placeholder first, then appends the cities of
     * every country whose id matches. If none matches, only the placeholder remains. A matching
     * country with null cities throws at the !!. Setting a new adapter resets the city choice to
     * the placeholder.
     */
    private fun getCities(countryId: Int) {
        arrayListCities = ArrayList()
        arrayListCities.add(resources.getString(R.string.city))
        arrayListCitiesId = ArrayList()
        arrayListCitiesId.add(0)

        for (country in countries) {
            if (country.id == countryId) {
                for (city in country.cities!!.listIterator()) {
                    arrayListCities.add(city.name!!)
                    arrayListCitiesId.add(city.id)
                }

            }
        }

        setSpinnerData(spn_first_register_city, arrayListCities, resources.getString(R.string.city))
    }

    /**
     * Resets the country lists to just the placeholder before the request, so stale entries never
     * mix with the new response. Retrofit delivers these callbacks on the main thread, which lets
     * them touch the spinners directly.
     */
    private fun getCountries(lang: String) {
        showProgressDialog(getString(R.string.please_wait))
        countries = ArrayList()

        arrayListCountries = ArrayList()
        arrayListCountries.add(resources.getString(R.string.country))
        arrayListCountriesId = ArrayList()
        arrayListCountriesId.add(0)

        val service = RetroWeb.getClient().create(ServiceApi::class.java)
        service.getCountries(lang)
            .enqueue(object : Callback<CountriesResponse> {
                override fun onResponse(call: Call<CountriesResponse>, response: Response<CountriesResponse>) {
                    hideProgressDialog()
                    if (response.isSuccessful) {

                        hideProgressDialog()
                        // A successful response without a body throws at the !!.
                        countries = response.body()!!.data

                        for (country in countries) {
                            arrayListCountries.add(country.name!!)
                            arrayListCountriesId.add(country.id)

                        }

                        setSpinnerData(
                            spn_first_register_country,
                            arrayListCountries, resources.getString(R.string.country)

                        )
                        // Index 0 is the placeholder id 0, so the city spinner starts with only
                        // its placeholder until a country is chosen.
                        getCities(arrayListCountriesId[0])


                    } else {
                        CommonUtil.makeToast(mContext, response.message())
                    }

                }

                override fun onFailure(call: Call<CountriesResponse>, t: Throwable) {

                    // Network or parsing failures go to CommonUtil, then the progress dialog is
                    // dismissed.
                    CommonUtil.handleException(mContext, t)
                    hideProgressDialog()

                }
            })
    }

    /**
     * Builds an adapter whose position 0 is disabled, so the placeholder can show as the initial
     * choice but cannot be tapped in the dropdown. The closed view greys any item whose text
     * equals spinnerHeader, while the dropdown greys by position 0.
     */
    private fun setSpinnerData(spinner: Spinner, arrayList: ArrayList<String>, spinnerHeader: String) {


        val spinnerArrayAdapter = object : ArrayAdapter<String>(
            applicationContext, R.layout.spinner_view, arrayList
        ) {
            override fun isEnabled(position: Int): Boolean {
                return position != 0
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val tv = view as TextView
                if (tv.text.toString() == spinnerHeader) {
                    tv.setTextColor(Color.LTGRAY)
                } else {
                    tv.setTextColor(Color.BLACK)

                }
                return tv
            }

            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val view = super.getDropDownView(position, convertView, parent)
                val tv = view as TextView
                if (position == 0) {
                    tv.setTextColor(Color.GRAY)
                } else {
                    tv.setTextColor(Color.BLACK)
                }
                return tv
            }
        }
        // The dropdown rows use the same layout as the closed spinner.
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_view)
        spinner.adapter = spinnerArrayAdapter

    }

    /**
     * On API 23 and above it requests IMAGE_PERMISSIONS when they are missing. Otherwise, or on
     * older SDKs, it opens the picker straight away.
     */
    private fun pickImageWithPermission() {
        if (canMakeSmores(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            if (!PermissionUtils.hasPermissions(mContext, PermissionUtils.IMAGE_PERMISSIONS)) {
                CommonUtil.PrintLogE("Permission not granted")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                        PermissionUtils.IMAGE_PERMISSIONS,
                        Constant.RequestPermission.REQUEST_IMAGES
                    )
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

    // Select image from Gallery
    private fun pickMultiImages() {
        run {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // The result comes back to onActivityResult under SELECT_PICTURE_LOGO.
            startActivityForResult(
                Intent.createChooser(intent, resources.getString(R.string.choose_pic)),
                SELECT_PICTURE_LOGO
            )
        }
    }

    /**
     * Other request codes, and any result other than RESULT_OK, leave the current image untouched.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)

        when (requestCode) {
            SELECT_PICTURE_LOGO -> if (resultCode == Activity.RESULT_OK) {
                val selectedImage = imageReturnedIntent?.data

                var imageStream: InputStream? = null
                try {
                    // A result without data throws here, since only FileNotFoundException is
                    // caught.
                    imageStream = contentResolver.openInputStream(selectedImage!!)
                } catch (e: FileNotFoundException) {
                    // A stream that cannot be opened drops the pick, as a cancelled one is.
                    e.printStackTrace()
                    return
                }

                // The stream is decoded for the preview and then closed; the path stored below is
                // what is submitted.
                yourSelectedImage = BitmapFactory.decodeStream(imageStream)
                imageStream?.close()

                driverImage = FileUtils.getPath(this, selectedImage!!)
                img_first_register_profile_image.setImageDrawable(BitmapDrawable(resources, yourSelectedImage))

            }
        }
    }
    /**
     * Uses only the activity passed in, so it can be called on an instance made just for the call.
     * A null firstRegister starts an unfilled form.
     */
    fun startActivity(appCompatActivity: AppCompatActivity, firstRegister: FirstRegister?) {
        val intent = Intent(appCompatActivity, FirstRegisterActivity::class.java).putExtra("first_register", firstRegister)
        appCompatActivity.startActivity(intent)
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so at most one error shows per
     * tap. A birth date passes if either calendar is filled. Because mismatch is checked before
     * length, "abc" and "abd" report a mismatch rather than a short password.
     */
    private fun validations(): Boolean {
        if (edt_first_register_user_name.text.toString() == "") {
            emptyValidation(edt_first_register_user_name, getString(R.string.please_fill_name))
            return false

        } else if (edt_first_register_mobile.text.toString() == "") {

            emptyValidation(edt_first_register_mobile, getString(R.string.please_filll_phone))
            return false

        } else if (edt_first_register_mobile.text.length < 10) {


            // The size helper is reused for the mobile number with a minimum of 10 characters.
            checkPassSize(edt_first_register_mobile, getString(R.string.mobile_less_than), 10)
            return false

        } else if (edt_first_register_email.text.toString() == "") {
            emptyValidation(edt_first_register_email, getString(R.string.please_fill_email))
            return false

        } else if (edt_first_register_birth_of_date.text.toString() == "" && edt_first_register_islamic_birth_of_date.text.toString() == "") {
            CommonUtil.makeToast(mContext, getString(R.string.please_fill_date_of_birth))
            return false

        }
        else if (edt_first_register_identification.text.toString() == "") {
            emptyValidation(edt_first_register_identification, getString(R.string.please_fill_identification_number))
            return false

        } else if (edt_first_register_password.text.toString() == "") {
            emptyValidation(edt_first_register_password, getString(R.string.please_fill_password))
            return false

        } else if (edt_first_register_confirm_password.text.toString() == "") {
            emptyValidation(edt_first_register_confirm_password, getString(R.string.please_fill_confirm))
            return false

        } else if (edt_first_register_password.text.toString() != edt_first_register_confirm_password.text.toString()) {
            checkMatch(
                edt_first_register_password,
                edt_first_register_confirm_password,
                getString(R.string.password_not_matches)
            )
            return false

        } else if (edt_first_register_password.text.length < 6) {

            checkPassSize(
                edt_first_register_password,
                getString(R.string.password_less_six_letters),
                6
            )
            return false
        } else if (spn_first_register_city.selectedItemPosition == 0) {
            CommonUtil.makeToast(mContext, resources.getString(R.string.choose_your_city_please))
            return false
        }

        return true
    }

    companion object {
        /**
         * Request code that routes the gallery result in onActivityResult.
         */
        const val SELECT_PICTURE_LOGO = 1001
    }

}
