/*
 * Retrofit adapter that reports responseType for body conversion and wraps each created Call in
 * ApiResultCall, which yields ApiResult.
 */
package app.net.apiresult

import com.taltato.net.bean.ApiResult
import retrofit2.Call
import retrofit2.CallAdapter
import java.lang.reflect.Type

class ApiResultCallAdapter(private val responseType: Type) :
    CallAdapter<Any, Call<ApiResult<Any>>> {

    override fun responseType(): Type {
        return responseType
    }

    override fun adapt(call: Call<Any>): Call<ApiResult<Any>> {
        return ApiResultCall(call)
    }


}
