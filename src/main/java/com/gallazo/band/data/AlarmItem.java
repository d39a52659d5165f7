/*
 * Serializable alarm record: a string id plus hour, minute and repeat bytes, defaulting to 12:00.
 */
package com.gallazo.band.data;

import java.io.Serializable;

public class AlarmItem implements Serializable {
    public String id ;
    public byte hour ;
    public byte min ;
    public byte repeat ;

    public AlarmItem()
    {
        id = "";
        hour = 12;
        min = 0;
        repeat = 0;
    }
}
