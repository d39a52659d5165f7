package com.gallazo.band.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments that show the band's data. Their BleBaseAppCompatActivity passes on each
 * connect change and each frame from the band.
 */
public class BleBaseFragment extends Fragment {

    public void onConnectChange(boolean connected) {
    }

    /**
     * data is the frame's payload, after its 5 header bytes.
     */
    public void response(byte cmd, byte key, byte[] data) {
    }
}
