/*
 * Shows a non-cancelable dialog that lists ListModel reasons under a title. initializeComponents
 * sets the title and builds a vertical RecyclerView. Its ReasonsAdapter receives this dialog, the
 * activity, the title, and the current order id, token, language and location read from the
 * preference managers. A no-data layout is revealed when the list is empty.
 */
package com.galtevik.males.UI.Views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.galtevik.males.R
import com.galtevik.males.UI.Activities.MainActivity
import com.galtevik.males.UI.Adapters.ReasonsAdapter
import com.galtevik.males.models.list.ListModel
import com.galtevik.males.preferences.LanguagePrefManager
import com.galtevik.males.preferences.SharedPrefManager
import kotlinx.android.synthetic.main.dialog_custom_layout.*

class ListDialog(mainActivity: MainActivity, context: Context, title: String, listReasons: ArrayList<ListModel>?, sharedPref: SharedPrefManager, langPref: LanguagePrefManager) : Dialog(context) {
    private val mTitle: String = title
    private val mContext: Context = context
    private val mListReasons: ArrayList<ListModel>? = listReasons
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var listAdapter: ReasonsAdapter
    private val mSharedPref: SharedPrefManager = sharedPref
    private val mLangPref: LanguagePrefManager = langPref
    private val mMainActivity: MainActivity = mainActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_custom_layout)
        window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        window!!.setGravity(Gravity.CENTER)
        // Back press and outside touches do not close this dialog. The dialog instance is handed
        // to ReasonsAdapter.
        setCancelable(false)
        initializeComponents()

    }

    private fun initializeComponents() {
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = mTitle
        layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        val recycleReasons = findViewById<RecyclerView>(R.id.rv_recycle)
        recycleReasons.layoutManager = layoutManager
        // Token, language, order id and location are read once, when the dialog is built. A null
        // token or language throws here.
        listAdapter = ReasonsAdapter(mMainActivity, this, mContext, mListReasons, mTitle, mSharedPref.token!!, mLangPref.appLanguage!!, mSharedPref.orderData.id, mSharedPref.location.latitude, mSharedPref.location.longitude, mSharedPref)
        // rv_recycle is the synthetic reference to the same view as recycleReasons, found by the
        // same id.
        rv_recycle.adapter = listAdapter

        // A null list throws here, after the adapter was already created with it. An empty list
        // shows the no-data layout; nothing hides it again.
        if (mListReasons!!.size == 0) {
            lay_no_data!!.visibility = View.VISIBLE
        }
    }
}
