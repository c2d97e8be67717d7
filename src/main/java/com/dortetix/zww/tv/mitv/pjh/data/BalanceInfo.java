package com.dortetix.zww.tv.mitv.pjh.data;

import com.dortetix.zww.tv.mitv.util.Func;

public class BalanceInfo {

    private String id;
    private String key;
    private String playerId;
    private String type;
    private String coinType;
    private String amount;
    /**
     * Epoch milliseconds as received; {@link #getCreateTime()} turns it into display text.
     */
    private long createTime;
    /**
     * The type of the matching balance config entry (BalanceConfigInfo.getType()); "1" marks an
     * expense. Stays null when no config entry matched.
     */
    private String expense;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCoinType() {
        return coinType;
    }

    public void setCoinType(String coinType) {
        this.coinType = coinType;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Display text of createTime, e.g. "2018-03-05 14:07:09".
     */
    public String getCreateTime() {
        return Func.formatTime(createTime);
    }

    public void setExpense(String expense) {
        this.expense = expense;
    }

    public boolean getIsExpense() {
        return "1".equals(expense);
    }
}
