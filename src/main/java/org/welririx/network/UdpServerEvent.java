package org.welririx.network;

/** One datagram received by UdpServer. */
public class UdpServerEvent {
    private final String data;
    private final String remoteAddress;

    public UdpServerEvent(String data, String remoteAddress) {
        this.data = data;
        this.remoteAddress = remoteAddress;
    }

    /** The datagram's text. */
    public String getData() {
        return data;
    }

    /** The sender's IP address. */
    public String getRemoteAddress() {
        return remoteAddress;
    }
}
