/*
 * A serializable holder for one write command: a command byte, a key byte and a byte-array value.
 */
package com.gallazo.band.service;

import java.io.Serializable;

public class WriteData implements Serializable {
    byte cmd;
    byte key;
    byte[] value;

    public WriteData(byte cmd, byte key, byte[] value) {
        this.cmd = cmd;
        this.key = key;
        this.value = value;
    }
}
