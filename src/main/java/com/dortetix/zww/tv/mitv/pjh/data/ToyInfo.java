/*
 * A plain holder for one toy owned by a player: ids, name, memo, item type, price, picture,
 * status, freeMail, mailType and creation time. The creation time is stored once as a long and
 * exposed both raw and as display text.
 */
package com.dortetix.zww.tv.mitv.pjh.data;

import com.dortetix.zww.tv.mitv.util.Func;

public class ToyInfo {

    private String id;
    private String key;
    /**
     * playerId has both a getter and a setter here, unlike the set-only playerId in most other
     * classes in this package.
     */
    private String playerId;
    private String name;
    private String toyId;
    private String memo;
    private String itemType;
    private String price;
    private String pic;
    /**
     * status and itemType are strings kept as set, and nothing here maps them to meanings.
     */
    private String status;
    private String freeMail;
    /**
     * mailType is an int and stays 0 until set, while the related freeMail is a string.
     */
    private int mailType;
    /**
     * Epoch milliseconds as received; {@link #getCreateTime()} turns it into display text.
     */
    private long createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setToyId(String toyId) {
        this.toyId = toyId;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFreeMail() {
        return freeMail;
    }

    public void setFreeMail(String freeMail) {
        this.freeMail = freeMail;
    }

    public int getMailType() {
        return mailType;
    }

    public void setMailType(int mailType) {
        this.mailType = mailType;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Display text of createTime, e.g. "2018-03-05 14:07:09". The fixed-width form also sorts
     * chronologically as a string, which JsonParse.timeOrder relies on.
     */
    public String getCreateTime() {
        return Func.formatTime(createTime);
    }

    /**
     * The raw value, for numeric comparison or sorting without going through Func.formatTime.
     */
    public long getCreateTimeLong() {
        return createTime;
    }
}
