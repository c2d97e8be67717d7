/*
 * Integer codes for the HTTP layer. HTTP_RESPONSE_SUCCESS and HTTP_RESPONSE_ERROR go into
 * Message.what, and the request-type codes go into HttpThread's mType and Message.arg1. Every
 * value in the class is distinct, so any code can serve as a switch label without clashing with
 * another.
 */
package com.dortetix.zww.tv.mitv.pjh.http;

public class ReqType
{
    public static final int HTTP_RESPONSE_ERROR = 1;// 请求失败
    public static final int HTTP_RESPONSE_SUCCESS = 0;// 获取成功
    public static final int HTTP_RESPONSE_SKIP = -1;// 跳过
    public static final int WECHAT_ORDER = 2;// 获取微信流水号

    public static final int req_type_get_ws = 7;
    public static final int req_type_live_url = 8;

    /**
     * Service-call codes pair by name with the HttpParams method names. The numbers are assigned
     * freely and do not follow declaration order: Create_Player is 4, while Get_Login_Type is 3.
     */
    public static final int Create_Player = 4;
    public static final int Get_Login_Type = 3;
    public static final int Login = 5;
    public static final int Room_List = 6;

    public static final int Player_Balance = 11;
    public static final int Player_ToyList = 9;
    public static final int Player_PlayRecords = 10;
    public static final int Main_Logout = 14;
    public static final int Player_Info = 13;
    public static final int Main_PayInfo = 12;
    public static final int Player_CreateOrder = 21;
    /**
     * HttpThread treats any response to this type as success without parsing its body.
     */
    public static final int dortetix_sdk_pay_start = 15;
    public static final int Player_PayOrder = 24;
    public static final int Player_CancelOrder = 25;
    public static final int Main_ServiceInfo = 26;
    public static final int Customer_GetQuestion = 27;
    public static final int Customer_Record = 28;
    public static final int Customer_Chat = 29;
    public static final int Main_ConfigInfo = 30;
    public static final int Player_BuyTimes = 31;
    public static final int Customer_GetMessageCount = 32;

    public static final int Main_GetInfo = 33;
    public static final int Main_Sign = 34;
    public static final int Main_GetRegions = 17;
    public static final int Player_AddAddress = 18;
    public static final int Player_GetOrders = 19;
    public static final int Player_GetAddress = 20;
    public static final int Player_DelAddress = 22;
    public static final int Player_ModifyAddress = 23;

    public static final int Main_Billboard = 16;

}
