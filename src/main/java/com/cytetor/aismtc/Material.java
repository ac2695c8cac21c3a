/*
 * Plain holder for one material: id, name, picture bytes, colour, angle and precision, with no
 * validation or derived values. MaterialAddActivity builds one from its form, and MaterialAdapter
 * reads the name, picture, colour and angle to draw a list row.
 */
package com.cytetor.aismtc;

public class Material
{
    private int mId;
    private String mName;
    /**
     * Encoded image bytes, JPEG when built by MaterialAddActivity; null means no picture, and the
     * getter hands back this same array.
     */
    private byte[] mPicture;
    private int mColor;
    private float mAngle;
    private float mPrecision;

    public Material() { }

    public Material(int id, String name, byte[] picture, int color, float angle, float precision)
    {
        mId = id;
        mName = name;
        mPicture = picture;
        mColor = color;
        mAngle = angle;
        mPrecision = precision;
    }

    public int getId()
    {
        return mId;
    }
    public void setId(int id)
    {
        mId = id;
    }

    public String getName()
    {
        return mName;
    }
    public void setName(String name)
    {
        mName = name;
    }

    public byte[] getPicture()
    {
        return mPicture;
    }
    public void setPicture(byte[] picture)
    {
        mPicture = picture;
    }

    public int getColor()
    {
        return mColor;
    }
    public void setColor(int color)
    {
        mColor = color;
    }

    public float getAngle()
    {
        return mAngle;
    }
    public void setAngle(float angle)
    {
        mAngle = angle;
    }

    public float getPrecision()
    {
        return mPrecision;
    }
    public void setPrecision(float precision)
    {
        mPrecision = precision;
    }

}
