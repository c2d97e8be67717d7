/*
 * Holds one user's account, profile, session, gold and check-in counters as a plain mutable
 * record. Callers fill it through setters and read selected fields back through getters. The
 * object has no constructor logic, no behaviour and no synchronisation, so code that shares one
 * instance between threads must order the writes and reads itself.
 */
package com.dortetix.zww.tv.mitv.pjh.data;

public class UserInfo {

    /**
     * String fields stay null until they are set, so a getter called before its setter returns
     * null; callers that compare or parse these values must allow for that.
     */
    private String code;
    private String session;
    private String id;
    private String key;
    private String account;
    private String name;
    private String phone;
    private String address;
    private String platPlayerAccount;
    private String platPlayerId;
    private String pic;
    private String sex;
    private String status;
    private String shareCode;
    /**
     * The int counters start at 0 and accept any int, negatives included; nothing here keeps gold,
     * goldGiving and totalGold consistent with one another.
     */
    private int gold;
    private int goldGiving;
    private int totalGold;
    private int checkInDay;
    /**
     * The long fields also start at 0; the class neither converts nor checks them, so their unit
     * is whatever the setter's caller supplies.
     */
    private long playTimes;
    private long banTime;
    private long lastLoginTime;
    private long lastOfflineTime;
    private long succTimes;
    private long totalOnlineTime;
    private long lastCheckInTime;

    public String getCode() {
        return code;
    }

    /**
     * Each setter replaces its field outright, with no copying or validation, and the same holds
     * for every setter below.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPlatPlayerAccount(String platPlayerAccount) {
        this.platPlayerAccount = platPlayerAccount;
    }

    public void setPlatPlayerId(String platPlayerId) {
        this.platPlayerId = platPlayerId;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }

    /**
     * Returns the value exactly as last set; no derived figure such as gold plus goldGiving is
     * computed here.
     */
    public int getGold() {
        return gold;
    }

    public void setGold(int gold) {
        this.gold = gold;
    }

    public int getGoldGiving() {
        return goldGiving;
    }

    public void setGoldGiving(int goldGiving) {
        this.goldGiving = goldGiving;
    }

    public void setTotalGold(int totalGold) {
        this.totalGold = totalGold;
    }

    public int getCheckInDay() {
        return checkInDay;
    }

    public void setCheckInDay(int checkInDay) {
        this.checkInDay = checkInDay;
    }

    public void setPlayTimes(long playTimes) {
        this.playTimes = playTimes;
    }

    public void setBanTime(long banTime) {
        this.banTime = banTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setLastOfflineTime(long lastOfflineTime) {
        this.lastOfflineTime = lastOfflineTime;
    }

    public void setSuccTimes(long succTimes) {
        this.succTimes = succTimes;
    }

    public void setTotalOnlineTime(long totalOnlineTime) {
        this.totalOnlineTime = totalOnlineTime;
    }

    public long getLastCheckInTime() {
        return lastCheckInTime;
    }

    public void setLastCheckInTime(long lastCheckInTime) {
        this.lastCheckInTime = lastCheckInTime;
    }
}
