package com.milalia.eptt.core.common;

/**
 * One part of a message body: id is its index, type its MIME type ("text/plain" or
 * "image/jpeg"), data the text or the encoded image.
 */
public class MessageContent {
    public int id;
    public String type;
    public String data;

    public MessageContent(int id, String type, String data) {
        this.id = id;
        this.type = type;
        this.data = data;
    }
}
