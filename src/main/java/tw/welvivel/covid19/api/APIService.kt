package tw.welvivel.covid19.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import tw.welvivel.covid19.api.cht.ChtInterface

object APIService {

    // The "token" header carries the upload pass code and is kept out of the log
    private val logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY).apply { redactHeader("token") }
    /**
     * This one client, including its logging, is shared by every service built below.
     */
    private val client = OkHttpClient.Builder().addInterceptor(logging).build()

    /**
     * Retrofit rejects a baseUrl that does not end in "/".
     */
    private fun<T> buildService(service: Class<T>, baseUrl: String): T {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(service)
    }

    // The setting backend.url points the app at another server, e.g. the stand-in in stubs/.
    val cht = buildService(ChtInterface::class.java, System.getProperty("backend.url", "https://backend.example/"))

}
