package com.galtevik.males.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetroWeb {

    private var retrofit: Retrofit? = null
    private var baseUrl: String? = null

    /**
     * The JVM property "backend.url", when set, replaces Urls.ENDPOINT; the client is rebuilt only
     * when the url changes.
     */
    @Synchronized
    fun getClient(): Retrofit {
        // Read on every call, so setting the property repoints the client without a restart.
        val url = System.getProperty("backend.url") ?: Urls.ENDPOINT
        if (retrofit == null || url != baseUrl) {
            // Retrofit.Builder throws unless the base url ends with '/'.
            retrofit = Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            baseUrl = url
        }
        return retrofit!!
    }
}
