/*
 * An immutable pair of pixel width and height, set once in the constructor and only read back
 * through its two getters.
 */
package com.im.imlogic;

/**
 * Width and height of an image, in pixels.
 */
public class IMSize {
    private final int mWidth;
    private final int mHeight;

    public IMSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
