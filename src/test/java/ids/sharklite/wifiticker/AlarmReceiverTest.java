/*
 * Drives AlarmReceiver through Robolectric's shadow Wi-Fi, connectivity and alarm services. Each
 * case sets values in App's shared map, schedules an alarm through Alarm, fires its PendingIntent
 * and idles the main looper, then checks Wi-Fi state and any follow-up alarm. Follow-ups are found
 * by request code: 21 is the delayed turn-off that turning on schedules, and 22 is the later
 * re-check when turning off is put off because Wi-Fi is in use. The map and the services all come
 * from App's single instance, so a setting takes effect on the next alarm that fires.
 */
package ids.sharklite.wifiticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.Map;

/**
 * Turning Wi-Fi on and off at the set time: broadcasts that the app's own Alarm schedules reach
 * AlarmReceiver, which switches the host's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * Ten minutes in milliseconds, the unit the map's delay settings use.
     */
    private static final long MINUTES_10 = 10 * 60000L;

    private Map<String, Long> map;
    private WifiManager wifi;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        // The receiver reads its delays and the clear switch from this same map when an alarm
        // fires.
        map = App.getInstance().getMap();
        wifi = (WifiManager) App.getInstance().getSystemService(Context.WIFI_SERVICE);
        alarms = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
    }

    private void connected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi entry is set, as connected or disconnected; the receiver treats a
        // connected Wi-Fi network as in use.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** The scheduled alarm with this request code, or null. */
    private ScheduledAlarm scheduled(int requestCode) {
        // Linear search over every pending alarm; the first one whose PendingIntent carries the
        // request code is returned.
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == requestCode)
                return a;
        return null;
    }

    private void fire(ScheduledAlarm a) throws PendingIntent.CanceledException {
        a.operation.send();
        // send() only queues the broadcast; idling the main looper delivers it to AlarmReceiver
        // before any assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Schedules a Monday alarm through Alarm, as the app does, and fires it. */
    private void fireOwnAlarm(boolean turnOn) throws PendingIntent.CanceledException {
        Alarm a = new Alarm(App.getInstance());
        a.setTurnWifiOn(turnOn ? 1 : 0);
        a.setId(0);
        // Registers the weekly alarms for the alarm's checked days with AlarmManager.
        a.setTicker();
        // Id 0 on Monday gives request code 1100 (1000 + 100 × Monday's index 1 + id 0, as
        // ScreensTest's expectations show).
        fire(scheduled(1100));
    }

    @Test
    public void turnOnAndTurnOffWhenNothingConnects() throws Exception {
        wifi.setWifiEnabled(false);
        fireOwnAlarm(true);
        assertTrue(wifi.isWifiEnabled());
        assertNull("first delay 0: no turn-off", scheduled(21));

        // With a 10-minute delay, turning on also schedules request code 21 to turn Wi-Fi off if
        // nothing connects.
        map.put(App.KEY_WIFI_IS_NOT_ACTIVE_TO_TURN_OFF, MINUTES_10);
        long before = System.currentTimeMillis();
        fireOwnAlarm(true);
        ScheduledAlarm off = scheduled(21);
        // The trigger must be 10 minutes after some moment between before and now, which bounds it
        // from both sides.
        assertTrue(off.triggerAtTime >= before + MINUTES_10);
        assertTrue(off.triggerAtTime <= System.currentTimeMillis() + MINUTES_10);

        // No connection was reported, so the turn-off goes ahead.
        fire(off);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void turnOnEndsWhenWifiCannotBeTurnedOn() throws Exception {
        wifi.setWifiEnabled(false);
        // Wi-Fi can no longer be switched, so the receiver's wait for it to come on never
        // succeeds.
        shadowOf(wifi).setWifiModifiable(false);
        // Sent by hand rather than through Alarm; the extra set to true asks for turn-on.
        final Intent on = new Intent(App.ALARM_RECEIVER_ACTION)
                .putExtra(App.ALARM_TO_TURN_WIFI_ON_OR_OFF, true);
        // The receiver runs on a daemon thread so a wait that never ends cannot hang the run; join
        // gives it at most 40 seconds.
        Thread receive = new Thread() {
            public void run() {
                new AlarmReceiver().onReceive(App.getInstance(), on);
            }
        };
        receive.setDaemon(true);
        receive.start();
        receive.join(40000);
        assertFalse("the wait ends within the receiver's time", receive.isAlive());
    }

    @Test
    public void turnOffIsPutOffWhileInUse() throws Exception {
        wifi.setWifiEnabled(true);
        connected(true);
        fireOwnAlarm(false);
        assertFalse("keep-on time 0: off at once", wifi.isWifiEnabled());

        wifi.setWifiEnabled(true);
        // A keep-on time makes a turn-off while connected leave Wi-Fi on and schedule request code
        // 22 ten minutes later.
        map.put(App.KEY_WIFI_IS_ACTIVE_TO_KEEP_ON, MINUTES_10);
        long before = System.currentTimeMillis();
        fireOwnAlarm(false);
        assertTrue(wifi.isWifiEnabled());
        ScheduledAlarm later = scheduled(22);
        assertTrue(later.triggerAtTime >= before + MINUTES_10);

        fire(later);
        assertTrue("still in use: put off again", wifi.isWifiEnabled());
        connected(false);
        // Firing the first 22 scheduled a new one; now that nothing is connected, this one turns
        // Wi-Fi off.
        fire(scheduled(22));
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void turnOffRemovesSavedNetworkInRangeOnlyWithSwitch() throws Exception {
        WifiConfiguration home = new WifiConfiguration();
        // The quoted SSID matches the unquoted scan result below, so the saved network counts as
        // in range.
        home.SSID = "\"home\"";
        wifi.addNetwork(home);
        ScanResult inRange = new ScanResult();
        inRange.SSID = "home";
        shadowOf(wifi).setScanResults(Collections.singletonList(inRange));
        wifi.setWifiEnabled(true);
        connected(false);

        // With the switch unset, Wi-Fi goes off but the saved network stays.
        fireOwnAlarm(false);
        assertFalse(wifi.isWifiEnabled());
        assertEquals(1, wifi.getConfiguredNetworks().size());

        wifi.setWifiEnabled(true);
        // A value of 1 turns the switch on, so turning off also removes the in-range saved
        // network.
        map.put(App.KEY_CLEAR_DISABLED_CONFIGURATION, 1L);
        fireOwnAlarm(false);
        assertFalse(wifi.isWifiEnabled());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }
}
