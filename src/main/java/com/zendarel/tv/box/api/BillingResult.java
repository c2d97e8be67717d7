/*
 * Integer codes for a billing result: none, success, failure or cancellation.
 */
package com.zendarel.tv.box.api;

public class BillingResult {

    // 无结果
    public final static int NONE = 0x0000;
    // 支付成功
    public final static int SUCCESS = 0x0001;
    // 支付失败
    public final static int FAILED = 0x0002;
    // 取消支付
    public final static int CANCELLED = 0x0003;

}
