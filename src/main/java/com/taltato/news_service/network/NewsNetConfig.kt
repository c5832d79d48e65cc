/*
 * Supplies the news service's API key, server URL and test server URL from the first, second and
 * third keys of the "news_service" provider, and is the NetModuleManager that NewsNetworkManager
 * asks for NewsApi.
 */
package com.taltato.news_service.network

import android.content.Context
import app.net.apiresult.NetModuleManager
import security.keys.SecurityKeyProvider

object NewsNetConfig : NetModuleManager() {

    fun getServerApiKey(context: Context): String {
        return SecurityKeyProvider.getOrCreate("news_service")
            .getFirstKey(context)
    }

    fun getServerUrl(context: Context): String {
        return SecurityKeyProvider.getOrCreate("news_service")
            .getSecondKey(context)
    }

    fun getTestServerUrl(context: Context): String {
        return SecurityKeyProvider.getOrCreate("news_service")
            .getThirdKey(context)
    }

}
