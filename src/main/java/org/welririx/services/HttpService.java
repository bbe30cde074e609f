/*
 * Runs a NanoHTTPD static file server for as long as a client stays bound. onBind starts it on the
 * Wi-Fi address at port 8089 and announces the address by broadcast, and onUnbind stops it. Bound
 * clients ask for status through the Messenger, which answers whether the server is alive and at
 * what address.
 */
package org.welririx.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

import fi.iki.elonen.SimpleWebServer;

import org.welririx.utils.NetworkUtils;

/** Serves the files of the folder it is bound with (extra WWWROOT_PATH) over HTTP while it is bound. */
public class HttpService extends Service {
    private static final String TAG = "SHIPBOX.HttpService";
    private static final int HTTP_PORT = 8089;

    public static final int MSG_STATUS_REQUEST = 100000;
    public static final int MSG_STATUS_RESPONSE = 200000;

    private SimpleWebServer m_server = null;
    private String m_serviceUrl = null;

    /**
     * Replies go to the request's replyTo, and a request without one is ignored.
     */
    private final Messenger m_messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_STATUS_REQUEST && msg.replyTo != null) {
                Message reply = Message.obtain(null, MSG_STATUS_RESPONSE);
                Bundle data = new Bundle();
                data.putBoolean("MSG_RESPONSE_RESULT", m_server != null && m_server.isAlive());
                data.putString("MSG_SERVICE_URL", m_serviceUrl);
                reply.setData(data);
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    Log.e(TAG, "status reply failed.", e);
                }
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        String wwwRoot = intent.getStringExtra("WWWROOT_PATH");
        String localIp = NetworkUtils.getLocalIp(this);
        m_serviceUrl = localIp + ":" + HTTP_PORT;
        try {
            m_server = new SimpleWebServer(localIp, HTTP_PORT, new File(wwwRoot), true);
            m_server.start();
            // Sent only after start succeeds, so listeners get a working address.
            sendBroadcast(new Intent("SHIPBOX.HTTP_BROADCAST_ACTION").putExtra("WORK_ADDRESS", m_serviceUrl));
            Log.d(TAG, "serving " + wwwRoot + " at " + m_serviceUrl);
        } catch (Exception e) {
            Log.e(TAG, "can't serve " + wwwRoot, e);
            m_server = null;
        }
        // Returned even when the server failed, so clients can still bind and see false in the
        // status reply.
        return m_messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (m_server != null) {
            m_server.stop();
            m_server = null;
        }
        return false;
    }
}
