/*
 * Each start enqueues one Volley GET of the alarm parameters and ends in one broadcast. That is
 * NAVI_PARAM_UPDATE_ACTION with the parsed AlarmParam, or NAVI_PARAM_UPDATE_ERROR_ACTION on a
 * network, HTTP or parse failure. One request queue is built on the first start and reused. The
 * server address comes from a system property with a built-in default and is read anew for each
 * request.
 */
package org.welririx.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import org.welririx.services.protocols.AlarmParam;

/** Fetches the navi alarm parameters from the www server and broadcasts them to the screens. */
public class UpdateService extends Service {
    private static final String TAG = "SHIPBOX.UpdateService";

    /** The system property that holds the www server's address (scheme, host and port). */
    private static final String WWW_SERVER_PROPERTY = "shipbox.www.server";
    private static final String DEFAULT_WWW_SERVER = "http://203.0.113.10:89";
    private static final String ALARM_PARAM_PATH = "/Navi/AlarmParam";

    private static final String NAVI_PARAM_UPDATE_ACTION = "org.welririx.communication.NAVI_PARAM_UPDATE_ACTION";
    private static final String NAVI_PARAM_UPDATE_ERROR_ACTION = "org.welririx.communication.NAVI_PARAM_UPDATE_ERROR_ACTION";

    private RequestQueue m_queue = null;

    /** The www server's address, read each time from the setting. */
    public static String getWwwServer() {
        // Read on each call, so a property set at runtime applies to the next fetch; the path is
        // appended as is, giving the server followed by /Navi/AlarmParam.
        return System.getProperty(WWW_SERVER_PROPERTY, DEFAULT_WWW_SERVER);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (m_queue == null) {
            m_queue = Volley.newRequestQueue(this);
        }
        m_queue.add(new StringRequest(getWwwServer() + ALARM_PARAM_PATH, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AlarmParam param = null;
                try {
                    // Gson returns null for an empty body, which leads to the error broadcast just
                    // as malformed JSON does.
                    param = new Gson().fromJson(response, AlarmParam.class);
                } catch (RuntimeException e) {
                    Log.e(TAG, "alarm parameters invalid: " + response, e);
                }
                if (param != null) {
                    sendBroadcast(new Intent(NAVI_PARAM_UPDATE_ACTION).putExtra("AlarmParam", param));
                } else {
                    sendBroadcast(new Intent(NAVI_PARAM_UPDATE_ERROR_ACTION));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "fetching alarm parameters failed: " + error);
                sendBroadcast(new Intent(NAVI_PARAM_UPDATE_ERROR_ACTION));
            }
        }));
        // The service isn't restarted after its process is killed, so a fetch lost that way waits
        // for the next start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
