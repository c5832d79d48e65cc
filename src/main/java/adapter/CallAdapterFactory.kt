/*
 * Lets Retrofit adapt service methods typed Call<ApiResult<T>>, handing the inner type T to
 * ApiResultCallAdapter. Other return types are left to other factories, and create builds the
 * instance.
 */
package adapter

import app.net.apiresult.ApiResultCallAdapter
import com.taltato.net.bean.ApiResult
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit

/**
 * Serves service methods returning ApiResult<T> (suspend funs are seen as Call<ApiResult<T>>).
 */
class CallAdapterFactory private constructor() : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Null for any other shape makes Retrofit ask the next factory. For example, Call<String>
        // passes this check but fails the next one.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        val callType = getParameterUpperBound(0, returnType)
        if (getRawType(callType) != ApiResult::class.java || callType !is ParameterizedType) return null
        return ApiResultCallAdapter(getParameterUpperBound(0, callType))
    }

    companion object {
        fun create(): CallAdapterFactory = CallAdapterFactory()
    }
}
