package np.com.softwel.mims_csm

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import org.apache.http.NameValuePair
import org.apache.http.client.ClientProtocolException
import org.apache.http.client.HttpClient
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.utils.URLEncodedUtils
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.impl.client.DefaultHttpClient
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps inputStream, json and jObj in fields, so each call overwrites what the previous call on
 * this instance left.
 */
class JSONParser {

    var inputStream: InputStream? = null
    var json: String = ""
    var jObj: JSONObject? = null

    fun JSONParser() {}

    // function get json from url
    // by making HTTP POST or GET mehtod

    fun makeHttpRequest(url: String?, method: String, params: List<NameValuePair>?): JSONObject? {
        // Cleared first, so a call that fails to connect reads nothing and returns null, not the
        // previous call's result.
        inputStream = null
        json = ""
        // Making HTTP request
        try {
            // Only the exact strings "POST" and "GET" send a request; any other method reads no
            // reply and returns null.
            if (method == "POST") {
                // request method is POST
                // defaultHttpClient

                val httpClient = DefaultHttpClient()
                val httpPost = HttpPost(url)
                httpPost.entity = UrlEncodedFormEntity(params, "utf-8")

                val httpResponse = httpClient.execute(httpPost)
                val httpEntity = httpResponse.entity
                inputStream = httpEntity.content
            } else if (method == "GET") {
                // request method is GET
                val httpClient = DefaultHttpClient()
                // Form-encodes params as UTF-8 and appends them after "?", e.g. a=1 and b="x y"
                // give "a=1&b=x+y".
                val paramString = URLEncodedUtils.format(params, "utf-8")
                val httpGet = HttpGet("$url?$paramString")
                val httpResponse = httpClient.execute(httpGet)
                val httpEntity = httpResponse.entity
                inputStream = httpEntity.content

            }

        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: ClientProtocolException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        try {
            val reader = BufferedReader(InputStreamReader(inputStream, "utf-8"), 8)
            val sb = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // Lines are joined with no separator between them.
                sb.append(line!!.trimIndent())
            }
            inputStream!!.close()
            // Cleared first, so if no "{" is found (substring(-1) throws), json stays "" and the
            // parse below fails, giving null.
            json = ""
            // Drops anything before the first "{", e.g. "ok{\"a\":1}" becomes "{\"a\":1}".
            val index = sb.indexOf("{")
            json = sb.toString().substring(index)
        } catch (e: Exception) {
            Log.e("Buffer Error", "Error converting result $e")
        }

        // try parse the string to a JSON object
        try {
            // Reset so that a failed parse returns null, not the previous call's object.
            jObj = null
            jObj = JSONObject(json)
        } catch (e: JSONException) {
            Log.e("JSON Parser", "Error parsing data $e")
        }

        // return JSON object
        return jObj

    }

    /**
     * Sends a multipart POST and parses the reply like makeHttpRequest. Returns null on any
     * exception or OutOfMemoryError.
     */
    fun makePostHttpRequest(url: String?, context: Context, builder: MultipartEntityBuilder): JSONObject? {
        var client: HttpClient? = null
        try {
            val httpPost: HttpPost
            httpPost = HttpPost(url)

            client = DefaultHttpClient()
            httpPost.entity = builder.build()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            var mem = activityManager.memoryClass
            // memoryClass is the app's heap limit in megabytes; below 25 a collection is requested
            // before the upload.
            if (mem < 25) {
               System.gc()
            }
            val httpResponse = client.execute(httpPost)
            val httpEntity = httpResponse.entity
            inputStream = httpEntity.content
            // Cleared first, so a reply that fails to read gives null, not the previous call's
            // result.
            json = ""

            try {
                val reader = BufferedReader(InputStreamReader(inputStream, "utf-8"), 8)
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // Each line goes in with its leading blanks trimmed and a newline after it.
                    sb.append(
                        """
                        $line
                        
                        """.trimIndent()
                    )
                }
                inputStream!!.close()
                json = ""
                val index = sb.indexOf("{")
                json = sb.toString().substring(index)
            } catch (e: Exception) {
                Log.e("Buffer Error", "Error converting result $e")
            }
            // try parse the string to a JSON object
            try {
                jObj = null
                jObj = JSONObject(json)
            } catch (e: JSONException) {
                Log.e("JSON Parser", "Error parsing data $e")
            }
            return jObj
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } catch (error: OutOfMemoryError) {
            System.gc()
            // Callers run on a background thread, where a Toast cannot be made; it is shown from
            // the main thread.
            Handler(Looper.getMainLooper()).post { Toast.makeText(context, "Run out of memory please colse the other background apps and try again!", Toast.LENGTH_LONG).show() }
            return null
        } finally {
            // Runs on every path, releasing the client's connections after success or failure.
            client?.connectionManager?.shutdown();
        }

    }
}
