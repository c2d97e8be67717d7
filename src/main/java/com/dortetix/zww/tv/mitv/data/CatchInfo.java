/*
 * A plain holder for one catch record, filled through setters. createTime has a setter but no
 * getter, so this class gives no way to read it back, unlike name, headUrl and toyName.
 */
package com.dortetix.zww.tv.mitv.data;

public class CatchInfo {

    private String createTime;
    private String name;
    private String headUrl;
    private String toyName;

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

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

    public String getToyName() {
        return toyName;
    }

    public void setToyName(String toyName) {
        this.toyName = toyName;
    }
}
