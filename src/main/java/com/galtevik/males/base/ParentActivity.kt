/*
 * Runs one fixed setup sequence in onCreate for every subclass. The order is: stored language, the
 * optional full-screen flag, the subclass layout, the optional toolbar with back arrow, the
 * keyboard mode, then the shared context and preference managers, and finally
 * initializeComponents. Subclasses steer it only through the overridable flags and the layout id.
 * They also share one tracked progress dialog and a title helper.
 */
package com.galtevik.males.base

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.annotation.AnimRes
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.WindowManager
import android.view.animation.AnimationUtils

import com.galtevik.males.R
import com.galtevik.males.preferences.LanguagePrefManager
import com.galtevik.males.preferences.SharedPrefManager
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.DialogUtil

/**
 * Base of every screen: applies the stored language, then sets up full screen, the layout, the
 * toolbar and the shared managers before initializeComponents runs.
 */
abstract class ParentActivity : AppCompatActivity() {

    lateinit var mContext: Context
    lateinit var mSharedPrefManager: SharedPrefManager
    lateinit var mLanguagePrefManager: LanguagePrefManager

    /** Null on screens without one and on instances Android never created. */
    var toolbar: Toolbar? = null

    private var mProgressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mLanguagePrefManager = LanguagePrefManager(this)
        // Applied before setContentView so the layout inflates with resources in the stored
        // language. With no stored language nothing is changed.
        mLanguagePrefManager.appLanguage?.let { CommonUtil.setConfig(it, this) }
        if (isFullScreen()) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        setContentView(getLayoutResource())
        // Looked up after setContentView, because before it there is no view tree to search.
        toolbar = findViewById(R.id.toolbar)
        if (isEnableToolbar() && toolbar != null) {
            setSupportActionBar(toolbar)
            if (isEnableBack()) supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        if (hideInputType()) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }
        // Assigned just before initializeComponents, so subclasses may use these there and later,
        // but nowhere earlier in onCreate.
        mContext = this
        mSharedPrefManager = SharedPrefManager(this)
        initializeComponents()
    }

    abstract fun getLayoutResource(): Int

    abstract fun initializeComponents()

    open fun isFullScreen(): Boolean = false

    open fun isEnableToolbar(): Boolean = false

    open fun isEnableBack(): Boolean = false

    open fun isRecycle(): Boolean = false

    open fun hideInputType(): Boolean = false

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow behaves like the device back button.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun setToolbarTitle(title: String) {
        val bar = toolbar ?: return
        // Through the action bar when there is one, so the window title set later does not
        // replace it.
        val actionBar = supportActionBar
        if (actionBar != null) actionBar.title = title else bar.title = title
    }

    fun showProgressDialog(message: String) {
        // Dismisses any dialog still open first, so repeated calls leave one dialog rather than a
        // stack.
        hideProgressDialog()
        mProgressDialog = DialogUtil.showProgressDialog(this, message, false)
    }

    fun hideProgressDialog() {
        mProgressDialog?.dismiss()
        // Cleared so that a second call does nothing instead of dismissing a stale dialog.
        mProgressDialog = null
    }

    fun runLayoutAnimation(recyclerView: RecyclerView, @AnimRes animation: Int) {
        recyclerView.layoutAnimation = AnimationUtils.loadLayoutAnimation(recyclerView.context, animation)
        // The adapter refresh lays the rows out again, and the scheduled animation then plays over
        // them.
        recyclerView.adapter?.notifyDataSetChanged()
        recyclerView.scheduleLayoutAnimation()
    }
}
