package com.caldedex.user.extra

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit instances for the rider API and the Google web services, both with the Gson converter.
 * The system property "caldedex.server" (e.g. http://127.0.0.1:8080) replaces the built-in hosts;
 * without it the addresses in Keys stay in use.
 */
object RetrofitExtra {

    /** The configured server plus path, or the default address when the property is not set. */
    fun server(path: String, default: String): String {
        val base = System.getProperty("caldedex.server")
        return if (base.isNullOrEmpty()) default else base.trimEnd('/') + path
    }

    fun getNormalInstance(): Retrofit = build(server("/api/v1/", Keys.ServiceUrl), "")

    val normalInstance: Retrofit
        @JvmName("normalInstanceProp") get() = getNormalInstance()

    fun getGoogleApiInstance(): Retrofit = build(server("/maps/api/", Keys.ServiceGoogleApiUrl), "")

    val googleApiInstance: Retrofit
        @JvmName("googleApiInstanceProp") get() = getGoogleApiInstance()

    /** The rider API instance; a non-empty token is sent as the authorization header of every call. */
    fun getRetroAuthInstance(token: String): Retrofit = build(server("/api/v1/", Keys.ServiceUrl), token)

    private fun build(baseUrl: String, token: String): Retrofit {
        // Callbacks on the main thread, as Retrofit gives them on Android (on a plain JVM host it would use OkHttp's threads).
        val builder = Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
        if (token.isNotEmpty()) {
            builder.client(okhttp3.OkHttpClient.Builder().addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header(Keys.authorization, token).build())
            }.build())
        }
        return builder.build()
    }
}
