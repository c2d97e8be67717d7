/*
 * Runs one request to the game server per thread and reports the outcome to an Android Handler.
 * Static entry points attach platId and, for most request types, the shared static Session, then
 * start a thread whose run() builds an OkHttp request and enqueues it. OkHttp calls back on its
 * own thread, and each callback posts a Message: what is HTTP_RESPONSE_SUCCESS or
 * HTTP_RESPONSE_ERROR, and arg1 is the request type, so one Handler can route replies for many
 * calls.
 */
package com.dortetix.zww.tv.mitv.pjh.http;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.util.log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpThread extends Thread
{
    private Handler mHandler;
    private String mParams, mUrl;
    private int mType;
    private boolean mIsPost, isWeChatReq;
    private FormBody.Builder mBuilder = new FormBody.Builder();
    /**
     * Shared by all requests and read when each one is queued. While it is null, the builder entry
     * points drop every request except the exempt types, and the Handler then receives no message
     * at all.
     */
    public static String Session = null;

    /**
     * run() appends param straight after the base URL, so param must already be an encoded query
     * string; isPay only swaps the base URL.
     */
    private HttpThread(Handler handler, int iType, String param, boolean isPay)
    {
        mHandler = handler;
        mParams = param;
        mType = iType;
        mIsPost = false;

        mUrl = "https://api.example/service.do?";
        if (isPay)
        {
            mUrl = "https://203.0.113.10/";
        }
    }

    /**
     * okhttp post 请求
     */
    private HttpThread(Handler handler, int iType, FormBody.Builder builder)
    {
        mHandler = handler;
        mBuilder = builder;
        mType = iType;
        mIsPost = true;

        mUrl = "https://api.example/service.do?";
    }

    /**
     * okhttp post 请求
     */
    private HttpThread(Handler handler, String param)
    {
        mHandler = handler;
        mType = ReqType.WECHAT_ORDER;
        mIsPost = true;
        isWeChatReq = true;
        mParams = param;

        mUrl = "https://api.example/service.do?";
    }

    public static void startHttpReqPost(Handler handler, int iType, FormBody.Builder builder)
    {
        // Only these three types go out without a session; any other type returns silently while
        // Session is null.
        if (ReqType.Create_Player != iType && ReqType.Get_Login_Type != iType && ReqType.Login != iType)
        {
            if (Session == null)
            {
                return;
            }
            builder.add(HttpParams.session, Session);
        }
        builder.add(HttpParams.platId, "3");
        new HttpThread(handler, iType, builder).start();
    }

    /**
     * URL-encodes a value for a query string such as startPayPostReq's param (a space as %20).
     */
    public static String encode(String value)
    {
        try
        {
            // URLEncoder turns a space into '+', which is then rewritten: "a b+c" becomes
            // "a+b%2Bc" and then "a%20b%2Bc". A literal '+' has already become "%2B", so only
            // spaces change.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            return value;
        }
    }

    public static void startPayPostReq(Handler handler, int iType, String param, boolean isPay)
    {
        // The parts are joined as plain text, so param must already be encoded, for example with
        // encode. Session is not checked here, so the request starts even when no session is set.
        String platId = param + "&" + HttpParams.platId + "=3";
        String params = platId + "&" + HttpParams.session + "=" + Session;
        new HttpThread(handler, iType, params, isPay).start();
    }

    public static void startManagePostReq(Handler handler, int iType, FormBody.Builder builder)
    {
        // Works like startHttpReqPost, except that Main_GetRegions is also sent without a session.
        if (ReqType.Create_Player != iType && ReqType.Main_GetRegions != iType && ReqType.Get_Login_Type != iType && ReqType.Login != iType)
        {
            if (Session == null)
            {
                return;
            }
            builder.add(HttpParams.session, Session);
        }
        builder.add(HttpParams.platId, "3");
        new HttpThread(handler, iType, builder).start();
    }

    @Override
    public void run()
    {
        Request request;
        // A new OkHttpClient is made for each request. enqueue returns at once, so this thread
        // ends after queuing, and the callbacks below run on an OkHttp thread.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        if (mIsPost)
        {// post请求
            if (isWeChatReq)
            {// 此为获取微信流水号请求
                RequestBody body = RequestBody.create(MediaType.parse("text/html; charset=utf-8"), mParams);
                request = new Request.Builder().url(mUrl).post(body).build();
            }
            else
            {
                request = new Request.Builder().url(mUrl).post(mBuilder.build()).build();
            }

            String s = "";
            // Builds a log copy of the form as name=value& pairs with the session value masked.
            // The entry points always add platId, so the string is never empty, and substring
            // drops its last '&'.
            for (int i = 0; i < mBuilder.build().size(); i++)
            {
                s += mBuilder.build().name(i) + "=";
                // session不写入日志
                s += (HttpParams.session.equals(mBuilder.build().name(i)) ? "***" : mBuilder.build().value(i)) + "&";
            }
            log.d("pjhhttp", "------ url body post = " + mUrl + s.substring(0, s.length() - 1));

        }
        else
        {// get请求
            request = new Request.Builder().url(mUrl + mParams).get().build();
            // Masks the session by replacing its text inside the query. Replacement is skipped
            // when Session is null or empty: String.replace throws on a null target, and an empty
            // target would insert "***" between every character.
            log.d("pjhhttp", "------ url body get = " + mUrl + (TextUtils.isEmpty(Session) ? mParams : mParams.replace(Session, "***")));
        }

        mOkHttpClient.newCall(request).enqueue(new Callback()
        {

            @Override
            public void onFailure(Call call, IOException e)
            {
                Message msg = new Message();
                msg.what = ReqType.HTTP_RESPONSE_ERROR;
                msg.arg1 = mType;
                log.d("http", " url err body response = " + e.fillInStackTrace().toString());
                msg.obj = "网络状态不稳定！";
                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The HTTP status code is not examined; success depends only on the code parsed
                // from the body.
                String body = response.body().string().trim();
                log.d("http", " url body response = " + body);
                ReqData reqData;
                if (mType == ReqType.dortetix_sdk_pay_start)
                {// 支付启动接口的返回直接视为成功
                    reqData = new ReqData();
                    reqData.setCode("0");
                }
                else
                {// 其他接口先解析返回头
                    reqData = JsonParse.getHeadErr(body);
                }
                Message msg = new Message();
                msg.arg1 = mType;
                // TextUtils.equals treats a null code as unequal to "0", so a missing code is
                // reported as an error. On success, obj is the whole trimmed body for the Handler
                // to parse.
                if (TextUtils.equals(reqData.getCode(), "0"))
                {
                    msg.what = ReqType.HTTP_RESPONSE_SUCCESS;
                    msg.obj = body;
                }
                else
                {
                    msg.what = ReqType.HTTP_RESPONSE_ERROR;
                    msg.obj = "head Err_" + reqData.getMsg();
                }
                mHandler.sendMessage(msg);
            }
        });
    }
}
