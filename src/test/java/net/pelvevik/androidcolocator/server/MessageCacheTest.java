package net.pelvevik.androidcolocator.server;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import net.pelvevik.androidcolocator.common.MessageType;
import net.pelvevik.androidcolocator.messaging.Bluetooth;
import net.pelvevik.androidcolocator.messaging.EddystoneBeacon;
import net.pelvevik.androidcolocator.messaging.IBeacon;
import net.pelvevik.androidcolocator.messaging.LocationMessage;
import net.pelvevik.androidcolocator.messaging.WifiMessage;
import net.pelvevik.androidcolocator.messaging.WifiRTTMessage;

import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessageCacheTest {

    @Test
    public void eachStoredObservationComesBackAsItsOwnTypeAndContent() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Loaded rows come back as Messages for this handler.
        MessageCache cache = new MessageCache(RuntimeEnvironment.getApplication(), handler);
        WifiMessage wifi = new WifiMessage.Builder().bssid("02:00:00:00:00:01").rssi(-60).frequency(2412).build();
        // One observation of each type, so that every row must decode back into its own class with
        // the same fields.
        List<Object> stored = Arrays.<Object>asList(
                new LocationMessage.Builder().latitude(51.5).longitude(-0.12).timestamp(1000L).build(),
                new Bluetooth.Builder().mac(ByteString.of((byte) 1, (byte) 2)).rssi(-80).build(),
                wifi,
                new IBeacon.Builder().uuid(ByteString.of((byte) 3)).major(1).minor(2).rssi(-70).build(),
                new WifiRTTMessage.Builder().accessPoint(wifi).distance(1500).build(),
                new EddystoneBeacon.Builder().eid(ByteString.of((byte) 4)).tx(-20).build());
        List<MessageType> types = Arrays.asList(MessageType.LOCATION, MessageType.BLUETOOTH, MessageType.WIFI,
                MessageType.IBEACON, MessageType.WIFI_RTT, MessageType.EDDYSTONE);
        for (int i = 0; i < stored.size(); i++) {
            cache.store(Message.obtain(handler, types.get(i).code, stored.get(i)));
        }

        List<Object> loaded = new ArrayList<>();
        // loadBatch keys rows by id. Sorting by key gives the order they were stored in, which the
        // type check relies on.
        for (Message message : new TreeMap<>(cache.loadBatch()).values()) {
            assertEquals(types.get(loaded.size()), MessageType.fromCode(message.what));
            loaded.add(message.obj);
        }
        assertEquals(stored, loaded);
    }

    @Test
    public void rowsAfterAGapLoadAndAnUndecodableRowIsRemoved() {
        Handler handler = new Handler(Looper.getMainLooper());
        MessageCache cache = new MessageCache(RuntimeEnvironment.getApplication(), handler);
        WifiMessage a = new WifiMessage.Builder().bssid("02:00:00:00:00:01").build();
        WifiMessage c = new WifiMessage.Builder().bssid("02:00:00:00:00:03").build();
        cache.store(Message.obtain(handler, MessageType.WIFI.code, a));
        cache.store(Message.obtain(handler, MessageType.WIFI.code, a));
        // Two rows of a are stored, and their keys are read before more rows exist.
        List<Integer> keys = new ArrayList<>(new TreeMap<>(cache.loadBatch()).keySet());
        // A String under the WIFI code cannot be decoded as a WifiMessage.
        cache.store(Message.obtain(handler, MessageType.WIFI.code, "not a WifiMessage"));
        cache.store(Message.obtain(handler, MessageType.WIFI.code, c));
        // Removing only the second row leaves a gap between the first row and the later ones.
        cache.remove(keys.subList(1, 2));

        List<Object> loaded = new ArrayList<>();
        for (Message message : new TreeMap<>(cache.loadBatch()).values()) {
            loaded.add(message.obj);
        }
        // Rows on both sides of the gap load, and the undecodable row is skipped.
        assertEquals(Arrays.<Object>asList(a, c), loaded);
        SQLiteDatabase database = ReflectionHelpers.getField(cache, "database");
        Cursor count = database.rawQuery("Select count(*) from SingleMessageStore", null);
        count.moveToFirst();
        // Two rows left means the undecodable row was deleted from the table as well as skipped.
        assertEquals(2, count.getInt(0));
        count.close();
    }
}
