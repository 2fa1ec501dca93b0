package net.pelvevik.androidcolocator.observer.bluetooth2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.Map;

import net.pelvevik.androidcolocator.common.ControlMessage;
import net.pelvevik.androidcolocator.messaging.BeaconAdvertisement;
import net.pelvevik.androidcolocator.messaging.EID;
import net.pelvevik.androidcolocator.server.ServerConnector;

import okio.ByteString;

import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothObserverTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh observer.
     */
    final BluetoothObserver observer = new BluetoothObserver(app, new ServerConnector(app, null));
    AdvertisementState state;

    /** Holds one advertisement, as valid settings leave it, with Bluetooth off, and sends its ON trigger. */
    void triggerOn(Long startTime, long onPeriod, long offPeriod) {
        // Bluetooth is off, so each test shows that the cycle keeps its timing without the radio.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        state = new AdvertisementState(new BeaconTransmitter(app, new BeaconParser()), null, onPeriod,
                offPeriod, startTime, new BeaconAdvertisement.Builder().build());
        // The state goes straight into the private map under key "a", the key the trigger message
        // names.
        ReflectionHelpers.<Map<String, AdvertisementState>>getField(observer, "beacons").put("a", state);
        observer.getHandler().obtainMessage(ControlMessage.BT_TRIGGER_ON.code, "a").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theOnOffCycleGoesOnWhileBluetoothIsOff() {
        // With no start time the cycle counts from the trigger: ON for 1000 ms, OFF until 3000 ms,
        // then ON again.
        triggerOn(null, 1000, 2000);
        assertTrue(state.active);
        after(1000);
        assertFalse(state.active);
        after(2000);
        assertTrue(state.active);
    }

    @Test
    public void offFallsOnPeriodIntoEachCycleFromTheStartTime() {
        // the second 4 s cycle starts now: ON for 3 s, then OFF for 1 s
        triggerOn(System.currentTimeMillis() - 4000, 3000, 1000);
        after(2500);
        assertTrue(state.active);
        // At 3.1 s into the cycle the 3 s ON part has ended.
        after(600);
        assertFalse(state.active);
    }

    @Test
    public void anEidGivesAnEightByteIdentifier() {
        EID eid = new EID.Builder().secret(ByteString.of(new byte[16])).k(10).build();
        String id = ReflectionHelpers.callInstanceMethod(observer, "buildEidId",
                ClassParameter.from(EID.class, eid));
        // Only the form is checked: 16 lower-case hex digits, which is 8 bytes.
        assertTrue(id, id.matches("[0-9a-f]{16}"));
    }

    @Test
    public void settingsWithoutAPayloadAreTakenAsNone() {
        // A null payload must still count as handled.
        assertTrue(observer.handleMessage(
                Message.obtain(null, ControlMessage.BT_SETTINGS_MESSAGE.code, null)));
    }
}
