package com.galtevik.males.preferences

import android.content.Context
import android.content.SharedPreferences

import java.util.Locale

/**
 * This class is responsible for creating, storing, editing, and collecting
 * data from the local user's preference.
 */
class LanguagePrefManager(internal var mContext: Context) {
    private val mSharedPreferences: SharedPreferences

    companion object {
        private const val SHARED_PREF_NAME = "deal_pref"
        private const val App_LANGUAGE = "deal_language"
    }

    init {
        // Both properties below read and write the "deal_pref" file; appLanguage falls back to the
        // device locale's language code when nothing has been stored yet.
        mSharedPreferences = mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * return application locale according to App_LANGUAGE value
     *
     * @return applicationLanguage
     */
    /**
     * * store application language in shared preferences
     *
     * @param language current language of application
     */
    var appLanguage: String?
        get() = mSharedPreferences.getString(App_LANGUAGE, Locale.getDefault().language)
        set(language) = mSharedPreferences.edit().putString(App_LANGUAGE, language).apply()
}
