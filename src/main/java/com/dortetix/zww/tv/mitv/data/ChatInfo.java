/*
 * A plain holder for one chat line: the sender and the text content, both kept exactly as given,
 * with no checks.
 */
package com.dortetix.zww.tv.mitv.data;

public class ChatInfo {

    private String sender;
    private String content;

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
