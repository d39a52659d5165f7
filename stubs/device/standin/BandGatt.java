/*
 * Part of the band stand-in (see Band): Robolectric's GATT client records only the last write, so
 * this shadow also hands each frame the app writes to the band at the other end.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class BandGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt realGatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        Band band = Band.at(realGatt.getDevice().getAddress());
        if (written && band != null) {
            band.receive(realGatt, characteristic.getValue());
        }
        return written;
    }
}
