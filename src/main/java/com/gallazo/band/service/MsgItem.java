/*
 * A message node carrying an operation type, one of the TYPE_ constants, and a payload object.
 * MsgQueue links these nodes into its list through next.
 */
package com.gallazo.band.service;

public class MsgItem {

    public static final int TYPE_ENABLE_NOTIFY = 1;
    public static final int TYPE_ENABLE_INDICATE = 2;
    public static final int TYPE_WRITE = 3;
    public static final int TYPE_READ = 4;

    /**
     * Stays -1 unless the four-argument constructor supplies an id.
     */
    private int id = -1;
    private Object source = null;
    private  int type = 0;
    /**
     * Package-private so MsgQueue can link and unlink nodes. It is null for the last node in the
     * queue.
     */
    MsgItem next = null;

    public MsgItem(int type, Object source) {
        this.type = type;
        this.source = source;
    }

    public MsgItem(int type, Object source, String sourceTag, int id) {
        this.type = type;
        this.source = source;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public Object getSource() {
        return source;
    }

    public int getType() {
        return type;
    }
}
