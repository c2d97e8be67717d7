/*
 * A plain holder for one order: error code, address parts, bill number, payment and receive times,
 * price, status, a message, postcode, creation time and the toys in the order. Most fields are
 * set-only. Getters exist only for errCode, id, price, status, gmMsg and createTime.
 */
package com.dortetix.zww.tv.mitv.pjh.data;

import java.util.ArrayList;
import java.util.List;

public class OrderInfo {

    /**
     * The error code carried with the order data, left null when never set.
     */
    private String errCode;
    private String address;
    private String billno;
    private String city;
    private String country;
    private String district;
    private String id;
    private String key;
    private String name;
    private String mobile;
    private String payTime;
    private String playerId;
    private String price;
    private String province;
    private String receiveTime;
    private String status;
    private String gmMsg;
    private String postCode;
    /**
     * The raw long value as set. Unlike ToyInfo and RecordsInfo, this class returns it
     * unformatted.
     */
    private long createTime;
    /**
     * A public, non-final list created empty with the order. Callers can add toys to it directly
     * and get an empty list rather than null unless they assign a new one.
     */
    public List<ToyInfo> ToyList = new ArrayList<>();

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDistrict(String district) {
        this.district = district;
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

    public void setName(String name) {
        this.name = name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPayTime(String payTime) {
        this.payTime = payTime;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setReceiveTime(String receiveTime) {
        this.receiveTime = receiveTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGmMsg() {
        return gmMsg;
    }

    public void setGmMsg(String gmMsg) {
        this.gmMsg = gmMsg;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
