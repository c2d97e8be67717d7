/*
 * Holds the string names the HTTP layer sends to the server: dotted "Group.action" names for each
 * service call, and the form or query keys that carry values. All are compile-time String
 * constants, so Java copies them into every class that uses them, and a changed value takes effect
 * there only after that class is recompiled.
 */
package com.dortetix.zww.tv.mitv.pjh.http;

public class HttpParams
{
    /**
     * Each dotted name pairs by name with an int in ReqType, and the int is not derived from the
     * string, so adding a call means adding both.
     */
    public static final String Create_Player = "Main.createPlayer";
    public static final String Login = "Main.login";
    public static final String Room_List = "Room.list";

    public static final String Player_Balance = "Player.balance";
    public static final String Player_ToyList = "Player.toyList";
    public static final String Player_PlayRecords = "Player.playRecords";
    public static final String Main_Logout = "Main.logout";
    public static final String Player_Info = "Player.info";
    public static final String Main_PayInfo = "Main.payInfo";
    public static final String Player_CreateOrder = "Player.createOrder";
    /**
     * Unlike the dotted names, this value is a page name that ends in '?', so a query string can
     * be appended to it directly.
     */
    public static final String dortetix_sdk_pay_start = "dortetix_sdk_pay_start.jsp?";
    public static final String Player_CancelOrder = "Player.cancelOrder";
    public static final String Player_PayOrder = "Player.payOrder";
    public static final String Main_ServiceInfo = "Main.serviceInfo";
    public static final String Customer_GetQuestion = "Customer.getQuestion";
    public static final String Customer_Record = "Customer.record";
    public static final String Customer_Chat = "Customer.chat";
    public static final String Main_ConfigInfo = "Main.configInfo";
    public static final String Player_BuyTimes = "Player.buyTimes";
    public static final String Customer_GetMessageCount = "Customer.getMessageCount";

    /**
     * The login-type call goes out under the wire name "Main.login2", not a name that matches its
     * constant.
     */
    public static final String Get_Login_Type = "Main.login2";
    public static final String Main_Sign = "Main.sign";
    public static final String Main_GetInfo = "Main.getInfo";
    public static final String Main_GetRegions = "Main.getRegions";
    public static final String Player_AddAddress = "Player.addAddress";
    public static final String Player_GetOrders = "Player.getOrders";
    public static final String Player_GetAddress = "Player.getAddress";
    public static final String Player_DelAddress = "Player.delAddress";
    public static final String Player_ModifyAddress = "Player.modifyAddress";

    public static final String Main_Billboard = "Main.billboard";

    /**
     * The field name and the wire key differ here: the key actually sent is "gametoken".
     */
    public static final String token = "gametoken";
    public static final String version = "version";
    public static final String logincode = "logincode";
    public static final String account = "account";
    public static final String mobile = "mobile";
    /**
     * HttpThread's builder entry points add session and platId to each form themselves.
     * FormBody.Builder.add appends rather than replaces, so a caller that also adds them sends
     * each field twice.
     */
    public static final String session = "session";
    public static final String accountId = "accountId";
    public static final String adSource = "adSource";

    public static final String id = "id";
    public static final String serverId = "serverId";
    public static final String message = "message";
    public static final String pwd = "pwd";
    public static final String platId = "platId"; // 平台id
    public static final String orderId = "orderId"; // 订单号
    public static final String payType = "payType"; // 支付方式
    public static final String action = "action"; // 操作类型
    public static final String adPos = "adPos";
    public static final String visitor = "vistor";
    public static final String name = "name";
    public static final String sex = "sex";
    /**
     * province, city, district, zipcode and address use the same strings as the JsonParams keys of
     * the same names, but the two classes are defined separately, so editing one does not change
     * the other.
     */
    public static final String province = "province";
    public static final String city = "city";
    public static final String district = "district"; // 区县
    public static final String zipcode = "zipcode"; // 邮政编码
    public static final String address = "address"; // 详细地址
    public static final String addressId = "addressId"; // 地址id
    public static final String ids = "ids";
    public static final String itemId = "itemId";

    public static final String os = "os";
    public static final String device = "device";
    public static final String pic = "pic";
}
