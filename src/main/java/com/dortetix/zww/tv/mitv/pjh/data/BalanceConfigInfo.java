/*
 * A plain holder for one balance config entry: id, key, type and description, filled through
 * setters. Only key has no getter, so it can be stored here but not read back through this class.
 */
package com.dortetix.zww.tv.mitv.pjh.data;

public class BalanceConfigInfo {

    private String id;
    private String key;
    private String type;
    private String balanceDesc;

    public String getId() {
        return id;
    }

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

    public String getBalanceDesc() {
        return balanceDesc;
    }

    public void setBalanceDesc(String balanceDesc) {
        this.balanceDesc = balanceDesc;
    }
}
