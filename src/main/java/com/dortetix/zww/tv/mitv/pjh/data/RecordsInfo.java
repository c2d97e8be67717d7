/*
 * A plain holder for one record: ids, bill number, message type, room and toy ids, a URL, a name,
 * a boolean flag, an extra long and the creation time. Only url, name, data and the formatted
 * creation time can be read back.
 */
package com.dortetix.zww.tv.mitv.pjh.data;

import com.dortetix.zww.tv.mitv.util.Func;

public class RecordsInfo {

    private String id;
    private String key;
    private String playerId;
    private String billno;
    private String msgType;
    private String roomId;
    private String toyId;
    private String url;
    private String name;
    /**
     * data is a boolean and stays false until set.
     */
    private boolean data;
    /**
     * extra has a setter but no getter in this class.
     */
    private long extra;
    /**
     * Epoch milliseconds as received; {@link #getCreateTime()} turns it into display text.
     */
    private long createTime;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setToyId(String toyId) {
        this.toyId = toyId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getData() {
        return data;
    }

    public void setData(boolean data) {
        this.data = data;
    }

    public void setExtra(long extra) {
        this.extra = extra;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Display text of createTime, e.g. "2018-03-05 14:07:09".
     */
    public String getCreateTime() {
        // The text is formatted on every call, so it always reflects the latest setCreateTime.
        return Func.formatTime(createTime);
    }
}
