package com.dortetix.zww.tv.mitv.pjh.unit;

/**
 * Target size for an image shown at a given width. The height is 0, which Picasso's
 * resize(width, 0) reads as "keep the image's aspect ratio".
 */
public class MyTransformation {
    public int targetWidth;
    public int targetHeight;

    public MyTransformation(int targetWidth) {
        this.targetWidth = targetWidth;
        this.targetHeight = 0;
    }
}
