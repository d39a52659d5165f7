/*
 * Serializable per-date sleep record holding three integer figures; a new instance has an empty
 * date and zeros.
 */
package com.gallazo.band.data;

import java.io.Serializable;

public class SleepData implements Serializable {
    public String mDate ;
    public int mDeepSleep ;
    public int mShallowSleep ;
    public int mWakeup ;
    public SleepData()
    {
        mDate = "";
        mDeepSleep = 0;
        mShallowSleep = 0;
        mWakeup = 0;
    }
}
