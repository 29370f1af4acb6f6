/*
 * Lets the user send the stored account keys to the server with a typed pass code. A click reads
 * and trims the code, disables the button, then observes the key list from DataBaseManager, and
 * each delivered list goes to upload, which enqueues a Retrofit call. A successful response shows
 * a toast and closes the screen. An error status or a network failure goes through onUploadFailed,
 * which re-enables the button so the user can try again.
 */
package tw.welvivel.covid19.activity

import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import tw.welvivel.covid19.R
import tw.welvivel.covid19.api.APIService
import tw.welvivel.covid19.api.cht.UploadAccountKeysBody
import tw.welvivel.covid19.helper.Log
import tw.welvivel.covid19.manager.DataBaseManager

/**
 * Uploads the hashed account keys of the last 28 days with the pass code the user types as token.
 */
class UploadActivity : BaseActivity() {

    private val TAG = "UploadActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.menu_upload)

        findViewById<Button>(R.id.buttonUpload).setOnClickListener {
            val passCode = findViewById<EditText>(R.id.editPassCode).text.toString().trim()
            // A code made only of spaces trims to empty and is refused here, without touching the
            // button or the network.
            if (passCode.isEmpty()) {
                Toast.makeText(this, getString(R.string.upload_empty_pass_code), Toast.LENGTH_SHORT).show()
            } else {
                // Disabled before the request starts so repeated taps cannot start more uploads;
                // only onUploadFailed turns it back on.
                it.isEnabled = false
                DataBaseManager.getAccountKeyList().observe(this, Observer { keys -> upload(passCode, keys) })
            }
        }
    }

    /**
     * The results are shown on the UI thread, whichever thread the callback runs on.
     */
    private fun upload(passCode: String, keys: List<String>) {
        APIService.cht.uploadAccountKeys(passCode, UploadAccountKeysBody(keys)).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.i(TAG, "upload onResponse $response")
                runOnUiThread {
                    // isSuccessful is true only for 2xx statuses; any other status takes the same
                    // path as a network failure.
                    if (response.isSuccessful) {
                        Toast.makeText(this@UploadActivity, getString(R.string.upload_success), Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        onUploadFailed()
                    }
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.i(TAG, "upload onFailure $t")
                runOnUiThread { onUploadFailed() }
            }
        })
    }

    private fun onUploadFailed() {
        Toast.makeText(this, getString(R.string.upload_failure), Toast.LENGTH_SHORT).show()
        findViewById<Button>(R.id.buttonUpload).isEnabled = true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.no_item, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up in the toolbar behaves like the back key and returns to the previous screen.
        onBackPressed()
        return true
    }
}
