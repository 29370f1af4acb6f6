/*
 * Fetches the infected-key list from the cht API at most once every four hours unless forced, and
 * stores it through DataBaseManager.updateInfectedKey. The time of the last download is kept in
 * UserManager.lastDownloadDate. It is written only when a response carries a non-null body, so a
 * failed or empty response leaves the next call free to try again.
 */
package tw.welvivel.covid19.manager

import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tw.welvivel.covid19.api.APIService
import tw.welvivel.covid19.api.cht.DownloadInfectedKeysBody
import tw.welvivel.covid19.helper.Log

object InfectedKeyDownloadManager {

    private const val TAG = "InfectedKeyDownload"

    private const val DOWNLOAD_INTERVAL = 4 * 3600 * 1000L // 4 hrs

    fun downloadKeyListIfNeeded(forceDownload: Boolean = false) {
        Log.i(TAG, "downloadKeyListIfNeeded forceDownload $forceDownload")
        val download = {
            APIService.cht.downloadInfectedKeys().enqueue(object : Callback<DownloadInfectedKeysBody> {
                override fun onFailure(call: Call<DownloadInfectedKeysBody>, t: Throwable) {
                    Log.i(TAG, "download onFailure $t")
                }

                override fun onResponse(call: Call<DownloadInfectedKeysBody>, response: Response<DownloadInfectedKeysBody>) {
                    Log.i(TAG, "download onResponse $response")

                    val body = response.body()
                    if (body != null) {
                        Log.w(TAG, "download response $body")
                        // The body's value list replaces the stored infected keys and triggers
                        // pruning before the new timestamp is saved.
                        DataBaseManager.updateInfectedKey(body.value)

                        UserManager.lastDownloadDate = Date()

                    }
                }
            })
        }

        val lastDownloadDate: Date? = UserManager.lastDownloadDate
        if (lastDownloadDate != null) {
            // The comparison is strict: with a stored time of 08:00, a call at exactly 12:00 waits
            // and one at 12:00:01 downloads.
            if (forceDownload || lastDownloadDate.time + DOWNLOAD_INTERVAL < Date().time) {
                download()
            } else {
                Log.i(TAG, "wait for 4 hr")
            }
        } else {
            Log.i(TAG, "first download")
            download()
        }
    }
}
