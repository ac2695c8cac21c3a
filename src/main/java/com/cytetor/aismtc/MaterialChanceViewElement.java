package com.cytetor.aismtc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Display data for one material: id, name, translucent fill, angle and an optional square picture.
 */
public class MaterialChanceViewElement {

    private int mId;
    private String mName;
    private Paint mPaint;
    private float mAngle;
    private Bitmap mBitmap;
    private byte[] mByte;

    // Constructor
    MaterialChanceViewElement(int id, String name, int color, float angle, byte[] pict) {
        mId = id;
        mName = name;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Any alpha in color is replaced by 80 of 255. Only the RGB channels are kept.
        mPaint.setColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
        mAngle = angle;
        mByte = pict;
        if(mByte != null)
            mBitmap = BitmapFactory.decodeByteArray(mByte, 0, mByte.length);
        else
            mBitmap = null;
    }

    // Setter to set the width of the displayed element and internal bitmap
    public void setSize(int size) {
        // Sizes of zero or less, as happen before layout, leave the current bitmap untouched.
        if(size <= 0)
            return;
        if(mByte != null) {
            // Recompute the internal byte to fit the size
            mBitmap = BitmapFactory.decodeByteArray(mByte, 0, mByte.length);
            // Scaled to a size x size square without filtering, ignoring the picture's aspect
            // ratio.
            mBitmap = Bitmap.createScaledBitmap(mBitmap, size, size, false);
            // TODO Si la taille est plus petite faire un bilinear
        }
    }

    // Getters
    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Paint getPaint() {
        return mPaint;
    }

    public float getAngle() {
        return mAngle;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
