/*
 * Decodes the binary video frames received by VideoBaseFragment and renders them onto a
 * SurfaceView through FFDecoder. Frames are queued only after FFDecoder.init succeeds for the
 * surface. A DecoderThread takes each frame, rewrites its length-prefixed units into start-code
 * form and passes it to FFDecoder.decoding. The first positive decoding result after a connect
 * hides the loading indicator, and surface destruction stops the thread and shows the indicator
 * again.
 */
package com.valrelio.wawaji.sdk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.valrelio.wawaji.utils.FFDecoder;
import com.valrelio.wawaji.utils.LogUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class VideoFFmpegFragment extends VideoBaseFragment implements SurfaceHolder.Callback {

    private static final int VIDEO_WIDTH = 480;
    private static final int VIDEO_HEIGHT = 640;

    private DecoderThread mDecoderThread;
    private SurfaceView mSurfaceView;
    /**
     * Holds at most 50 frames; receiveData uses offer, so frames arriving when it is full are
     * dropped instead of blocking the socket thread.
     */
    private BlockingQueue<byte[]> mVideoQueue = new ArrayBlockingQueue<>(50);
    /**
     * Scratch buffer for one 4-byte length, reused by convertH264Data on the decoder thread.
     */
    private final byte[] lenBuf = new byte[4];
    /**
     * Start code written in place of each length prefix.
     */
    private final byte[] divBuf = {0, 0, 0, 1};

    private boolean initCodec;
    private boolean decodedSuccess;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_ffmpeg, container, false);
        mSurfaceView = (SurfaceView) view.findViewById(R.id.surfaceView);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //获取视频视图的holder
        SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
        // Fixed buffer size matching the dimensions passed to FFDecoder.init.
        surfaceHolder.setFixedSize(VIDEO_WIDTH, VIDEO_HEIGHT);
        surfaceHolder.addCallback(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // super.onDestroy closes the socket first, then the decoder thread is stopped and the
        // decoder closed.
        clear();
        FFDecoder.close();
    }

    @Override
    public void connectVideo(String videoUrl) {
        LogUtil.v("----------------->  connectVideo");
        mVideoUrl = videoUrl;
        // Reset so the next successful decode hides loading again.
        decodedSuccess = false;
        connectWebSocket();
        showVideoLoading();
    }

    @Override
    protected void connectSuccess() {
        // Success is reported two seconds after the socket opens.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing() && mListener != null) {
                    mListener.onVideoSuccess();
                }
            }
        }, 2000);

    }

    @Override
    protected void receiveData(byte[] bytes) {
        if (mVideoQueue != null) {
            if (initCodec) {
                mVideoQueue.offer(bytes);
            }
        }
    }

    /**
     * Input is one leading byte that is dropped, then repeated 4-byte big-endian lengths each
     * followed by that many bytes; each length becomes a start code, so output is one byte
     * shorter. Example: [x,0,0,0,3,a,b,c] gives [0,0,0,1,a,b,c], with index reaching 8.
     */
    private byte[] convertH264Data(byte[] buf) {
        byte[] frameBuf = new byte[buf.length - 1];
        int index = 1;
        while (index < buf.length) {
            int curPos = index - 1;
            System.arraycopy(divBuf, 0, frameBuf, curPos, divBuf.length);
            //获取数据长度
            System.arraycopy(buf, index, lenBuf, 0, lenBuf.length);
            int len = bufferToInt(lenBuf);
            curPos += divBuf.length;
            index += 4;
            //复制数据
            System.arraycopy(buf, index, frameBuf, curPos, len);
            index += len;
        }
        return frameBuf;
    }

    /**
     * & 0xFF keeps bytes of 0x80 and above from sign-extending; {0,0,1,2} gives 258.
     */
    private int bufferToInt(byte[] lenBuf) {
        //大端模式转换
        return lenBuf[3] & 0xFF | (lenBuf[2] & 0xFF) << 8 | (lenBuf[1] & 0xFF) << 16
                | (lenBuf[0] & 0xFF) << 24;
    }

    private boolean onFrame(byte[] buf, int offset, int length) {
        if (buf == null) return false;
        try {
            int state = FFDecoder.decoding(buf);

            // decodedSuccess makes only the first positive result hide loading.
            if(initCodec && !decodedSuccess && state > 0) {
                decodedSuccess = true;
                if(connected && initCodec)hideVideoLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void init(SurfaceHolder surfaceHolder) {
        try {
            // Interrupt ends a blocked take so the old thread sees its cleared flag.
            if (mDecoderThread != null) {
                mDecoderThread.setDecodeing(false);
                mDecoderThread.interrupt();
            }

            // The thread starts before the decoder is ready but blocks on the queue, since
            // receiveData queues nothing until initCodec is true.
            mDecoderThread = new DecoderThread();
            mDecoderThread.start();

            int result = FFDecoder.init(VIDEO_WIDTH, VIDEO_HEIGHT, surfaceHolder.getSurface());
            if (result == 0) initCodec = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clear() {
        // Flags are cleared first so receiveData stops queuing and the thread skips decoding
        // before it is interrupted.
        initCodec = false;
        decodedSuccess = false;
        try {
            if (mDecoderThread != null) {
                mDecoderThread.setDecodeing(false);
                mDecoderThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        init(surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        clear();
        showVideoLoading();
    }

    private class DecoderThread extends Thread {

        private boolean decodeing = true;

        public void setDecodeing(boolean decodeing) {
            this.decodeing = decodeing;
        }

        @Override
        public void run() {
            while (decodeing) {
                try {
                    byte[] buf = mVideoQueue.take();
                    byte[] frameBuf = convertH264Data(buf);
                    // Checked again because clear may run while this frame was being taken.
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

}
