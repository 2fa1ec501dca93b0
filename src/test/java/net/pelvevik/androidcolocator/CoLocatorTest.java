package net.pelvevik.androidcolocator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;

import com.example.filmilyflutter.Device;

import java.util.Date;

import net.pelvevik.androidcolocator.common.Keys;
import net.pelvevik.androidcolocator.service.CoLocatorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CoLocatorTest {
    /**
     * No scheme; init builds the wss URI from this and the key.
     */
    private static final String HOST = "testkey.colocator.net:443/socket";
    private static final String URI = "wss://testkey.colocator.net:443/socket/testkey";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(Keys.PREFERENCE_FILE.toString(), 0);

    @Test
    public void initRefusesWithoutThePermissionsItChecksAndStoresTheUri() {
        shadowOf(app).grantPermissions(Device.INSTALL_PERMISSIONS);
        // Everything granted but one permission that init checks is enough to refuse.
        shadowOf(app).denyPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        assertThrows(SecurityException.class, () -> CoLocator.init(app, HOST, "testkey"));
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        CoLocator.init(app, HOST, "testkey");
        assertEquals(URI, prefs.getString(Keys.URI.toString(), null));
    }

    @Test
    public void expiryStopsAndUnbindsTheService() throws Exception {
        Device.install(app);
        CoLocator.init(app, HOST, "testkey");
        // Sets the expiry a minute ahead; the alarm it schedules is fired directly instead of
        // moving the clock.
        CoLocator.instance().setExpiryTime(new Date(System.currentTimeMillis() + 60000));
        shadowOf(getMainLooper()).idle();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();

        assertEquals(CoLocatorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // stopped and unbound, Android destroys the service, which ends its connector
        CoLocatorService service = ReflectionHelpers.getField(CoLocator.instance(), "service");
        // Called by hand in place of the system's destroy.
        service.onDestroy();
        // A bounded join, so a connector that never ends fails the assertion instead of hanging
        // the test.
        service.connector.join(10000);
        assertFalse(service.connector.isAlive());
    }
}
