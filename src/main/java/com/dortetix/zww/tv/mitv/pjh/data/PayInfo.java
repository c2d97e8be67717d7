/*
 * A plain holder for one payment option: id, memo, platId, gold, bonus gold, limitTimes, list
 * order and a currency amount. key, name, rate and url are set-only.
 */
package com.dortetix.zww.tv.mitv.pjh.data;

public class PayInfo {

    private String id;
    private String key;
    private String memo;
    private String name;
    private String platId;
    /**
     * rate is kept as a string, unlike the numeric gold and currency fields, and it has no getter.
     */
    private String rate;
    private String url;
    /**
     * The int fields gold, listOrder, limitTimes and bonusGold are each 0 until set.
     */
    private int gold;
    private int listOrder;
    private int limitTimes;
    private int bonusGold;
    /**
     * currency is a double, so an amount such as 0.1 is stored in binary floating point and may
     * not be exact.
     */
    private double currency;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlatId() {
        return platId;
    }

    public void setPlatId(String platId) {
        this.platId = platId;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getGold() {
        return gold;
    }

    public void setGold(int gold) {
        this.gold = gold;
    }

    public int getListOrder() {
        return listOrder;
    }

    public void setListOrder(int listOrder) {
        this.listOrder = listOrder;
    }

    public int getLimitTimes() {
        return limitTimes;
    }

    public void setLimitTimes(int limitTimes) {
        this.limitTimes = limitTimes;
    }

    public int getBonusGold() {
        return bonusGold;
    }

    public void setBonusGold(int bonusGold) {
        this.bonusGold = bonusGold;
    }

    public double getCurrency() {
        return currency;
    }

    public void setCurrency(double currency) {
        this.currency = currency;
    }
}
