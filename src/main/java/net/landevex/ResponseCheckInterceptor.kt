/*
 * Turns a successful response whose body reports a content length of exactly zero into an
 * ApiException with code -100, closing the response first. An unknown length reports -1 and passes
 * through unchanged.
 */
package net.landevex

import com.taltato.net.bean.ApiException
import okhttp3.Interceptor
import okhttp3.Response

class ResponseCheckInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.isSuccessful && response.body != null) {
            val length = response.body!!.contentLength().toInt()
            if (length == 0) {
                response.close()
                throw ApiException(-100, "request success, but response.body is null~")
            }
        }
        return response
    }

    companion object

}
