/*
 * Lets a signed-in user send a complaint: the form is prefilled from the stored user, a list of
 * communication types is fetched with Retrofit into two parallel lists that back a spinner, and
 * the send button validates the form before posting it. The two lists share positions, and index 0
 * is a placeholder header whose id is 0, so a chosen id of 0 means no real type was picked. The
 * spinner listener writes the selected id into a local that the send click handler also captures,
 * which is how the selection reaches the request. After a successful send, the form is reset by
 * the same method used at start-up.
 */
package com.galtevik.males.UI.Activities

import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.galtevik.males.R
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.BaseResponse
import com.galtevik.males.models.list.ListResponse
import com.galtevik.males.models.user.UserModel
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil.Companion.handleException
import com.galtevik.males.utils.CommonUtil.Companion.errorMessage
import com.galtevik.males.utils.CommonUtil.Companion.makeToast
import com.galtevik.males.utils.ValidationUtils
import kotlinx.android.synthetic.main.activity_complaints.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ComplaintsActivity : ParentActivity() {
    /**
     * Ids that run parallel to arrayListCommunicationTypes: position i in one list matches
     * position i in the other. Both are rebuilt by communicationTypes.
     */
    lateinit var arrayListCommunicationTypesIds: ArrayList<Int>
    /**
     * Names shown in the spinner, with the header string at index 0. A selection's id is found by
     * searching this list for the selected text.
     */
    lateinit var arrayListCommunicationTypes: ArrayList<String>
    private val msgReceiver: BroadcastReceiver? = null
    var active = false


    /**
     * The type request is started before the listener is attached. Its callback fills the spinner
     * later, asynchronously, so no real type can be chosen until the response arrives.
     */
    override fun initializeComponents() {

        setToolbarTitle(getString(R.string.complaints))

        setConnectionTypeArrow(mLanguagePrefManager.appLanguage!!)

        setUserData(mSharedPrefManager.userData)


        communicationTypes("android", mLanguagePrefManager.appLanguage!!, "1.0.0")

        // Captured by both listeners below. It stays 0 until a real type is selected, and
        // validations rejects 0.
        var chosenConnectionTypeId = 0

        val spinner = findViewById<Spinner>(R.id.spn_complaints_connection_type)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {

                // The id is found by looking up the selected text in the names list, not by using
                // position. For example, names [header, "Email", "Phone"] with ids [0, 4, 9] give
                // id 9 for "Phone". If two types share a name, the first match's id is used.
                chosenConnectionTypeId =
                    arrayListCommunicationTypesIds[arrayListCommunicationTypes.indexOf(spn_complaints_connection_type.selectedItem.toString())]

                // Mirrors the chosen name into the label view. Selecting the header writes back
                // the header text, and the line above writes back id 0.
                txv_complaints_connection_type.text =
                    arrayListCommunicationTypes[arrayListCommunicationTypes.indexOf(spn_complaints_connection_type.selectedItem.toString())]
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {

            }
        }


        btn_complaints_send.setOnClickListener {
            // Sends only when every check passes. Otherwise the first failing field gets its
            // message and no request is made.
            if (validations(chosenConnectionTypeId)) {
                sendComplaint(
                    mSharedPrefManager.token!!,
                    "android",
                    mLanguagePrefManager.appLanguage!!,
                    "1.0.0",
                    chosenConnectionTypeId,
                    edt_complaints_user_name.text.toString(),
                    edt_complaints_mobile_number.text.toString(),
                    edt_complaints_message.text.toString()
                )

            }
        }
    }

    /**
     * Puts the arrow drawable on the right edge for "en" and on the left edge for any other
     * language code.
     */
    private fun setConnectionTypeArrow(currentLanguage: String) {

        if (currentLanguage == "en") {
            txv_complaints_connection_type.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(mContext, R.drawable.right_arrow_vector),
                null
            )
        } else {
            txv_complaints_connection_type.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(mContext, R.drawable.left_arrow_vector),
                null,
                null,
                null
            )
        }
    }

    /**
     * Returns the form to its starting state: spinner on the header, label showing the header
     * text, name and mobile taken from the stored user, message empty. Used at start-up and after
     * a successful send.
     */
    private fun setUserData(userIn: UserModel) {


        spn_complaints_connection_type.setSelection(0)
        txv_complaints_connection_type.text = getString(R.string.connection_type)
        edt_complaints_user_name.setText(userIn.full_name)
        edt_complaints_mobile_number.setText(userIn.mobile)
        edt_complaints_message.setText("")
    }


    override fun getLayoutResource(): Int {
        return R.layout.activity_complaints
    }


    override fun isEnableToolbar(): Boolean {
        return true
    }

    override fun isFullScreen(): Boolean {
        return false
    }

    override fun isEnableBack(): Boolean {
        return true
    }

    override fun isRecycle(): Boolean {
        return false
    }

    override fun hideInputType(): Boolean {
        return false
    }


    /**
     * Shows a progress dialog, which both callbacks hide. There are three reported outcomes: HTTP
     * success with the body flag true shows the message as a toast and resets the form; HTTP
     * success with the flag false shows the server message and keeps the input; a non-2xx response
     * shows text parsed from the error body. Network or conversion failures go to handleException.
     */
    private fun sendComplaint(
        token: String,
        os: String,
        lang: String,
        version: String,
        communication_type_id: Int,
        user_name: String,
        mobile: String,
        details: String
    ) {
        showProgressDialog(getString(R.string.please_wait))

        RetroWeb.getClient().create(ServiceApi::class.java)
            .contactUsCreate(
                token,
                os,
                lang,
                version,
                communication_type_id,
                user_name,
                mobile,
                details
            )
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(
                    call: Call<BaseResponse>,
                    response: Response<BaseResponse>
                ) {
                    hideProgressDialog()
                    if (response.isSuccessful) {
                        if (response.body()!!.isSuccessful) {

                            makeToast(mContext, response.body()!!.message)

                            // The form is reset only on full success, so a rejected attempt keeps
                            // the user's input for a retry.
                            setUserData(mSharedPrefManager.userData)

                        } else {
                            makeToast(mContext, response.body()!!.message)
                        }
                    } else {

                        makeToast(mContext, errorMessage(mContext, response.errorBody()))
                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    hideProgressDialog()
                    handleException(mContext, t)
                }
            })
    }

    /**
     * Recreates both lists before the request, so the header sits at index 0 and server entries
     * follow from index 1 in response order. Calling this again replaces any earlier entries
     * rather than appending to them.
     */
    private fun communicationTypes(os: String, lang: String, version: String) {
        showProgressDialog(getString(R.string.please_wait))


        // index 0 holds the placeholder header entry
        arrayListCommunicationTypesIds = ArrayList<Int>()
        arrayListCommunicationTypesIds.add(0)
        arrayListCommunicationTypes = ArrayList<String>()
        arrayListCommunicationTypes.add(getString(R.string.connection_type))

        RetroWeb.getClient().create(ServiceApi::class.java)
            .communicationTypes(os, lang, version).enqueue(object : Callback<ListResponse> {
                override fun onResponse(call: Call<ListResponse>, response: Response<ListResponse>) {
                    hideProgressDialog()

                    if (response.isSuccessful) {
                        if (response.body()!!.isSuccessful) {

                            // Each name and its id are appended in the same step, which keeps
                            // their indices aligned. An empty data list leaves only the header.
                            for (i in response.body()!!.data.indices) {
                                arrayListCommunicationTypes.add(response.body()!!.data[i].name)
                                arrayListCommunicationTypesIds.add(response.body()!!.data[i].id)
                            }

                            // The adapter is created only after data arrives. Until then the
                            // spinner has no adapter.
                            setSpinnerData(
                                spn_complaints_connection_type, arrayListCommunicationTypes,
                                resources.getString(R.string.connection_type)
                            )

                        } else {
                            makeToast(mContext, response.body()!!.message)
                        }
                    } else {
                        makeToast(mContext, errorMessage(mContext, response.errorBody()))
                    }
                }

                override fun onFailure(call: Call<ListResponse>, t: Throwable) {
                    hideProgressDialog()
                    handleException(mContext, t)
                }
            })
    }

    /**
     * Wraps the list in an adapter that styles and locks the header item. The closed view detects
     * the header by its text, while the dropdown detects it by position 0.
     */
    private fun setSpinnerData(
        spinner: Spinner,
        arrayList: ArrayList<String>,
        spinnerHeader: String
    ) {

        // header item is shown greyed out and cannot be picked
        val arrayAdapter =
            object : ArrayAdapter<String>(applicationContext, R.layout.spinner_view, arrayList) {

                override fun getView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    val view = super.getView(position, convertView, parent) as TextView
                    var color = Color.BLACK

                    // Matches by text, so any item whose name equals the header string is also
                    // shown light grey.
                    if (view.text.toString() == spinnerHeader) {
                        color = Color.LTGRAY
                        view.setTextColor(color)

                    } else {
                        view.setTextColor(color)
                    }

                    return view
                }

                override fun getDropDownView(
                    position: Int, convertView: View?, parent: ViewGroup
                ): View {
                    val mView = super.getDropDownView(position, convertView, parent)
                    val mTextView = mView as TextView
                    // Position 0 always holds the header because communicationTypes inserts it
                    // before any server entries.
                    if (position == 0) {
                        mTextView.setTextColor(Color.GRAY)
                    } else {
                        mTextView.setTextColor(Color.BLACK)
                    }
                    return mView
                }

                // Disabling position 0 stops the header from being picked in the dropdown, so only
                // setSelection(0) can return to it.
                override fun isEnabled(position: Int): Boolean {
                    return position != 0
                }
            }
        // The same row layout serves both the closed view and the dropdown rows.
        arrayAdapter.setDropDownViewResource(R.layout.spinner_view)
        spinner.adapter = arrayAdapter
    }

    /**
     * Checks run in a fixed order (type, name, mobile, message) and stop at the first failure, so
     * only one message appears per tap. Only an exactly empty string fails; text made of spaces
     * passes.
     */
    private fun validations(chosenConnectionTypeId: Int): Boolean {

        if (chosenConnectionTypeId == 0) {
            makeToast(mContext, getString(R.string.please_choose_connection_type))
            return false
        } else if (edt_complaints_user_name.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_complaints_user_name, resources.getString(R.string.please_fill_name))
            return false
        } else if (edt_complaints_mobile_number.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_complaints_mobile_number, resources.getString(R.string.please_fill_mobile_number))
            return false
        } else if (edt_complaints_message.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_complaints_message, resources.getString(R.string.write_message))
            return false
        } else {
            return true
        }

    }

    /**
     * Starts a new ComplaintsActivity from the given activity. Because this is an instance method,
     * a caller needs an existing instance of this class to use it.
     */
    fun startActivity(appCompatActivity: AppCompatActivity) {
        val intent = Intent(appCompatActivity, ComplaintsActivity::class.java)
        appCompatActivity.startActivity(intent)
    }
}
