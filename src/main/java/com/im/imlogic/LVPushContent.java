/*
 * Pairs a push title and text, and turns them into a small JSON string.
 */
package com.im.imlogic;

import org.json.JSONObject;

/**
 * The push notification shown for a message: a title and a text.
 */
public class LVPushContent {
    public String title;
    public String content;

    public LVPushContent(String title, String content) {
        this.title = title;
        this.content = content;
    }

    /**
     * {"title": .., "content": ..}; a null field is left out.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", title);
            json.put("content", content);
        } catch (Exception e) {
        }
        // Both fields null yields "{}". The exception is swallowed, so this never throws.
        return json.toString();
    }
}
