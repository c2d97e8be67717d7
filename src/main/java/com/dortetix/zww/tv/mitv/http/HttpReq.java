/*
 * Sends one API request per call on a new thread and reports the outcome to an Android Handler.
 * The static httpReqPost and httpReqGet add the session to the caller's parameter map and start
 * the thread. run() builds both a query string and a form body from the map, then enqueues an
 * OkHttp call. The callback posts a Message: what is success or error, arg1 is the request type,
 * and obj is the body or an error text. Requests without a session are dropped with no message,
 * except a GET of ReqType.Create_Player.
 */
package com.dortetix.zww.tv.mitv.http;

import android.os.Handler;
import android.os.Message;

import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.pjh.http.ReqType;
import com.dortetix.zww.tv.mitv.util.log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpReq extends Thread {
    public static final int REQ_TYPE_CHECK_IN_REWARD = 111;
    public static final int REQ_TYPE_SEND_CHECK_IN = 110;
    public static final int REQ_TYPE_GET_CHAT_INFO = 109;
    public static final int REQ_TYPE_SEND_CHAT_MESSAGE = 108;
    public static final int REQ_TYPE_GET_CATCH_BROADCAST = 107;
    public static final int REQ_TYPE_GET_ROOM_INFO = 106;
    public static final int REQ_TYPE_GET_RECORD_LIST = 105;
    public static final int REQ_TYPE_GET_SAME_LIST = 104;
    public static final int REQ_TYPE_USER_OPERATION = 103;
    public static final int REQ_TYPE_GET_LIVE_URL = 102;
    public static final int REQ_TYPE_GET_WS = 101;
    public static final int HTTP_RESPONSE_SUCCESS = 0;
    public static final int HTTP_RESPONSE_ERROR = 1;
    private Handler mHandler;
    private Map<String, String> mParams;
    private int mType;
    private boolean mIsPost;
    private static final String TAG = "HTTP_MY";
    private String strTimerRequest = "106,";

    private HttpReq(Handler handler, int iType, Map<String, String> params) {
        mHandler = handler;
        mType = iType;
        mParams = params;
    }
    /**
     * Builds a log label from the code plus a name, e.g. 105 gives "105GET_RECORD_LIST " with a
     * trailing space; a code without a case, such as 110, gives just "110".
     */
    private String getType(int iType) {
        String strType = "";
        strType += iType;
        switch (iType) {
            case REQ_TYPE_GET_WS:
                strType += "GET_WS";
                break;
            case REQ_TYPE_GET_LIVE_URL:
                strType += "GET_LIVE_URL";
                break;
            case REQ_TYPE_USER_OPERATION:
                strType += "USER_OPERATION";
                break;
            case REQ_TYPE_GET_SAME_LIST:
                strType += "GET_SAME_LIST";
                break;
            case REQ_TYPE_GET_RECORD_LIST:
                strType += "GET_RECORD_LIST ";
                break;
            case REQ_TYPE_GET_ROOM_INFO:
                strType += "GET_ROOM_INFO";
                break;
        }
        return strType;
    }

    /**
     * Without a session, no thread is started and the handler is never called; the session is
     * written into the caller's own map.
     */
    public static void httpReqPost(Handler handler, int iType, Map<String, String> params) {
        if (HttpThread.Session != null) {
            params.put("session",HttpThread.Session);
            HttpReq httpReq = new HttpReq(handler, iType, params);
            httpReq.mIsPost = true;
            httpReq.start();
        }
    }

    public static void httpReqGet(Handler handler, int iType, Map<String, String> params) {
        if (HttpThread.Session != null || iType == ReqType.Create_Player) {
            // Create_Player is sent without a session parameter even when one exists.
            if (iType != ReqType.Create_Player) {
                params.put("session", HttpThread.Session);
            }
            HttpReq httpReq = new HttpReq(handler, iType, params);
            httpReq.mIsPost = false;
            httpReq.start();
        }
    }

    @Override
    public void run() {
        String strReq = "https://server.example/api.do?";
        // A new client is built per request, with 60-second timeouts and retry on connection
        // failure.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(60, TimeUnit.SECONDS)//设置写的超时时间
                .connectTimeout(60, TimeUnit.SECONDS)//设置连接超时时间
                .retryOnConnectionFailure(true)
                .build();
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> item : mParams.entrySet()) {
            // Null values are skipped in both the URL and the form body.
            if (item == null || item.getValue() == null) {
                continue;
            }
            // The URL still equals the base only before the first kept parameter, so '&' separates
            // each later pair, e.g. a=1&b=2.
            if (!strReq.equals("https://server.example/api.do?")) {
                strReq += "&";
            }
            strReq += item.getKey();
            strReq += "=";
            strReq += HttpThread.encode(item.getValue());
            // The form body gets the raw value, since FormBody does its own encoding.
            builder.add(item.getKey(), item.getValue());
        }

        // 日志中不输出session
        String session = mParams.get("session");
        // The session is masked only in the log line; the request itself is built from the
        // unmasked values.
        String strLog = (session == null || session.isEmpty()) ? strReq : strReq.replace(session, "***");

        Request request;
        // POST sends the form to the bare base URL, while GET carries everything in the query
        // string.
        if (mIsPost) {
            request = new Request.Builder()
                    .url("https://server.example/api.do?")
                    .post(builder.build())
                    .build();
            log.d(TAG, getType(mType) + ",http request post = " + strLog);
        } else {
            request = new Request.Builder()
                    .url(strReq)
                    .get()
                    .build();
            log.d(TAG, getType(mType) + ",http request get = " + strLog);
        }

        // enqueue returns at once, so run() ends here and the callbacks run on OkHttp's threads;
        // the Handler then delivers the Message on its own looper.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                log.e(TAG, getType(mType) + ",http onFailure = " + e.fillInStackTrace().toString());
                // With a null handler the outcome is only logged.
                if (mHandler != null) {
                    Message message = new Message();
                    message.what = HTTP_RESPONSE_ERROR;
                    message.arg1 = mType;
                    message.obj = e.fillInStackTrace().toString();
                    mHandler.sendMessage(message);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read before the status check, so error bodies are logged too.
                String strResponse = response.body().string();
                log.d(TAG, getType(mType) + ",http response = " +  strResponse);
                if (mHandler != null) {
                    Message message = new Message();
                    // An HTTP error status (404, 500, ...) is a failed request, not a reply
                    message.what = response.isSuccessful() ? HTTP_RESPONSE_SUCCESS : HTTP_RESPONSE_ERROR;
                    message.arg1 = mType;
                    message.obj = response.isSuccessful() ? strResponse : "HTTP " + response.code();
                    mHandler.sendMessage(message);
                }
            }
        });
    }
}
