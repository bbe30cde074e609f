package org.welririx.network;

public interface UdpServerEventListener {
    /** Called on the server's thread for each datagram. */
    void onReceive(UdpServerEvent event);
}
