package org.welririx.network;

import com.google.gson.Gson;

/** A message between the app, its clients and the box, sent over UDP as JSON. */
public class UdpMessage {
    private String type;
    private String from;
    private String content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
