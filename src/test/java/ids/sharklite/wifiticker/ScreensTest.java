/*
 * Exercises the app end to end through Robolectric: MainActivity is built as the launcher, screens
 * are opened by clicking its views, and each SettingActivity's result is handed back to it by
 * hand. Assertions compare three views of the same state: the rows in alarmListView, the weekly
 * alarms held by the shadow AlarmManager, and App's in-memory map, whose per-alarm keys end in the
 * alarm id. Storage is checked in SharedPreferences under App.KEY_STORED_DATA; saving may finish
 * after the call that starts it, so those reads poll. restart() reloads App and rebuilds the
 * launcher, standing in for a new start.
 */
package ids.sharklite.wifiticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Start, adding, editing and removing alarms, the settings screens, boot and saving, driven through
 * the app's screens with App made from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * started keeps the intent of the latest SettingActivity so finish() can return its result
     * against the same request.
     */
    private ActivityController<MainActivity> launcher;
    private MainActivity main;
    private Intent started;

    @Before
    public void setUp() {
        // MainActivity's AsyncTask runs at once; its onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() runs the activity through create, start and resume, so the list is filled before
        // a test reads it.
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        main = launcher.get();
    }

    private SettingActivity open(View v) {
        v.performClick();
        // The recorded intent, with whatever extras main put in it, is what builds the
        // SettingActivity returned below.
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingActivity.class, started).setup().get();
    }

    private void setTime(int hour, int minute) {
        // The time picker is open at once on a screen opened by add, and on an edit screen after
        // its time text is clicked; the positive button applies the new time.
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void finish(SettingActivity s) {
        // Requires that the screen has finished, then gives main its result and idles the looper
        // so the list and alarms update before any check.
        assertTrue(s.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds an alarm; the views are clicked in turn (radio button, day boxes to toggle). */
    private void add(int hour, int minute, int... clicks) {
        // A new alarm starts as ON with Monday to Friday checked, so each day click toggles
        // against that set; for example day2 to day5 leave only Monday.
        SettingActivity s = open(main.findViewById(R.id.add));
        setTime(hour, minute);
        for (int id : clicks)
            s.findViewById(id).performClick();
        s.findViewById(R.id.btnOk).performClick();
        finish(s);
    }

    private List<String> rows() {
        LinearLayout items = (LinearLayout) main.findViewById(R.id.alarmListView);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < items.getChildCount(); i++) {
            View v = items.getChildAt(i);
            // A row reads as time, ON or OFF and a day summary, such as "07:05 OFF
            // Sun,Mon,Tue,Wed,Thu,Fri"; a full week shows as "Every day".
            rows.add(((TextView) v.findViewById(R.id.time)).getText() + " "
                    + ((TextView) v.findViewById(R.id.turn)).getText() + " "
                    + ((TextView) v.findViewById(R.id.days)).getText());
        }
        return rows;
    }

    private View row(int i) {
        return ((LinearLayout) main.findViewById(R.id.alarmListView)).getChildAt(i);
    }

    /** Each scheduled alarm as its weekday, time and request code, sorted; all repeat weekly. */
    private List<String> scheduled() {
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        SimpleDateFormat f = new SimpleDateFormat("EEE HH:mm", Locale.US);
        List<String> out = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            assertEquals(7 * 86400000L, a.interval);
            // The request code reads as 1000 + 100 × weekday (Sunday is 0) + alarm id; Monday of
            // alarm 1 gives 1101.
            out.add(f.format(a.triggerAtTime) + " " + shadowOf(a.operation).getRequestCode());
        }
        // Sorting is by string, so the entries come in alphabetical order of day name, with Fri
        // before Mon.
        Collections.sort(out);
        return out;
    }

    private Map<String, Long> map() {
        return App.getInstance().getMap();
    }

    private SharedPreferences stored() {
        return main.getSharedPreferences(App.KEY_STORED_DATA, Context.MODE_PRIVATE);
    }

    private void awaitStored(String key, long value) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about five seconds in all; -1 is only the default
        // for a missing key.
        for (int i = 0; i < 100 && stored().getLong(key, -1) != value; i++)
            Thread.sleep(50);
        assertEquals(value, stored().getLong(key, -1));
    }

    /** A new start: App loads the stored data again and the launcher is shown. */
    private void restart() {
        // Emptied first so that the rows afterwards come only from what onCreate loads from
        // storage.
        App.getInstance().getAlarmList().clear();
        App.getInstance().onCreate();
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        main = launcher.get();
    }

    @Test
    public void startShowsStoredAlarms() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 6);
        c.set(Calendar.MINUTE, 30);
        String[] days = {"a_Sun", "a_Mon", "a_Tues", "a_Wed", "a_Thurs", "a_Fri", "a_Sat"};
        SharedPreferences.Editor e = stored().edit();
        for (int id = 0; id < 2; id++) {
            // Writes the stored form directly: times are epoch milliseconds and "length" counts
            // the alarms. Alarm 0 is ON at 06:30 every day; alarm 1 is OFF an hour later, on
            // Sunday (d 0) and Saturday (d 6) only.
            e.putLong("id_" + id, id).putLong("A_time" + id, c.getTimeInMillis() + id * 3600000L)
                    .putLong("repeating" + id, 1).putLong("a_turn_off_on" + id, 1 - id);
            for (int d = 0; d < 7; d++)
                e.putLong(days[d] + id, id == 0 || d == 0 || d == 6 ? 1 : 0);
        }
        e.putLong("length", 2).commit();

        restart();

        // The manifest's launcher entry must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), main.getPackageManager()
                .getLaunchIntentForPackage(main.getPackageName()).getComponent().getClassName());
        assertEquals(Arrays.asList("06:30 ON Every day", "07:30 OFF Sun,Sat"), rows());
    }

    @Test
    public void addAlarm() {
        // Switches to OFF and adds Sunday to the default Monday to Friday.
        add(7, 5, R.id.turnOff, R.id.day0);

        assertEquals(Collections.singletonList("07:05 OFF Sun,Mon,Tue,Wed,Thu,Fri"), rows());
        // One weekly alarm per checked day, each coded for alarm 0, such as Sunday 1000 and Friday
        // 1500.
        assertEquals(Arrays.asList("Fri 07:05 1500", "Mon 07:05 1100", "Sun 07:05 1000",
                "Thu 07:05 1400", "Tue 07:05 1200", "Wed 07:05 1300"), scheduled());
        assertEquals(0L, (long) map().get("id_0"));
        assertEquals(0L, (long) map().get("a_turn_off_on0"));
        assertEquals(1L, (long) map().get("repeating0"));
        assertEquals(1L, (long) map().get("a_Sun0"));
        assertEquals(0L, (long) map().get("a_Sat0"));
        assertEquals("07:05", App.formatTime(map().get("A_time0")));
        assertEquals(1L, (long) map().get("length"));
    }

    @Test
    public void editAlarm() {
        add(7, 0);
        // Alarm 1 toggles Tuesday to Friday off, leaving only Monday.
        add(9, 0, R.id.day2, R.id.day3, R.id.day4, R.id.day5);

        // Row 0 is the 07:00 alarm, and the screen opens showing its time and days.
        SettingActivity s = open(row(0));
        assertEquals("07:00", ((TextView) s.findViewById(R.id.textView)).getText().toString());
        assertTrue(((CheckBox) s.findViewById(R.id.day1)).isChecked());
        s.findViewById(R.id.textView).performClick();
        setTime(8, 30);
        // Unchecks Monday on alarm 0 and switches it to OFF.
        s.findViewById(R.id.day1).performClick();
        s.findViewById(R.id.turnOff).performClick();
        s.findViewById(R.id.btnOk).performClick();
        finish(s);

        assertEquals(Arrays.asList("08:30 OFF Tue,Wed,Thu,Fri", "09:00 ON Mon"), rows());
        // Alarm 0's Monday code 1100 is gone, while alarm 1's Monday code 1101 stays as it was.
        assertEquals(Arrays.asList("Fri 08:30 1500", "Mon 09:00 1101", "Thu 08:30 1400",
                "Tue 08:30 1200", "Wed 08:30 1300"), scheduled());
        assertEquals(0L, (long) map().get("a_Mon0"));
        assertEquals(0L, (long) map().get("a_turn_off_on0"));
        assertEquals("08:30", App.formatTime(map().get("A_time0")));
    }

    @Test
    public void removeAlarm() {
        // Three alarms, one day each: 07:00 Monday, 08:00 Saturday (day1 to day5 toggle off, day6
        // on), 09:00 Sunday.
        add(7, 0, R.id.day2, R.id.day3, R.id.day4, R.id.day5);
        add(8, 0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6);
        add(9, 0, R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5);

        SettingActivity s = open(row(1));
        s.findViewById(R.id.btnRemove).performClick();
        finish(s);

        assertEquals(Arrays.asList("07:00 ON Mon", "09:00 ON Sun"), rows());
        // The last alarm moves from id 2 to id 1, so its Sunday code becomes 1001 and its keys
        // move to suffix 1.
        assertEquals(Arrays.asList("Mon 07:00 1100", "Sun 09:00 1001"), scheduled());
        assertEquals(2L, (long) map().get("length"));
        assertFalse(map().containsKey("id_2"));
        assertEquals(1L, (long) map().get("a_Sun1"));
        // the row that moved up still opens its own alarm
        s = open(row(1));
        assertEquals("09:00", ((TextView) s.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void leaveWithoutChange() {
        add(7, 0);
        List<String> rows = rows();
        List<String> alarms = scheduled();
        // Copied into a sorted TreeMap so the two strings compare without depending on hash order.
        String map = new TreeMap<String, Long>(map()).toString();

        // Three ways to leave without saving follow: back after a change, the action bar title
        // after a change, and remove on a screen opened by add.
        SettingActivity s = open(row(0));
        s.findViewById(R.id.day1).performClick();
        s.onBackPressed();
        finish(s);

        s = open(row(0));
        s.findViewById(R.id.day2).performClick();
        s.findViewById(s.getResources().getIdentifier("action_bar_title", "id", "android")).performClick();
        finish(s);

        s = open(main.findViewById(R.id.add));
        s.findViewById(R.id.btnRemove).performClick();
        finish(s);

        assertEquals(rows, rows());
        assertEquals(alarms, scheduled());
        assertEquals(map, new TreeMap<String, Long>(map()).toString());
    }

    @Test
    public void lastDayStaysChecked() {
        SettingActivity s = open(main.findViewById(R.id.add));
        // From the default Monday to Friday, these clicks uncheck Monday to Thursday and then try
        // to uncheck Friday, the last day left.
        int[] days = {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5};
        for (int id : days)
            s.findViewById(id).performClick();

        assertTrue(((CheckBox) s.findViewById(R.id.day5)).isChecked());
        assertEquals(s.getString(R.string.must_check), ShadowToast.getTextOfLatestToast());
        assertEquals(1L, App.Tmp.isFriday());
    }

    @Test
    public void advancedSettings() throws InterruptedException {
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_advanced));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AdvancedActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AdvancedActivity> c = Robolectric.buildActivity(AdvancedActivity.class, intent).setup();

        NumberPicker delayToOff = (NumberPicker) c.get().findViewById(R.id.delayToOff);
        NumberPicker keepOn = (NumberPicker) c.get().findViewById(R.id.keepOn);
        // Keep-on time is picked in minutes from 0 to 90.
        assertEquals(90, keepOn.getMaxValue());
        assertEquals(0, keepOn.getMinValue());
        // The listeners are called directly, since a plain setValue does not run them; the pickers
        // give minutes and the map holds milliseconds, so 5 becomes 300000.
        shadowOf(delayToOff).getOnValueChangeListener().onValueChange(delayToOff, 0, 5);
        shadowOf(keepOn).getOnValueChangeListener().onValueChange(keepOn, 0, 90);
        c.get().findViewById(R.id.switchClear).performClick();
        assertEquals(5 * 60000L, (long) map().get(App.KEY_WIFI_IS_NOT_ACTIVE_TO_TURN_OFF));
        assertEquals(90 * 60000L, (long) map().get(App.KEY_WIFI_IS_ACTIVE_TO_KEEP_ON));
        assertEquals(1L, (long) map().get(App.KEY_CLEAR_DISABLED_CONFIGURATION));

        // Closing the screen starts the save, so the stored values are awaited after it.
        c.pause().stop().destroy();
        awaitStored(App.KEY_WIFI_IS_ACTIVE_TO_KEEP_ON, 90 * 60000L);
        assertEquals(5 * 60000L, stored().getLong(App.KEY_WIFI_IS_NOT_ACTIVE_TO_TURN_OFF, -1));
        assertEquals(1L, stored().getLong(App.KEY_CLEAR_DISABLED_CONFIGURATION, -1));
    }

    @Test
    public void about() {
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_about));
        Intent intent = shadowOf(main).getNextStartedActivity();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        assertEquals(a.getString(R.string.app_name), a.getSupportActionBar().getTitle().toString());
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        // The about text is the first child under the content frame.
        assertEquals(a.getString(R.string.about), ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void bootSchedulesStoredAlarms() {
        add(7, 0);
        List<String> alarms = scheduled();
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Cancels everything, so only the boot broadcast can bring back the same set.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            am.cancel(a.operation);
        assertTrue(scheduled().isEmpty());

        // Delivered to whatever receivers the manifest registers for boot; the idle lets them run
        // before the check.
        main.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(alarms, scheduled());
    }

    @Test
    public void keptAcrossStarts() throws InterruptedException {
        add(7, 0, R.id.turnOff);
        shadowOf(main).clickMenuItem(R.id.action_advanced);
        AdvancedActivity a = Robolectric.buildActivity(AdvancedActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        NumberPicker keepOn = (NumberPicker) a.findViewById(R.id.keepOn);
        shadowOf(keepOn).getOnValueChangeListener().onValueChange(keepOn, 0, 10);
        List<String> rows = rows();

        // Pausing the launcher stores the alarm list, awaited here through its length key.
        launcher.pause();
        awaitStored("length", 1);
        assertEquals(10 * 60000L, stored().getLong(App.KEY_WIFI_IS_ACTIVE_TO_KEEP_ON, -1));

        restart();
        assertEquals(rows, rows());
        // Built without an intent after the restart; the picker shows minutes, so the stored 10
        // minutes reads back as 10.
        a = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        assertEquals(10, ((NumberPicker) a.findViewById(R.id.keepOn)).getValue());
    }
}
