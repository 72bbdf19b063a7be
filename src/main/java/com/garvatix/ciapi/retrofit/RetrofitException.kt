package com.garvatix.ciapi.retrofit

import com.garvatix.ciapi.jsonclient.ApiException
import retrofit2.Response

/**
 * Converting Retrofit exception to [ApiException]
 */
class RetrofitException(errorResponse: Response<*>) : ApiException(errorResponse.message(), errorResponse.code())
