/*
 * Part of the band stand-in (see Band): Robolectric's GATT client records only the last write and
 * answers it at once, so this shadow hands each frame the app writes to the band at the other end
 * and, like a phone's stack, takes one write at a time: the next is refused until the band has
 * acknowledged the last one through the write callback. A closed client is gone for the band too.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class BandGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt realGatt;

    private volatile boolean mBusy = false;

    @Implementation
    @Override
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        Band band = Band.at(realGatt.getDevice().getAddress());
        if (band == null) {
            return super.writeCharacteristic(characteristic);
        }
        if (!take(band, () -> getGattCallback().onCharacteristicWrite(realGatt, characteristic,
                BluetoothGatt.GATT_SUCCESS))) {
            return false;
        }
        band.receive(realGatt, characteristic.getValue());
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        Band band = Band.at(realGatt.getDevice().getAddress());
        if (band == null) {
            return super.writeDescriptor(descriptor);
        }
        return take(band, () -> getGattCallback().onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS));
    }

    /**
     * Takes a write unless one is pending; the band acknowledges it later through the callback.
     */
    private boolean take(Band band, final Runnable callback) {
        if (mBusy) {
            return false;
        }
        mBusy = true;
        band.acknowledge(() -> {
            mBusy = false;
            if (!isClosed()) {
                callback.run();
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        Band band = Band.at(realGatt.getDevice().getAddress());
        if (band != null) {
            band.closed(realGatt);
        }
    }
}
