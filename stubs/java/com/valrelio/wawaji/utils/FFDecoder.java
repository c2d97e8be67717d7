// Stand-in for the native FFmpeg H.264 decoder (FFDecoder, a JNI library): it works on the frames it
// is given without decoding pixels or drawing them on the surface.
package com.valrelio.wawaji.utils;

import android.view.Surface;

public class FFDecoder {

    private static boolean opened;
    private static int frames;

    /** Returns 0 when the decoder is ready for frames of the given size, -1 otherwise. */
    public static synchronized int init(int width, int height, Surface surface) {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        opened = true;
        frames = 0;
        return 0;
    }

    /**
     * Takes one Annex-B frame (start code 0,0,0,1 then NAL data). Returns the number of frames
     * taken since init, so a positive value means this frame was decoded; 0 when the decoder is
     * not open or the buffer holds no NAL data.
     */
    public static synchronized int decoding(byte[] frame) {
        if (!opened || frame == null || frame.length <= 4
                || frame[0] != 0 || frame[1] != 0 || frame[2] != 0 || frame[3] != 1) {
            return 0;
        }
        return ++frames;
    }

    public static synchronized void close() {
        opened = false;
        frames = 0;
    }
}
