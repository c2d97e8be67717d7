/*
 * Streams video into a SurfaceView: binary WebSocket messages are queued, reshaped into
 * start-code-delimited H.264 on a decoder thread, and passed to FFDecoder, which was initialised
 * with this view's surface. The surface lifecycle drives the session: creation starts the decoder,
 * and destruction clears it and disconnects. The disconnect flag decides whether a closed socket
 * reconnects after 3 s or waits for the next surfaceCreated. While a socket is open, a heartbeat
 * thread sends a text message every second. Listener callbacks are posted to the main thread.
 */
package com.valrelio.wawaji.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.valrelio.wawaji.utils.FFDecoder;
import com.valrelio.wawaji.utils.LogUtil;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WwjVideoView extends FrameLayout implements SurfaceHolder.Callback {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private static final int VIDEO_WIDTH = 480;
    private static final int VIDEO_HEIGHT = 640;
    /**
     * Holds up to 50 raw messages; receiveData uses offer, so when the queue is full new messages
     * are dropped instead of blocking the socket thread.
     */
    private final BlockingQueue<byte[]> mVideoQueue = new ArrayBlockingQueue<byte[]>(50);
    private boolean mAttached;
    private WwjVideoListener mListener;
    private VideoWebSocketClient mVideoSocketClient;
    private SurfaceView mSurfaceView;
    /**
     * Set once per connection, on the first positive decode result, so hideVideoLoading fires only
     * once until connectVideo or clearDecoder resets it.
     */
    private boolean decodedSuccess;
    /**
     * connected follows onOpen/onClose. disconnect marks a deliberate stop: it blocks the delayed
     * reconnect in onClose and lets surfaceCreated reconnect instead.
     */
    private boolean connected, disconnect;
    private DecoderThread mDecoderThread;
    private HeartbeatThread mHeartbeatThread;
    protected String mVideoUrl;

    /**
     * Scratch buffer for length prefixes, reused on every convertH264Data call from the decoder
     * thread.
     */
    private final byte[] lenBuf = new byte[4];
    /**
     * Four-byte start code written in place of each length prefix.
     */
    private final byte[] divBuf = new byte[]{0, 0, 0, 1};
    /**
     * True only after FFDecoder.init returned 0 and until clearDecoder; it gates both queuing and
     * decoding.
     */
    private boolean initCodec;

    public WwjVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.qy_view_video, this, true);
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
        // Matches the 480x640 size passed to FFDecoder.init.
        surfaceHolder.setFixedSize(VIDEO_WIDTH, VIDEO_HEIGHT);
        surfaceHolder.addCallback(this);
    }

    public void setVideoListener(WwjVideoListener videoListener) {
        mListener = videoListener;
    }

    /**
     * Resets the per-connection flags so loading is shown again and first-frame detection starts
     * over; also reached from surfaceCreated and the delayed reconnect in onClose.
     */
    public void connectVideo(String videoUrl) {
        LogUtil.v("----------------->  connectVideo");
        mVideoUrl = videoUrl;
        connected = false;
        decodedSuccess = false;
        disconnect = false;
        connectWebSocket();
        showVideoLoading();
    }

    /**
     * disconnect is set before close so the onClose callback this triggers will not schedule a
     * reconnect.
     */
    public void disconnectVideo() {
        disconnect = true;
        if (mVideoSocketClient != null) {
            mVideoSocketClient.close();
        }
        cancelHeartbeatThread();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
        // Stops the decoder thread before closing FFDecoder, then drops the connection.
        clearDecoder();
        FFDecoder.close();
        disconnectVideo();
    }

    private synchronized void showVideoLoading() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // mAttached is read when the runnable runs, not when it is posted.
                if (mAttached && mListener != null) {
                    mListener.onShowLoading();
                }
            }
        });
    }

    private synchronized void hideVideoLoading() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAttached && mListener != null) {
                    mListener.onHideLoading();
                }
            }
        });
    }

    /**
     * Any earlier client is closed before the new one replaces it; any exception, including a
     * malformed URI, is reported through connectFailed.
     */
    private void connectWebSocket() {
        try {
            LogUtil.v("connectVideo  ---->  " + mVideoUrl);
            URI url = new URI(mVideoUrl);
            if (mVideoSocketClient != null) {
                mVideoSocketClient.close();
            }
            mVideoSocketClient = new VideoWebSocketClient(url);
            mVideoSocketClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
            connectFailed();
            LogUtil.e("connectVideo   " + e.toString());
        }
    }

    private void connectSuccess() {
        // Success is reported 2000 ms after open, and is dropped if the view has been detached by
        // then.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAttached && mListener != null) {
                    mListener.onVideoSuccess();
                }
            }
        },2000);
    }

    private void connectFailed() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the other callbacks, this one does not check mAttached.
                if (mListener != null) {
                    mListener.onVideoFailed();
                }
            }
        });
    }

    protected void receiveData(byte[] buf) {
        // Messages that arrive before the codec is ready are discarded.
        if (mVideoQueue != null && initCodec) {
            mVideoQueue.offer(buf);
        }
    }

    private void cancelHeartbeatThread() {
        if (mHeartbeatThread != null) {
            mHeartbeatThread.setDisconnected();
            try {
                mHeartbeatThread.interrupt();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Replaces any running heartbeat with one bound to the current client.
     */
    private void heartbeat() {
        cancelHeartbeatThread();
        if (mVideoSocketClient != null) {
            mHeartbeatThread = new HeartbeatThread(mVideoSocketClient);
            mHeartbeatThread.start();
        }
    }

    /**
     * Input is one header byte, then repeated [4-byte big-endian length][payload]; output drops
     * the header and swaps each length for a start code, so it is one byte shorter. Example:
     * [h,0,0,0,2,a,b] gives [0,0,0,1,a,b]: index goes 1, then 5 after the length, then 7 and
     * stops. A length that overruns the array throws, and DecoderThread catches and logs it.
     */
    private byte[] convertH264Data(byte[] buf) {
        byte[] newBuf = new byte[buf.length - 1];
        int index = 1;// 帧头
        while (index < buf.length) {
            System.arraycopy(divBuf, 0, newBuf, index - 1, divBuf.length);
            System.arraycopy(buf, index, lenBuf, 0, lenBuf.length);
            final int len = bufferToInt(lenBuf);
            index += lenBuf.length;
            System.arraycopy(buf, index, newBuf, index - 1, len);
            index += len;
        }
        return newBuf;
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258. A set top bit yields a negative int.
     */
    private int bufferToInt(byte[] lenBuf) {
        int value = 0;
        value = (0xff & lenBuf[3]) | ((0xff & lenBuf[2]) << 8)
                | ((0xff & lenBuf[1]) << 16)
                | ((0xff & lenBuf[0]) << 24);
        return value;
    }

    /**
     * Decodes one converted frame. The first positive result while connected and initialised hides
     * the loading indicator.
     */
    private boolean onFrame(byte[] buf, int offset, int length) {
        if (buf == null) {
            return false;
        }
        try {
            int success = FFDecoder.decoding(buf);
            if (initCodec&&!decodedSuccess && success > 0 && connected) {
                decodedSuccess = true;
                hideVideoLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Stops the previous decoder thread before starting a new one. If init returns nonzero,
     * initCodec stays false, so nothing is queued or decoded.
     */
    private void initDecoder(SurfaceHolder holder) {
        try {
            if (mDecoderThread != null) {
                mDecoderThread.setDecodeing(false);
                mDecoderThread.interrupt();
            }
            mDecoderThread = new DecoderThread();
            mDecoderThread.start();
            int result = FFDecoder.init(VIDEO_WIDTH, VIDEO_HEIGHT, holder.getSurface());
            if (result == 0) {
                initCodec = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the flags first so receiveData stops queuing at once. The interrupt unblocks the
     * thread's take().
     */
    private void clearDecoder() {
        initCodec = false;
        decodedSuccess=false;
        try {
            if (mDecoderThread != null) {
                mDecoderThread.setDecodeing(false);
                mDecoderThread.interrupt();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        initDecoder(holder);
        // Reconnects the video that surfaceDestroyed disconnected.
        if (disconnect && mVideoUrl != null) {
            connectVideo(mVideoUrl);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // disconnectVideo leaves disconnect set, which lets the next surfaceCreated reconnect to
        // mVideoUrl.
        clearDecoder();
        disconnectVideo();
        showVideoLoading();
    }

    private class DecoderThread extends Thread {

        /**
         * Checked once per loop pass; clearDecoder and initDecoder set it false before
         * interrupting.
         */
        private boolean decodeing = true;

        public void setDecodeing(boolean decodeing) {
            this.decodeing = decodeing;
        }

        @Override
        public void run() {
            while (decodeing) {
                try {
                    // Blocks until data arrives. An interrupt throws here, is caught below, and
                    // the loop then rechecks decodeing.
                    byte[] buf = mVideoQueue.take();
                    byte[] frameBuf = convertH264Data(buf);
                    // Checked again because clearDecoder may have run while take() was waiting.
                    if (initCodec) {
                        onFrame(frameBuf, 0, frameBuf.length);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("解码失败  " + e);
                }
            }
        }
    }

    private class VideoWebSocketClient extends WebSocketClient {

        public VideoWebSocketClient(URI serverURI) {
            super(serverURI);
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            LogUtil.v("VideoWebSocketClient:onOpen  " + Thread.currentThread().getName());
            // onFrame needs connected before it hides the loading indicator.
            connected = true;
            heartbeat();
            connectSuccess();
        }

        @Override
        public void onMessage(String message) {
            LogUtil.v("VideoWebSocketClient:onMessage  ----> " + message);
            try {
                JSONObject jo = new JSONObject(message);
                int code = jo.optInt("code");
                // Only code -12 counts as failure; other codes are ignored. A message that is not
                // JSON is also reported as failure.
                if (code == -12) {
                    connectFailed();
                }
            } catch (JSONException e) {
                connectFailed();
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            LogUtil.e("onMessage");
            // Copies the remaining bytes into a new array so the queued frame does not depend on
            // the ByteBuffer.
            byte[] buf = new byte[bytes.remaining()];
            bytes.get(buf);
            receiveData(buf);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            LogUtil.v("VideoWebSocketClient:onClose  ----> " + reason + "  ======  " + remote);
            connected = false;
            // After 3000 ms on the main thread, reconnects only if no deliberate disconnect
            // happened, the view is still attached, and the current client, possibly a newer one,
            // is not open.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!disconnect && mAttached && !mVideoSocketClient.isOpen()) {
                        connectVideo(mVideoUrl);
                    }
                }
            },3000);
        }

        @Override
        public void onError(Exception e) {
            LogUtil.v("VideoWebSocketClient:onError  ---->  " + e);
        }
    }

    /**
     * Holds its own client reference and sends "hello" every 1000 ms while that client is open.
     * setDisconnected ends the loop, and an interrupt during sleep is caught so the flag is
     * rechecked at once.
     */
    static class HeartbeatThread extends Thread {

        private boolean connected = true;
        private VideoWebSocketClient videoSocketClient;

        public HeartbeatThread(VideoWebSocketClient videoSocketClient) {
            this.videoSocketClient = videoSocketClient;
        }

        public void setDisconnected() {
            connected = false;
        }

        @Override
        public void run() {
            while (connected) {
                try {
                    if (videoSocketClient != null && videoSocketClient.isOpen()) {
                        videoSocketClient.send("hello");
                    }
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
