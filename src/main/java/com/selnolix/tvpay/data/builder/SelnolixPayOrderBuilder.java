/*
 * Collects the fields of a payment order and checks each value's presence and length as it is set,
 * storing it on the request held by RequestBuilder. Every setter returns the builder, so calls can
 * be chained. Required fields throw IllegalArgumentException when empty or too long. Optional ones
 * (androidId, wifi_mac, appUserId, cpPrivateInfo, notifyUrl) are skipped when null or empty.
 * validate() then hands the required fields back to the request's own checks before the order is
 * used.
 */
package com.selnolix.tvpay.data.builder;

import android.text.TextUtils;

public class SelnolixPayOrderBuilder extends RequestBuilder {


    /**
     * Calls the request's check for each required field in a fixed order and ignores their return
     * values, so the result is true whenever every call returns; any rejection has to come out of
     * the checks themselves. The optional fields are not checked here.
     */
    @Override
    public boolean validate() {
        request.validateCpId();
        request.validateAppId();
        request.validateGoodsId();
        request.validateGoodsName();
        request.validatePrice();
        request.validatePayAmount();
        request.validateUseSelnolixUserSys();
        request.validateDistributionChannels();
        request.validateCpOrderId();
        request.validateSign();
        return true;
    }

    /**
     * Optional: null or empty leaves the request unchanged, and a value of up to 32 characters is
     * stored.
     */
    public SelnolixPayOrderBuilder setAndroidId(String androidId) throws Exception {
        if (!TextUtils.isEmpty(androidId)) {
            if (androidId.length() > 32) {
                throw new IllegalArgumentException("androidId.length() can not be greater than 32!");
            }
            request.setAndroidId(androidId);
        }
        return this;
    }

    /**
     * Optional like androidId, but the limit applied is 20 characters; a 17-character
     * colon-separated address such as 00:11:22:33:44:55 passes.
     */
    public SelnolixPayOrderBuilder setWifi_mac(String wifi_mac) throws Exception {
        if (!TextUtils.isEmpty(wifi_mac)) {
            if (wifi_mac.length() > 20) {
                throw new IllegalArgumentException("wifi_mac.length() can not be greater than 32!");
            }
            request.setWifi_mac(wifi_mac);
        }
        return this;
    }


    /**
     * Required: null or empty throws, as does anything over 20 characters. setAppId and setGoodsId
     * below apply the same rule with the same limit.
     */
    public SelnolixPayOrderBuilder setCpId(String cpId) throws Exception {
        if (TextUtils.isEmpty(cpId)) {
            throw new IllegalArgumentException("cpId can not be null!");
        }
        if (cpId.length() > 20) {
            throw new IllegalArgumentException("cpId.length() can not be greater than 20!");
        }
        request.setCpId(cpId);
        return this;
    }

    public SelnolixPayOrderBuilder setAppId(String appId) throws Exception {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId can not be null!");
        }

