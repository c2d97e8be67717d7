/*
 * A plain holder for one pager entry: type, picture URL, data, title, show type, a start and end
 * time, and a list order. id and key are set-only, and every other field has a getter.
 */
package com.dortetix.zww.tv.mitv.pjh.data;

public class PagerInfo {

    private String id;
    private String key;
    private String type;
    private String picUrl;
    private String data;
    private String title;
    private String showType;
    /**
     * startTime and endTime are raw longs kept as set. Nothing here checks that start comes before
     * end.
     */
    private long startTime;
    private long endTime;
    /**
     * listOrder is a plain int and stays 0 until set.
     */
    private int listOrder;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getListOrder() {
        return listOrder;
    }

    public void setListOrder(int listOrder) {
        this.listOrder = listOrder;
    }
}
