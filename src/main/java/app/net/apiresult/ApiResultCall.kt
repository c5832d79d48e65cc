/*
 * Wraps a Retrofit call so that every outcome of an asynchronous request reaches the caller as a
 * successful Response holding an ApiResult. That result is Success with the body, BizError with a
 * code and message, or OtherError with the throwable. Results are produced only by enqueue, and
 * execute throws. The remaining Call members forward to the wrapped delegate, which holds all
 * request and cancellation state.
 */
package app.net.apiresult

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.taltato.net.bean.ApiException
import com.taltato.net.bean.ApiResult
import news.util.AppLogger
import okhttp3.Request
import okio.Timeout

internal class ApiResultCall<T>(private val delegate: Call<T>) : Call<ApiResult<T>> {
    private val tagName = "ApiResultCall"

    /**
     * Clones the delegate and wraps the copy, so the clone is again an ApiResultCall and can be
     * enqueued on its own.
     */
    override fun clone(): Call<ApiResult<T>> {
        return ApiResultCall(delegate.clone())
    }

    /**
     * 增加对 [ApiException] 异常的处理
     */
    override fun enqueue(callback: Callback<ApiResult<T>>) {
        delegate.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // A 2xx status with no body, such as 204, becomes BizError -100 rather than
                // Success, so Success never carries a null body.
                if (response.isSuccessful) {
                    val apiResult = if (response.body() == null) {
                        AppLogger.errorTagged(
                            "NETWORK_ERROR_CHECK",
                            "response.body is null~"
                        )
                        ApiResult.BizError(-100, "request success, but response.body is null~")
                    } else {
                        ApiResult.Success(response.body()!!)
                    }
                    // The callback always gets Response.success, so callers tell failure apart by
                    // the ApiResult variant, not by isSuccessful.
                    callback.onResponse(this@ApiResultCall, Response.success(apiResult))
                } else {
                    // For a non-2xx status, the HTTP code becomes the BizError code; for example,
                    // 404 gives BizError(404, message).
                    AppLogger.warnTagged(
                        "NETWORK_ERROR_CHECK",
                        "code ${response.code()}, message ${response.message()}"
                    )
                    callback.onResponse(
                        this@ApiResultCall, Response.success(
                            ApiResult.BizError(
                                response.code(),
                                response.message()
                            )
                        )
                    )
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // An ApiException keeps its errorCode and errorMsg as a BizError, giving it the
                // same shape as HTTP errors. Any other throwable, such as an IOException, becomes
                // OtherError.
                val apiResult: ApiResult<T> = if (t is ApiException) {
                    //返回包含错误码和错误信息的 Result
                    ApiResult.BizError(t.errorCode, t.errorMsg)
                } else {
                    //未知异常
                    ApiResult.OtherError(t)
                }
                AppLogger.errorTagged(
                    "NETWORK_ERROR_CHECK",
                    "url ${delegate!!.request().url}, onFailure -> throwable $t"
                )
                callback.onResponse(this@ApiResultCall, Response.success(apiResult))
            }
        })
    }

    override fun cancel() {
        delegate.cancel()
    }

    /**
     * Only enqueue is supported, so a blocking call fails immediately instead of returning a
     * result.
     */
    override fun execute(): Response<ApiResult<T>> {
        throw UnsupportedOperationException(
            tagName + " does not support synchronous execution"
        )
    }

    override fun isCanceled(): Boolean {
        return delegate.isCanceled()
    }

    override fun isExecuted(): Boolean {
        return delegate.isExecuted()
    }

    override fun timeout(): Timeout {
        return delegate.timeout()
    }

    override fun request(): Request {
        return delegate.request()
    }


}
