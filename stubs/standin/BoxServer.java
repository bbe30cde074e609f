// Stand-in for the box, the device on the vehicle (a server that commands other machines, so not rebuilt here).
// It serves the box's home page and remote-control calls over HTTP, and sends the box's UDP announcements.
// Start: java -cp <class path> standin.BoxServer [app host]  (see README.md)
package standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.LinkedHashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import org.welririx.network.UdpMessage;
import org.welririx.services.protocols.RemoteControlDefine;

public class BoxServer extends NanoHTTPD {
    public static final int PORT = 8089;
    public static final String BROADCAST_IP = "234.0.1.5";
    public static final int BROADCAST_PORT = 38105;

    private volatile String userData = "";

    public BoxServer(String host, int port) {
        super(host, port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> params = session.getParms();
        String uri = session.getUri();
        if ("/web/Html/home.html".equals(uri)) {
            return newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8",
                    "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>船佳宝</title></head><body><h1>船佳宝中心</h1></body></html>");
        } else if ("/RemoteControl".equals(uri)) {
            String target = params.get("target");
            String script = params.get("script");
            if (isEmpty(target) || isEmpty(script)) {
                return result(RemoteControlDefine.RESULT_PARAM_INVALID, RemoteControlDefine.MESSAGE_PARAM_INVALID, null);
            }
            System.out.println("BoxServer: RemoteControl target=" + target + ", script=" + script);
            return result(RemoteControlDefine.RESULT_SUCCESS, RemoteControlDefine.MESSAGE_SUCCESS, target + ":" + script);
        } else if ("/RemoteControlUserData".equals(uri)) {
            String method = params.get("method");
            if ("SET".equals(method) && params.get("data") != null) {
                userData = params.get("data");
                return result(RemoteControlDefine.RESULT_SUCCESS, RemoteControlDefine.MESSAGE_SUCCESS, userData);
            } else if ("GET".equals(method)) {
                return result(RemoteControlDefine.RESULT_SUCCESS, RemoteControlDefine.MESSAGE_SUCCESS, userData);
            }
            return result(RemoteControlDefine.RESULT_PARAM_INVALID, RemoteControlDefine.MESSAGE_PARAM_INVALID, null);
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private Response result(int code, String message, String data) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("result", code);
        body.put("message", message);
        body.put("data", data);
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", new Gson().toJson(body));
    }

    /** Multicasts "SHIPBOX.HTTP_BROADCAST_ACTION,address" on this machine's loopback, as the box announces itself. */
    public static void announce(String address) throws IOException {
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
            byte[] data = ("SHIPBOX.HTTP_BROADCAST_ACTION," + address).getBytes("UTF-8");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(BROADCAST_IP), BROADCAST_PORT));
        }
    }

    /** Sends a box message (BOX.REGISTER, SERVICE.STARTED, SERVICE.STOPPED) with the box's address to host. */
    public static void sendMessage(String type, String address, String host) throws IOException {
        UdpMessage message = new UdpMessage();
        message.setType(type);
        message.setFrom("BOX");
        message.setContent(address);
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = message.toString().getBytes("UTF-8");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), BROADCAST_PORT));
        }
    }

    /** Serves on 127.0.0.1:8089 and every 5 s announces itself, and registers with the app at args[0] if given. */
    public static void main(String[] args) throws Exception {
        final String host = args.length > 0 ? args[0] : null;
        final String address = "127.0.0.1:" + PORT;
        new BoxServer("127.0.0.1", PORT).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("BoxServer: serving http://" + address);
        if (host != null) {
            sendMessage("SERVICE.STARTED", address, host);
        }
        while (true) {
            announce(address);
            if (host != null) {
                sendMessage("BOX.REGISTER", address, host);
            }
            Thread.sleep(5000);
        }
    }
}
