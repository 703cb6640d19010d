/*
 * Loads a list of questions from the server into a RecyclerView, with pull-to-refresh and separate
 * layouts for an empty result and for a network failure. initializeComponents binds an empty
 * ArrayList to QuestionsAdapter and a LinearLayoutManager, then sends the first request; each
 * swipe sends the same request again. The Retrofit callback hides the progress dialog and stops
 * the refresh spinner. It then either hands the new list to the adapter, shows a toast with the
 * server's or the HTTP error message, or shows the no-internet layout. The adapter only gets new
 * rows through updateAll, never by changes to the questions field alone.
 */
package com.galtevik.males.UI.Activities

import android.content.BroadcastReceiver
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.galtevik.males.R
import com.galtevik.males.UI.Adapters.QuestionsAdapter
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.listners.OnItemClickListener
import com.galtevik.males.models.question.QuestionModel
import com.galtevik.males.models.question.QuestionsResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil

import kotlinx.android.synthetic.main.activity_questions.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response


class QuestionsActivity : ParentActivity(), OnItemClickListener {

    var active:Boolean = false
    private var msgReceiver: BroadcastReceiver? = null

    fun startActivity(appCompatActivity: AppCompatActivity) {
        val intent = Intent(appCompatActivity, QuestionsActivity::class.java)
        appCompatActivity.startActivity(intent)
    }

    private lateinit var listAdapter: QuestionsAdapter
    private lateinit var questions: ArrayList<QuestionModel>

    private lateinit var layoutManager: LinearLayoutManager


    override fun onItemClick(view: View, position: Int) {

    }


    override fun initializeComponents() {
        setToolbarTitle(getString(R.string.common_questions))

        questions = ArrayList()
        // The adapter starts with this empty list, so nothing is drawn until a successful response
        // is passed to updateAll.
        listAdapter = QuestionsAdapter(mContext, questions, R.layout.item_questions_recycler)
        listAdapter.setOnItemClickListener(this)
        rvRecycle.setAdapter(listAdapter)

        layoutManager = LinearLayoutManager(mContext)
        rvRecycle.setLayoutManager(layoutManager)
        // The platform "android" and version "1.0.0" are fixed values. appLanguage is
        // force-unwrapped, so a null stored language throws here before any request is sent.
        questions("android", mLanguagePrefManager.appLanguage!!, "1.0.0")

        swipeRefresh.setOnRefreshListener {
            // Each pull repeats the full request, including the progress dialog. Both callback
            // paths clear the spinner, so it never stays spinning once a response or failure
            // arrives.
            questions("android", mLanguagePrefManager.appLanguage!!, "1.0.0")
        }
    }

    private fun questions(os: String, lang: String, version: String) {
        showProgressDialog(getString(R.string.please_wait))
        // A new ServiceApi proxy is built for every call. Retrofit on Android runs these callbacks
        // on the main thread, which is why they touch views directly.
        RetroWeb.getClient().create(ServiceApi::class.java).questions(os, lang, version).enqueue(object : Callback<QuestionsResponse> {

            override fun onResponse(call: Call<QuestionsResponse>, response: Response<QuestionsResponse>) {
                hideProgressDialog()
                swipeRefresh.setRefreshing(false)
                // There are two levels of success. response.isSuccessful means an HTTP 2xx status,
                // while body().isSuccessful is the server's own flag. A 2xx reply with the flag
                // false shows the server's message instead. A 2xx reply with no body throws at the
                // !!.
                if (response.isSuccessful) {
                    if (response.body()!!.isSuccessful) {
                        // This swaps in the response list, so an empty one also clears rows
                        // from an earlier load behind the no-data layout.
                        questions = response.body()!!.data
                        if (questions.size == 0) {
                            listAdapter.updateAll(questions)
                            layNoItem.setVisibility(View.VISIBLE)
                            layNoInternet.setVisibility(View.GONE)
                            tvNoContent.setText(R.string.no_data)
                        } else {
                            layNoItem.setVisibility(View.GONE)
                            layNoInternet.setVisibility(View.GONE)
                            listAdapter.updateAll(questions)
                            // The slide-in animation runs only when there are rows to animate.
                            runLayoutAnimation(rvRecycle, R.anim.layout_animation_slide_left)
                        }

                    } else {
                        CommonUtil.makeToast(mContext, response.body()!!.message)
                    }
                } else {
                    CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                }
            }

            // Retrofit calls onFailure for transport and conversion errors, not for HTTP error
            // statuses, which arrive in onResponse. Any earlier rows stay in the adapter behind
            // the no-internet layout.
            override fun onFailure(call: Call<QuestionsResponse>, t: Throwable) {
                layNoInternet.setVisibility(View.VISIBLE)
                layNoItem.setVisibility(View.GONE)
                layProgress.setVisibility(View.GONE)
                swipeRefresh.setRefreshing(false)
                hideProgressDialog()

                CommonUtil.handleException(mContext, t)
            }
        })
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_questions
    }

    override fun hideInputType(): Boolean {
        return false
    }

    override fun isEnableBack(): Boolean {
        return true
    }

    override fun isEnableToolbar(): Boolean {
        return true
    }

    override fun isFullScreen(): Boolean {
        return false
    }

    override fun isRecycle(): Boolean {
        return true
    }

}
