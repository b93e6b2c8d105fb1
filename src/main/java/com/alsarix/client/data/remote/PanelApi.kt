/*
 * Declares two panel calls: a form-encoded admin login that returns a token, and a user lookup.
 * The caller passes the whole Authorization header value to the lookup. create builds a Retrofit
 * instance with Gson conversion for one base URL, so each panel address needs its own instance.
 */
package com.alsarix.client.data.remote

import com.alsarix.client.data.remote.dto.MarzbanUserResponse
import com.alsarix.client.data.remote.dto.TokenResponse
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Marzban panel REST API. Suspend functions run the call off the caller's thread (Retrofit's
 * suspend support), and a non-2xx answer throws retrofit2.HttpException.
 */
interface PanelApi {

    @FormUrlEncoded
    @POST("api/admin/token")
    suspend fun adminToken(
        @Field("username") username: String,
        @Field("password") password: String,
    ): TokenResponse

    /**
     * The bearer string is sent exactly as given, so the caller supplies any scheme prefix along
     * with the token.
     */
    @GET("api/user/{username}")
    suspend fun getUser(
        @Header("Authorization") bearer: String,
        @Path("username") username: String,
    ): MarzbanUserResponse

    companion object {
        /** Builds the API for [panelUrl]; a trailing '/' is added, as Retrofit requires. */
        fun create(panelUrl: String): PanelApi = Retrofit.Builder()
            .baseUrl(panelUrl.trim().trimEnd('/') + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PanelApi::class.java)
    }
}
