/*
 * Runs one API request synchronously on its own thread with the Apache HttpClient and reports to a
 * Handler. A TYPE parameter, if present, is appended straight after the base URL's '?'. Every
 * other non-null parameter becomes both an encoded query pair and a UTF-8 multipart field. A 200
 * response with a non-empty body becomes a success Message carrying the body; otherwise an error
 * Message with no obj is sent. Unlike HttpReq, the session is always added, even when null.
 */
package com.dortetix.zww.tv.mitv.http;

import android.os.Handler;
import android.os.Message;

import com.dortetix.zww.tv.mitv.pjh.http.HttpThread;
import com.dortetix.zww.tv.mitv.util.log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class HttpReq2 extends Thread {
    public static final int REQ_TYPE_GET_WS = 101;
    public static final int HTTP_RESPONSE_SUCCESS = 0;
    public static final int HTTP_RESPONSE_ERROR = 1;
    private Handler mHandler;
    private Map<String, String> mParams;
    private int mType;
    private boolean mIsPost;

    private HttpReq2(Handler handler, int iType, Map<String, String> params) {
        mHandler = handler;
        mType = iType;
        mParams = params;
    }

    /**
     * A null Session is stored as a null value, which run() then skips, so the request goes out
     * without a session.
     */
    public static void httpReqPost(Handler handler, int iType, Map<String, String> params) {
        params.put("session", HttpThread.Session);
        HttpReq2 httpReq = new HttpReq2(handler, iType, params);
        httpReq.mIsPost = true;
        httpReq.start();
    }

    public static void httpReqGet(Handler handler, int iType, Map<String, String> params) {
        params.put("session",HttpThread.Session);
        HttpReq2 httpReq = new HttpReq2(handler, iType, params);
        httpReq.mIsPost = false;
        httpReq.start();
    }

    @Override
    public void run() {
        // Only the POST branch sends this multipart entity; GET uses the query string built
        // alongside it.
        MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
        String strReq = "https://server.example/api.do?";
        String strUrl = strReq;
        String strType = "";
        // Finds the first non-null TYPE entry and stops, so only that value is appended to the
        // URL.
        for (Map.Entry<String, String> item : mParams.entrySet()) {
            if (item == null || item.getValue() == null) {
                continue;
            }
            if ("TYPE".equals(item.getKey())) {
                strType = item.getValue();
                strUrl += strType;
                mParams.remove(item);
                break;
            }
        }
        for (Map.Entry<String, String> item : mParams.entrySet()) {
            if (item == null || item.getValue() == null) {
                continue;
            }
            // TYPE is excluded here, so it never appears as a query pair or multipart field.
            if ("TYPE".equals(item.getKey())) {
                continue;
            }
            // A '&' is added unless the URL still ends with '?': with TYPE=x and k=v the result is
            // base?x&k=v, and without TYPE it is base?k=v.
            if (strUrl.charAt(strUrl.length() - 1) != '?') {
                strUrl += "&";
            }
            strUrl += item.getKey();
            strUrl += "=";
            try {
                strUrl += URLEncoder.encode(item.getValue(), "UTF-8");
                mpEntity.addPart(item.getKey(), new StringBody(item.getValue(), Charset.forName("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        try {
            HttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            // Both the connect and the socket read time out after 30 seconds.
            httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000); //毫秒计
            httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000); //毫秒计

            HttpResponse response;
            if (mIsPost) {
                // POST goes to the base URL plus the TYPE value, with the parameters only in the
                // body.
                HttpPost httpPost = new HttpPost(strReq + strType);
                httpPost.setEntity(mpEntity);
                response = client.execute(httpPost);
            } else {
                // URLEncoder already turns spaces in values into '+', so this only changes spaces
                // in the unencoded TYPE value or in parameter keys.
                strUrl = strUrl.replace(" ", "%20");
                // 日志中不输出session
                String session = mParams.get("session");
                String strLog = (session == null || session.isEmpty()) ? strUrl : strUrl.replace(session, "***");
                log.d("strReq = " + strLog);
                HttpGet get = new HttpGet(strUrl);
                response = client.execute(get);
            }

            // Non-200 responses are not read, which leaves the builder empty so the finally block
            // reports an error.
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so line breaks in the body are lost.
                    stringBuilder.append(line);
                }
                reader.close();

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Reached after success, after a non-200 status, or after an IOException inside the
            // try; in each of these cases a set handler gets exactly one message.
            if (stringBuilder.toString() != null && stringBuilder.toString().length() > 0) {
                if (mHandler != null) {
                    Message message = new Message();
                    message.what = HTTP_RESPONSE_SUCCESS;
                    message.arg1 = mType;
                    message.obj = stringBuilder.toString();
                    mHandler.sendMessage(message);
                }
                log.d(mType + ",http response = " + stringBuilder.toString());
            } else {
                log.e(mType + ",http onFailure");
                if (mHandler != null) {
                    Message message = new Message();
                    message.what = HTTP_RESPONSE_ERROR;
                    message.arg1 = mType;
                    mHandler.sendMessage(message);
                }
            }
        }
    }
}
