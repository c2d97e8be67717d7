/*
 * A holder for one region or address entry. cityName is the text MySpinnerAdapter shows in a
 * picker row. The other fields hold a full address: user name, phone, postcode, street address,
 * and the province, city and district, each with a name and an id. errCode carries an error code.
 */
package com.dortetix.zww.tv.mitv.pjh.data;

public class RegionInfo {

    private String errCode;
    private String id;
    private String key;
    /**
     * cityName is the only field MySpinnerAdapter reads to build a row's text.
     */
    private String cityName;
    private String parentId;
    /**
     * price is kept as a string, not a number.
     */
    private String price;
    private String address;
    private String country;
    /**
     * country, isDefault and playerId have setters only, so they cannot be read back through this
     * class.
     */
    private String isDefault;
    private String phone;
    private String userName;
    private String playerId;
    private String postCode;
    /**
     * province, city and district each pair a name field with a separate id field. The setters do
     * not keep a pair consistent, so both halves must be set together.
     */
    private String province;
    private String provinceId;
    private String city;
    private String cityId;
    private String district;
    private String districtId;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(String provinceId) {
        this.provinceId = provinceId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getDistrictId() {
        return districtId;
    }

    public void setDistrictId(String districtId) {
        this.districtId = districtId;
    }
}
