package app.net.apiresult

import com.taltato.net.bean.ApiResult
import java.lang.reflect.Type

/**
 * Returns responseType unchanged, and wraps every call so results arrive as ApiResult.
 */
class ApiResultCallAdapter(private val responseType: Type) :
    E7.CallAdapter<Any, E7.Call<ApiResult<Any>>> {

    override fun responseType(): Type {
        return responseType
    }

    override fun adapt(call: E7.Call<Any>): E7.Call<ApiResult<Any>> {
        return ApiResultCall(call)
    }


}
