/*
 * Holds configuration values as a plain mutable bean with no behaviour of its own. Each private
 * field is read and written only through its getter and setter, which store and return the value
 * unchanged, with no validation or derived values. Unset fields keep Java defaults: null for
 * strings and 0 for numbers. The one exception is the share picture list, which is a public field
 * that starts empty.
 */
package com.dortetix.zww.tv.mitv.pjh.data;

import java.util.ArrayList;

public class ConfigService {

    private String customerUrl;
    private String forceUpdate;
    /**
     * Kept as a String rather than a boolean, like forceUpdate, so callers must compare the text
     * themselves; until set it is null, not false.
     */
    private String h5Enable;
    private String picVersion;
    private String version;
    private int catchShareReward;
    private int shareGold;
    private int shareCount;
    /**
     * The three time values are plain longs with no unit fixed by this class; each stays 0 until
     * its setter runs.
     */
    private long toyExchangeLimitTime;
    private long orderCancelLimitTime;
    private long serviceTime;
    /**
     * Public and without accessors, unlike every other field, so callers read and mutate this list
     * directly; it is created empty here and is null only if someone assigns null to it.
     */
    public ArrayList<String> sharePicList = new ArrayList<>();

    /**
     * Both order values are plain ints that default to 0; the setters accept any value, including
     * negative ones.
     */
    private int minToyForOrderFree;
    private int orderLimitNum;  //订单限制的个数

    public int getMinToyForOrderFree() {
        return minToyForOrderFree;
    }

    public void setMinToyForOrderFree(int minToyForOrderFree) {
        this.minToyForOrderFree = minToyForOrderFree;

    }

    public int getOrderLimitNum() {
        return orderLimitNum;
    }

    public void setOrderLimitNum(int orderLimitNum) {
        this.orderLimitNum = orderLimitNum;
    }

    public String getCustomerUrl() {
        return customerUrl;
    }

    public void setCustomerUrl(String customerUrl) {
        this.customerUrl = customerUrl;
    }

    public String getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(String forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getH5Enable() {
        return h5Enable;
    }

    public void setH5Enable(String h5Enable) {
        this.h5Enable = h5Enable;
    }

    public String getPicVersion() {
        return picVersion;
    }

    public void setPicVersion(String picVersion) {
        this.picVersion = picVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getShareGold() {
        return shareGold;
    }

    public void setShareGold(int shareGold) {
        this.shareGold = shareGold;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public long getToyExchangeLimitTime() {
        return toyExchangeLimitTime;
    }

    public void setToyExchangeLimitTime(long toyExchangeLimitTime) {
        this.toyExchangeLimitTime = toyExchangeLimitTime;
    }

    public long getOrderCancelLimitTime() {
        return orderCancelLimitTime;
    }

    public void setOrderCancelLimitTime(long orderCancelLimitTime) {
        this.orderCancelLimitTime = orderCancelLimitTime;
    }

    public long getServiceTime() {
        return serviceTime;
    }

    public void setServiceTime(long serviceTime) {
        this.serviceTime = serviceTime;
    }

    public int getCatchShareReward() {
        return catchShareReward;
    }

    public void setCatchShareReward(int catchShareReward) {
        this.catchShareReward = catchShareReward;
    }
}
