/*
 * Holds one process-wide FIFO of MsgItem nodes, tracked by head and tail pointers. Producers
 * append with postEvent. A consumer calls getEvent, which blocks until an item exists and then
 * unlinks the head. Both methods, and clear, lock the shared flag object.
 */
package com.gallazo.band.service;

import android.util.Log;

public class MsgQueue {
    private static final String TAG = "MsgQueue";
    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static MsgQueue instance = null;
    private MsgItem head = null;
    private MsgItem tail = null;
    /**
     * Used only as the monitor for locking, waiting and notifying. Its contents are never read.
     */
    private String flag[] = new String[]{"true"};

    private MsgQueue() {
    }

    public static MsgQueue getInstance() {
        if (instance == null) {
            instance = new MsgQueue();
        }

        return instance;
    }

    /**
     * 清除消息队列
     */
    public void clear() {
        synchronized (flag) {
            // Advances head until it is null, which drops every queued node.
            while (head != null) {
                head = head.next;
            }

            tail = null;
        }
    }
    /**
     * 从消息队列中取走一个消息，并将该消息从消息队列中移去，然后返回该消息指针
     * Posting and taking hold flag, so a post between the empty check and the wait still wakes it.
     * @return 消息指针, or null once the waiting thread is interrupted
     */
    public MsgItem getEvent() {
        MsgItem msgItem = null;

        synchronized (flag) {
            do {
                if (head != null) {
                    msgItem = head;
                    break;
                } else {
                    try {
                        Log.d(TAG, "getEvent, head is null, wait");
                        flag.wait();
                        Log.d(TAG, "getEvent, wakeup");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            } while (true);

            // The loop only exits with msgItem equal to head, so advancing head removes exactly
            // that node.
            head = head.next;

            // Resetting tail when the queue empties sends the next postEvent down the empty-queue
            // branch.
            if (head == null) {
                tail = null;
            }
        }

        return msgItem;
    }

    /**
     * 将消息msgItem放入消息队列的队列尾
     * @param msgItem 指向消息的指针
     */
    public void postEvent(MsgItem msgItem) {
        synchronized (flag) {
            try {
                // Posting to an empty queue makes the item both head and tail. notifyAll wakes any
                // thread blocked in getEvent.
                if (head == null) {
                    tail = msgItem;
                    head = msgItem;

                    flag.notifyAll();

                    return;
                }
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
                return;
            }

            MsgItem lastItem = head;

            while (lastItem.next != null) {
                lastItem = lastItem.next;
            }

            // Tail is non-null whenever head is, so the new item is linked after the current last
            // node.
            tail.next = msgItem;
            tail = msgItem;
        }
    }

    /**
     * Logs the type of each queued item, in order from head to tail.
     */
    public void print() {
        MsgItem msgItem = head;

        Log.i(TAG, "print, start --- ");

        while (msgItem != null) {
            Log.i(TAG, "msgItem: " + msgItem.getType());
            msgItem = msgItem.next;
        }
    }

}