        if (appId.length() > 20) {
            throw new IllegalArgumentException("appId.length() can not be greater than 20!");
        }
        request.setAppId(appId);
        return this;
    }

    public SelnolixPayOrderBuilder setGoodsId(String goodsId) throws Exception {
        if (TextUtils.isEmpty(goodsId)) {
            throw new IllegalArgumentException("goodsId can not be null!");
        }
        if (goodsId.length() > 20) {
            throw new IllegalArgumentException("goodsId.length() can not be greater than 20!");
        }
        request.setGoodsId(goodsId);
        return this;
    }

    /**
     * Required, up to 32 characters.
     */
    public SelnolixPayOrderBuilder setGoodsName(String goodsName) throws Exception {
        if (TextUtils.isEmpty(goodsName)) {
            throw new IllegalArgumentException("goodsName can not be null!");
        }
        if (goodsName.length() > 32) {
            throw new IllegalArgumentException("goodsName.length() can not be greater than 32!");
        }
        request.setGoodsName(goodsName);
        return this;
    }

    /**
     * Required, up to 64 characters.
     */
    public SelnolixPayOrderBuilder setCpOrderId(String cpOrderId) throws Exception {
        if (TextUtils.isEmpty(cpOrderId)) {
            throw new IllegalArgumentException("cpOrderId can not be null!");
        }

        if (cpOrderId.length() > 64) {
            throw new IllegalArgumentException("cpOrderId.length() can not be greater than 64!");
        }
        request.setCpOrderId(cpOrderId);
        return this;
    }

    /**
     * Price must parse as a float in the range [0, 1000000).
     */
    public SelnolixPayOrderBuilder setPrice(String price) throws Exception {
        if (TextUtils.isEmpty(price)) {
            throw new IllegalArgumentException("price can not be null!");
        }

        float f = 0.0f;
        // Any parse failure, for example "abc", is rethrown as IllegalArgumentException, so
        // callers see one exception type for every bad price.
        try {
            f = Float.valueOf(price);
        } catch (Exception e) {
            throw new IllegalArgumentException("price must be float(6.2)");
        }

        // The range is 0 inclusive to 1000000 exclusive: "0" and "250.5" pass, while "-1" and
        // "1000000" throw.
        if (f < 0 || f >= 1000000) {
            throw new IllegalArgumentException("price can not be More than 999999.99 or less than 0!");
        }

        // The caller's original string is stored, not the parsed float, so "12.50" is kept exactly
        // as written.
        request.setPrice(price);
        return this;
    }

    public SelnolixPayOrderBuilder setPayAmount(int payAmount) throws Exception {
        // Zero is rejected along with negatives, so the smallest accepted amount is 1.
        if (payAmount <= 0) {
            throw new IllegalArgumentException("payAmount can not be Less than 0!");
        }

        request.setPayAmount(payAmount);
        return this;
    }

    public int getPayAmount() {
        return request.getPayAmount();
    }

    public SelnolixPayOrderBuilder setAppUserId(String appUserId) throws Exception {
        if (!TextUtils.isEmpty(appUserId)) {
            if (appUserId.length() > 32) {
                throw new IllegalArgumentException("appUserId.length() can not be greater than 32!");
            }
            request.setAppUserId(appUserId);
        }
        return this;
    }

    public SelnolixPayOrderBuilder setDistributionChannels(String distributionChannels) throws Exception {
        if (TextUtils.isEmpty(distributionChannels)) {
            throw new IllegalArgumentException("distributionChannels can not be null!");
        }
        // Required, and at most 3 characters, so "001" passes and "0001" throws.
        if (distributionChannels.length() > 3) {
            throw new IllegalArgumentException("distributionChannels.length() can not be greater than 3!");
        }
        request.setDistributionChannels(distributionChannels);
        return this;
    }

    /**
     * Optional, up to 64 characters. setNotifyUrl below follows the same pattern with a limit of
     * 128.
     */
    public SelnolixPayOrderBuilder setCpPrivateInfo(String cpPrivateInfo) throws Exception {
        if (!TextUtils.isEmpty(cpPrivateInfo)) {
            if (cpPrivateInfo.length() > 64) {
                throw new IllegalArgumentException("CpPrivateInfo.length() can not be greater than 64!");
            }
            request.setCpPrivateInfo(cpPrivateInfo);
        }
        return this;
    }

    public SelnolixPayOrderBuilder setNotifyUrl(String notifyUrl) throws Exception {
        if (!TextUtils.isEmpty(notifyUrl)) {
            if (notifyUrl.length() > 128) {
                throw new IllegalArgumentException("notifyUrl.length() can not be greater than 128!");
            }
            request.setNotifyUrl(notifyUrl);
        }
        return this;
    }


    /**
     * Required, up to 100 characters.
     */
    public SelnolixPayOrderBuilder setSign(String sign) throws Exception {
        if (TextUtils.isEmpty(sign)) {
            throw new IllegalArgumentException("sign can not be null!");
        }
        if (sign.length() > 100) {
            throw new IllegalArgumentException("sign.length() can not be greater than 100!");
        }
        request.setSign(sign);
        return this;
    }

    /**
     * "1": use Selnolix user system info
     * "0": do not use Selnolix user system info
     */
    public SelnolixPayOrderBuilder setUseSelnolixUserSys(String isUseSelnolixUserSys) {
        if (isUseSelnolixUserSys.isEmpty()) {
            throw new IllegalArgumentException("isUseSelnolixUserSys can not be null!");
        }

        // Only the exact strings "1" and "0" are stored. Values such as "true", "01" or " 1"
        // throw.
        if ("1".equals(isUseSelnolixUserSys) || "0".equals(isUseSelnolixUserSys)) {
            request.setUseSelnolixUserSys(isUseSelnolixUserSys);
        } else {
            throw new IllegalArgumentException("isUseSelnolixUserSys must  be '1' or '0'!");
        }
        return this;
    }


}
