package com.cytetor.aismtc;

/**
 * Plain data holder. DiscoveryAddActivity uses id -1 before storage. The picture holds JPEG bytes
 * or null, the date is in milliseconds since the epoch, and the position fields are 0 when no fix
 * was known.
 */
public class Discovery
{
    private int mId;
    private String mName;
    private byte[] mPicture;
    private long mDate;
    private double mLatitude;
    private double mLongitude;
    private double mAltitude;
    private double mAccuracy;
    private String mDescription;

    public Discovery(int id, String name, byte[] picture, long date, double latitude, double longitude, double altitude, double accuracy, String description)
    {
        mId = id;
        mName = name;
        mPicture = picture;
        mDate = date;
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
        mAccuracy = accuracy;
        mDescription = description;
    }

    public int getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public byte[] getPicture()
    {
        return mPicture;
    }

    public long getDate()
    {
        return mDate;
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public double getAltitude()
    {
        return mAltitude;
    }

    public double getAccuracy()
    {
        return mAccuracy;
    }

    public String getDescription()
    {
        return mDescription;
    }
}
