package net.pelvevik.androidcolocator.observer.bluetooth2;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import net.pelvevik.androidcolocator.common.ControlMessage;
import net.pelvevik.androidcolocator.messaging.AndroidBeaconSettings;
import net.pelvevik.androidcolocator.messaging.BeaconAdvertisement;
import net.pelvevik.androidcolocator.messaging.BeaconRegion;
import net.pelvevik.androidcolocator.server.ServerConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

// The code's beacon layouts are empty strings, on which AltBeacon's BeaconParser throws, so even
// valid settings start no advertising here (and STOP_BT has nothing to stop): this test guards the
// validity check for when the layouts are real.
@RunWith(RobolectricTestRunner.class)
public class BluetoothObserverTest {
    @Test
    public void oneInvalidAdvertisementStartsNothing() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothObserver observer = new BluetoothObserver(RuntimeEnvironment.getApplication(),
                new ServerConnector(RuntimeEnvironment.getApplication(), null));
        BeaconAdvertisement.Builder advertisement = new BeaconAdvertisement.Builder()
                .identifier(new BeaconRegion.Builder().UUID("f7826da6-4fa2-4e98-8024-bc5b71e0893e")
                        .major(1).minor(2).build())
                .power(BeaconAdvertisement.Power.HIGH_POWER).onPeriod(1000L).offPeriod(1000L);
        BeaconAdvertisement noFrequency = advertisement.build();
        BeaconAdvertisement valid =
                advertisement.frequency(BeaconAdvertisement.Frequency.HIGH_FREQUENCY).build();
        observer.getHandler().obtainMessage(ControlMessage.BT_SETTINGS_MESSAGE.code,
                new AndroidBeaconSettings.Builder().advertisements(asList(valid, noFrequency))
                        .build()).sendToTarget();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }
}
