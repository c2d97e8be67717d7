/*
 * A plain holder for one player entry: name, avatar URL and catch time. catchTime stays a string
 * exactly as set, and nothing here parses or formats it.
 */
package com.dortetix.zww.tv.mitv.data;

public class PlayerInfo {

    private String name;
    private String headUrl;
    private String catchTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getCatchTime() {
        return catchTime;
    }

    public void setCatchTime(String catchTime) {
        this.catchTime = catchTime;
    }
}
