/*
 * An OkHttp interceptor that sets Accept-Language to the default locale's language tag on every
 * request, replacing any value already there. Once excludeOption has added
 * EXCLUDE_COMMON_REQUEST_HEADER, requests pass through unchanged.
 */
package app.cloud

import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the headers common to every request (the device language) unless an option excludes them.
 */
class CommonHeaderInterceptor : Interceptor {

    enum class Option {
        EXCLUDE_COMMON_REQUEST_HEADER
    }

    private val excludedOptions = mutableSetOf<Option>()

    fun excludeOption(option: Option) {
        excludedOptions.add(option)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The set is checked per request, so an exclusion added later applies to every following
        // call.
        if (Option.EXCLUDE_COMMON_REQUEST_HEADER in excludedOptions) {
            return chain.proceed(request)
        }
        return chain.proceed(
            request.newBuilder()
                .header("Accept-Language", Locale.getDefault().toLanguageTag())
                .build()
        )
    }
}
