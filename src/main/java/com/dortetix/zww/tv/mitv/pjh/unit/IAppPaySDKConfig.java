/*
 * Holds fixed configuration for a payment SDK: the app id, a store key, the platform public key,
 * the product name and the id of the first ware, all as compile-time constants.
 */
package com.dortetix.zww.tv.mitv.pjh.unit;

public class IAppPaySDKConfig {

    /**
     * AppId
     */
    public final static String APP_ID = "YOUR_APP_ID";
    /**
     * 带凭证商店Key
     */
    public final static String APPV_KEY = "YOUR_APPV_KEY";
    /**
     * 平台公钥
     */
    public final static String PLATP_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCMcmWD1MoBczkDFgsPmm6SLOhIOXTvd8OL4PWrMslRKSYnvgVEbJJndQqVyYL+ytmQR19g+jV9cwTMvAsYAKuPx/BSD070JP/z56Z4mu6rdA+f20WileWb+HqgX2I+uJE2rzEBzBV2NqD8qHrT75aX8IazXhYfzP4C6/dYomt/hQIDAQAB";
    /**
     * 商品名称
     */
    public final static String APP_NAME = "疯狂抓娃娃";

    /**
     * 商品1ID
     */
    public final static int WARES_ID_1 = 1;

}
