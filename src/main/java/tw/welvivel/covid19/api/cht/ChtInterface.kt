/*
 * Declares the Retrofit calls to the backend's hash and phone endpoints, each returning a Call
 * that the caller must execute or enqueue.
 */
package tw.welvivel.covid19.api.cht

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ChtInterface {

    @Headers("Content-Type: application/json", "token: YOUR_API_TOKEN")
    @GET("/apis/ncov/v1/hash")
    fun downloadInfectedKeys(): Call<DownloadInfectedKeysBody>

    /**
     * Here the token header comes from the caller's pass code instead of a fixed annotation value.
     */
    @Headers("Content-Type: application/json")
    @POST("/apis/ncov/v1/hash")
    fun uploadAccountKeys(@Header("token") passCode: String, @Body body: UploadAccountKeysBody): Call<Void>

    @Headers("Content-Type: application/json", "token: YOUR_API_TOKEN")
    @DELETE("/apis/ncov/v1/phone/{phoneNumber}")
    fun deleteAccount(@Path("phoneNumber") phoneNumber: String, @Query("imei") uuid: String): Call<Void>
}
