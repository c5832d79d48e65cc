package com.taltato.net.bean

import java.io.IOException

/**
 * A business failure raised inside the OkHttp chain. It is an IOException so OkHttp hands it to
 * Call.onFailure, where ApiResultCall turns it into ApiResult.BizError.
 */
class ApiException(val errorCode: Int, val errorMsg: String) : IOException(errorMsg)
