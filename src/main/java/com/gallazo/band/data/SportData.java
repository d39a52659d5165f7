/*
 * Serializable per-date activity record with distance, count, calorie and active-time integers; a
 * new instance starts empty and zeroed.
 */
package com.gallazo.band.data;

import java.io.Serializable;

public class SportData implements Serializable {
    public String mDate ;
    public int mDistance ;
    public int mSportCount ;
    public int mCalory ;
    public int mAcitiveTime ;
    public SportData()
    {
        mDate = "";
        mDistance = 0;
        mSportCount = 0;
        mCalory = 0;
        mAcitiveTime = 0;
    }
}
