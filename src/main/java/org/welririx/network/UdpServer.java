/*
 * Runs a UDP endpoint. start binds the port and launches a thread named name to run run, which
 * blocks in receive and hands each datagram, as UTF-8 text with its sender's address, to every
 * listener on that thread. The socket field is the shared on/off state: run loops while it is set,
 * stop clears it before closing, and send uses it so that messages leave from the bound port.
 */
package org.welririx.network;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Receives datagrams on a port in its own thread, hands each to the listeners, and sends UdpMessages from that port. */
public class UdpServer implements Runnable {
    private static final String TAG = "SHIPBOX.UdpServer";

    private final int m_port;
    private final String m_name;
    private final List<UdpServerEventListener> m_listeners = new CopyOnWriteArrayList<UdpServerEventListener>();
    private volatile DatagramSocket m_socket = null;

    public UdpServer(int port, String name) {
        m_port = port;
        m_name = name;
    }

    public void addListener(UdpServerEventListener listener) {
        m_listeners.add(listener);
    }

    public void removeListener(UdpServerEventListener listener) {
        m_listeners.remove(listener);
    }

    public void start() {
        try {
            // Created unbound so that address reuse can be set before bind, letting the port be
            // bound again soon after an earlier socket closed.
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(m_port));
            m_socket = socket;
            new Thread(this, m_name).start();
        } catch (Exception e) {
            Log.e(TAG, m_name + ": can't listen on port " + m_port, e);
        }
    }

    public void stop() {
        DatagramSocket socket = m_socket;
        m_socket = null;
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void run() {
        // Reused for every datagram, so the text is copied out before the next receive; a longer
        // datagram is cut to 4096 bytes.
        byte[] buf = new byte[4096];
        DatagramSocket socket;
        while ((socket = m_socket) != null) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                UdpServerEvent event = new UdpServerEvent(new String(buf, 0, packet.getLength(), "UTF-8"),
                        packet.getAddress().getHostAddress());
                for (UdpServerEventListener listener : m_listeners) {
                    listener.onReceive(event);
                }
            } catch (Exception e) {
                // Closing the socket in stop makes receive throw; stop has already cleared the
                // field, so that expected exception isn't logged and the loop ends.
                if (m_socket != null) {
                    Log.e(TAG, m_name + ": receive failed.", e);
                }
            }
        }
    }

    /** Sends the message, as JSON, to address:port. */
    public void send(final UdpMessage message, final String address, final int port) {
        final DatagramSocket socket = m_socket;
        if (socket == null) {
            return;
        }
        // Each send runs on its own thread, which keeps the network I/O off the caller's thread,
        // possibly the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = message.toString().getBytes("UTF-8");
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), port));
                } catch (Exception e) {
                    Log.e(TAG, m_name + ": send to " + address + ":" + port + " failed.", e);
                }
            }
        }).start();
    }
}
