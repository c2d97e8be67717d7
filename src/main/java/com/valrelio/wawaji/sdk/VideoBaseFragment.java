/*
 * Keeps a WebSocket connection to a video URL for a fragment and reports its state to the host
 * activity, which must implement OnVideoBaseFragmentListener. connectVideo stores the URL and
 * opens a new client. Binary frames go to the subclass through receiveData, while text frames are
 * read as JSON, and a code of -12 or unparsable text reports failure. On open a heartbeat thread
 * sends "hello" every second, and on close a reconnect is tried after three seconds. Listener
 * calls are posted to a main-looper Handler, since socket callbacks can arrive on other threads.
 */
package com.valrelio.wawaji.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.valrelio.wawaji.utils.LogUtil;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VideoBaseFragment extends Fragment {

    public static final String ARG_VIDEO_URL = "videoUrl";
    /**
     * Bound to the main looper so runnables posted from socket or heartbeat threads run on the UI
     * thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private VideoWebSocketClient mVideoSocketClient;
    private HeartbeatThread mHeartbeatThread;
    protected String mVideoUrl;

    /**
     * Set true on open and false on close by the socket client; subclasses read it.
     */
    protected boolean connected;

    protected OnVideoBaseFragmentListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time so later listener calls can rely on the host implementing the
        // interface.
        if (context instanceof OnVideoBaseFragmentListener) {
            mListener = (OnVideoBaseFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnVideoBaseFragmentListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when non-empty; onViewStateRestored reads it back under the same key.
        if(!TextUtils.isEmpty(mVideoUrl)){
            outState.putString(ARG_VIDEO_URL, mVideoUrl);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState!=null){
            mVideoUrl = savedInstanceState.getString(ARG_VIDEO_URL);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.v("VideoBaseFragment  ---->  onDestroy");
        if (mVideoSocketClient != null) {
            // Closing triggers onClose, whose delayed reconnect is guarded by the activity checks.
            mVideoSocketClient.close();
        }
        cancelHeartbeatThread();
    }

    public void connectVideo(String videoUrl) {
        mVideoUrl = videoUrl;
        connectWebSocket();
    }

    public void showVideoLoading() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the call once the activity is gone or finishing, or after onDetach has
                // cleared mListener.
                if (getActivity() != null
                        && !getActivity().isFinishing() && mListener != null) {
                    mListener.onShowLoading();
                }
            }
        });
    }

    public void hideVideoLoading() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null
                        && !getActivity().isFinishing() && mListener != null) {
                    mListener.onHideLoading();
                }
            }
        });
    }

    protected void connectWebSocket() {
        try {
            LogUtil.v("connectVideo  ---->  " + mVideoUrl);
            // An invalid URL throws here, before the old client is touched, and is reported
            // through connectFailed.
            URI uri = new URI(mVideoUrl);
            if (mVideoSocketClient != null) {
                // The old client's onClose schedules a reconnect check, which after three seconds
                // reads the new client and does nothing if it is open.
                mVideoSocketClient.close();
            }
            mVideoSocketClient = new VideoWebSocketClient(uri);
            mVideoSocketClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
            connectFailed();
            LogUtil.e("connectVideo   " + e);
        }
    }

    protected void connectSuccess() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onVideoSuccess();
                }
            }
        });
    }

    protected void connectFailed() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onVideoFailed();
                }
            }
        });
    }

    private void cancelHeartbeatThread() {
        if (mHeartbeatThread != null) {
            // Clears the loop flag first, then interrupts so a sleep in progress ends at once and
            // the loop exits on its next check.
            mHeartbeatThread.setDisconnected();
            try {
                mHeartbeatThread.interrupt();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    private void heartbeat() {
        // Stops any earlier heartbeat before starting one bound to the current client, so a
        // reconnect does not leave two threads sending.
        cancelHeartbeatThread();
        if (mVideoSocketClient != null) {
            mHeartbeatThread = new HeartbeatThread(mVideoSocketClient);
            mHeartbeatThread.start();
        }
    }

    protected abstract void receiveData(byte[] bytes);

    /**
     * Static, so it holds only the client it was given; it runs until setDisconnected, sending
     * only while that socket is open.
     */
    static class HeartbeatThread extends Thread {

        private boolean connected = true;
        private VideoWebSocketClient videoSocketClient;

        public HeartbeatThread(VideoWebSocketClient videoSocketClient) {
            this.videoSocketClient = videoSocketClient;
        }

        public void setDisconnected() {
            this.connected = false;
        }

        @Override
        public void run() {
            while (connected) {
                try {
                    if (videoSocketClient != null && videoSocketClient.isOpen()) {
                        videoSocketClient.send("hello");
                    }
                    sleep(1000);
                } catch (Exception e) {
                    // Exceptions, including the interrupt from cancelHeartbeatThread, are caught,
                    // and the loop then re-checks connected.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inner class: connected, mHandler and the methods it calls all belong to the enclosing
     * fragment.
     */
    private class VideoWebSocketClient extends WebSocketClient {

        public VideoWebSocketClient(URI serverURI) {
            super(serverURI);
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            LogUtil.v("VideoWebSocketClient:onOpen  " + Thread.currentThread().getName());
            connected = true;
            heartbeat();
            connectSuccess();
        }

        @Override
        public void onMessage(String message) {
            LogUtil.v("VideoWebSocketClient:onMessage  ----> " + message);
            try {
                JSONObject jsonObject = new JSONObject(message);
                // optInt returns 0 when code is absent, so only an explicit -12 counts as failure.
                int code = jsonObject.optInt("code");
                if (code == -12) {
                    connectFailed();
                }
            } catch (JSONException e) {
                connectFailed();
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // Copies the remaining bytes into a plain array so receiveData does not depend on the
            // buffer's position.
            final byte[] buf = new byte[bytes.remaining()];
            bytes.get(buf);
            receiveData(buf);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            LogUtil.v("VideoWebSocketClient:onClose  ----> " + reason + "  ======  " + remote);
            connected = false;
            // After three seconds, reconnects only if the activity is alive and the current
            // client, which connectVideo may have replaced, is not open.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if (!mVideoSocketClient.isOpen()) {
                            connectVideo(mVideoUrl);
                        }
                    }
                }
            }, 3000);
        }

        @Override
        public void onError(Exception e) {
            LogUtil.v("VideoWebSocketClient:onError  ---->  " + e);
        }

    }


    /**
     * Implemented by the host activity; every call is posted to the main looper.
     */
    public interface OnVideoBaseFragmentListener {
        void onShowLoading();

        void onHideLoading();

        void onVideoSuccess();

        void onVideoFailed();
    }

}
