/*
 * Callbacks for a request: the HTTP response, or the failure that prevented one.
 */
package com.caldedex.user.extra

import com.google.gson.JsonObject
import retrofit2.Response

interface OnResponseListener {
    fun onSuccess(response: Response<JsonObject>)
    fun onFailed(t: Throwable)
}
