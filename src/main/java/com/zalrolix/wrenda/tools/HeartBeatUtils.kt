/*
 * Keeps a repeating heartbeat request going on the main thread. start saves the URL and listener
 * and posts the task at once. Each response posts the next request after heartBeatInterval, but
 * only while running is true. stop clears the flag and every pending post. The listener hears
 * about one response only and is then dropped, so another report needs a new start.
 */
package com.zalrolix.wrenda.tools

import android.os.Handler
import android.os.Looper
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.wrenda.helper.HttpHelper
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient
import org.json.JSONObject

object HeartBeatUtils {
    private val handler = Handler(Looper.getMainLooper())
    private var requestUrl : String? = null
    private var callback : HeartBeatListener? = null
    /**
     * Starts at 300000 ms. A server update_time replaces it, and because the object keeps it, the
     * new value lasts across stop and start.
     */
    private var heartBeatInterval : Long = 5 * 60 * 1000L
    private var running = false
    private val heatBeatTask = Runnable {
        sendHeartBeat()
    }

    fun start(url: String?, callBack: HeartBeatListener?){
        requestUrl = url
        callback = callBack
        running = true
        handler.post(heatBeatTask)
    }

    fun stop(){
        // The flag is cleared first so that a response still in flight does not post the task
        // again after the queue is emptied.
        running = false
        handler.removeCallbacksAndMessages(null)
    }

    private fun sendHeartBeat(){
        WrendaApiClient.getsInstance().heartBeat(requestUrl, HeartBeatCallback())
    }

    private class HeartBeatCallback : WrendaApiClient.JsonCallback() {
        override fun onSuccess(json: JSONObject?) {
            Logger.i("HeartBeatUtils","json " + json)
            if (json != null) {
                val heartBeatJson =
                    json.optJSONObject("pb_books_editing")
                if (heartBeatJson != null && heartBeatJson.optBoolean("result")) {
                    // holding the heartbeat
                    if (heartBeatJson.optInt("update_time") > 0) {
                        // update_time is in seconds, so 120 becomes 120000 ms. A zero or missing
                        // value keeps the old interval.
                        heartBeatInterval = heartBeatJson.optInt("update_time") * 1000.toLong()
                    }
                    if (running) handler.postDelayed(
                        heatBeatTask, heartBeatInterval
                    )
                    callback?.onError(json)
                    callback = null
                } else {
                    onError(json)
                }
            } else {
                onError(null)
            }
        }

        override fun onError(json: JSONObject?) {
            var eHeartJson = json?.optJSONObject("pb_books_editing")
            if (eHeartJson != null) {
                if (!eHeartJson.has("error") || eHeartJson.optInt("error") != 17) {// no further heartbeat is posted after error 17
                    // Only a response that carries this flag is retried; any other error ends the
                    // loop.
                    if (eHeartJson.optBoolean(HttpHelper.FRSERVER_ERROR_KEY) && running) {
                        handler.postDelayed(
                            heatBeatTask, heartBeatInterval
                        )
                    }
                }
            }else {
                // When there is no nested object, the raw response goes to the listener, and it
                // may be null.
                eHeartJson = json
            }
            callback?.onSuccess(eHeartJson)
            callback = null
        }
    }

    interface HeartBeatListener {
        fun onSuccess(json: JSONObject?)
        fun onError(json: JSONObject?)
    }
}
