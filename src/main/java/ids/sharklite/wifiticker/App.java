/*
 * Owns the shared state: one map of Long settings and alarm fields, persisted in private
 * SharedPreferences, and the list of Alarm objects rebuilt from it at start. Each alarm is stored
 * as eleven keys, a fixed prefix plus its id, written by putAlarmInMap, read back by getAlarmById
 * and dropped by removeAlarmFromMap. The static helpers reach the map through getInstance, so they
 * work only after onCreate. saveData and enableAlarm are synchronized on the class, so a save
 * never runs while alarms are being re-armed.
 */
package ids.sharklite.wifiticker;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class App extends Application {

    private static App instance;

    public static final String ALARM_RECEIVER_ACTION = "ids.sharklite.wifiticker.intent.action.ALARMRECEIVER";
    public static final String ALARM_TIME = "A_time";
    public static final String ALARM_ID = "id_";
    public static final int ALARM_TYPE = AlarmManager.RTC;
    public static final String ALARM_TO_TURN_WIFI_ON_OR_OFF = "a_turn_off_on";
    public static final String ALARM_IS_REPEATING = "repeating";
    public static final String ALARM_SUNDAY = "a_Sun";
    public static final String ALARM_MONDAY = "a_Mon";
    public static final String ALARM_TUESDAY = "a_Tues";
    public static final String ALARM_WEDNESDAY = "a_Wed";
    public static final String ALARM_THURSDAY = "a_Thurs";
    public static final String ALARM_FRIDAY = "a_Fri";
    public static final String ALARM_SATURDAY= "a_Sat";

    public static final String TAG = "tag_";
    public static final String KEY_STORED_DATA = "app_data_stored_local";

    public static final String KEY_CLEAR_DISABLED_CONFIGURATION = "clear";
    public static final String KEY_WIFI_IS_NOT_ACTIVE_TO_TURN_OFF = "IS_NOT_TO_TURN_OFF";
    public static final String KEY_WIFI_IS_ACTIVE_TO_KEEP_ON = "IS_TO_KEEP_ON";
    public static final String KEY_CLOCK_LENGTH = "length";

    /**
     * Time settings in the map are milliseconds; one minute is 60000.
     */
    public static final long INTERVAL_A_MINUTE = 60 * 1000;
    /**
     * Upper bound, in minutes, of the settings pickers.
     */
    public static final int INTERVAL_MAX = 90;


    
    private Map<String, Long> map;
    private Vector<Alarm> list = new Vector<Alarm>();




    public App() {

    }

    public static App getInstance() {
        return instance;
    }



    public Map<String, Long> getMap() {
        return map;
    }

    public Vector<Alarm> getAlarmList() {
        return list;
    }

    @Override
    public void onTerminate() {
        // Re-arms alarms before the final save.
        enableAlarm(list);

        if (saveData(getApplicationContext())) {
            // State is dropped only when the write succeeded.
            map.clear();
            map = null;
            list.clear();
            list = null;
            Tmp = null;
        }

        super.onTerminate();
    }

    @Override
    public void onCreate() {
        Tmp = null;
        instance = this;
        // Save threads and MainActivity's alarm task share the map. Changes to an alarm's keys and
        // the saves hold App's lock, so a save never sees half of an alarm.
        map = new ConcurrentHashMap<String, Long>();
        map.putAll(dataInfo(getApplicationContext()));

        // Never null here, since dataInfo fills a missing length with 0.
        long len = map.get(KEY_CLOCK_LENGTH);
        if (len > 0) {
            // Ids run from 0 to length minus 1; ids with no stored alarm give null and are
            // skipped.
            for(long i = 0; i < len; ++i) {
                Alarm a = getAlarmById(i, getApplicationContext());
                if (a != null)
                    list.add(a);
            }
        }
        super.onCreate();
    }


    public static Map<String, Long> dataInfo(Context context) {

        SharedPreferences sp = context.getSharedPreferences(KEY_STORED_DATA, Context.MODE_PRIVATE);
        Map<String, Long> map = (Map<String, Long>) sp.getAll();
        // Missing settings default to 0, which means no delay and no clearing.
        if (!map.containsKey(App.KEY_WIFI_IS_ACTIVE_TO_KEEP_ON))
            map.put(App.KEY_WIFI_IS_ACTIVE_TO_KEEP_ON, 0L);
        if (!map.containsKey(App.KEY_WIFI_IS_NOT_ACTIVE_TO_TURN_OFF))
            map.put(App.KEY_WIFI_IS_NOT_ACTIVE_TO_TURN_OFF, 0L);
        if (!map.containsKey(App.KEY_CLEAR_DISABLED_CONFIGURATION))
            map.put(App.KEY_CLEAR_DISABLED_CONFIGURATION, 0L);
        if (!map.containsKey(App.KEY_CLOCK_LENGTH))
            map.put(App.KEY_CLOCK_LENGTH, 0L);

        return map;
    }




    public static synchronized boolean saveData(Context context) {

        SharedPreferences sp = context.getSharedPreferences(KEY_STORED_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Clearing first drops stored keys no longer in the map, such as those of removed alarms,
        // before every current entry is written.
        edit.clear();

        edit.apply();
        Map<String, Long> map = App.getInstance().getMap();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            long val = map.get(key);
            edit.putLong(key, val);
        }

        // True only if the write to storage succeeded.
        return edit.commit();
    }




    public static long getTimeInMillis(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // The date, seconds and milliseconds stay those of the current moment.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }

    public static int[] getHourAndMin(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        // Index 0 is the hour on a 24-hour clock, index 1 the minute.
        return new int[] {calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE)};
    }

    public static String formatTime(long time) {
        // 24-hour form: 7:05 pm shows as "19:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(new Date(time));
    }


    public static Alarm getAlarmById(long id, Context context) {
        Alarm a = new Alarm(context);
        Map<String, Long> map = App.getInstance().getMap();
        // The id key marks the alarm as present; when it exists every other key must too, or
        // unboxing a null throws NullPointerException.
        if (!map.containsKey(App.ALARM_ID + id)) {
            a = null;
        } else {
            long isRepeating = map.get(App.ALARM_IS_REPEATING + id);
            long turnOn = map.get(App.ALARM_TO_TURN_WIFI_ON_OR_OFF + id);
            long time = map.get(App.ALARM_TIME + id);
            long d0 = map.get(App.ALARM_SUNDAY + id);
            long d1 = map.get(App.ALARM_MONDAY + id);
            long d2 = map.get(App.ALARM_TUESDAY + id);
            long d3 = map.get(App.ALARM_WEDNESDAY + id);
            long d4 = map.get(App.ALARM_THURSDAY + id);
            long d5 = map.get(App.ALARM_FRIDAY + id);
            long d6 = map.get(App.ALARM_SATURDAY + id);

            // setId comes first so the request codes exist before anything schedules.
            a.setId(id);
            a.setRepeatingAlarm(isRepeating);
            a.setTurnWifiOn(turnOn);
            a.setTimeAtMillis(time);
            a.setSunday(d0);
            a.setMonday(d1);
            a.setTuesday(d2);
            a.setWednesday(d3);
            a.setThursday(d4);
            a.setFriday(d5);
            a.setSaturday(d6);
        }
        return a;
    }


    public static void removeAlarmFromMap(long id) {

        Map<String, Long> map = App.getInstance().getMap();
        if (map.containsKey(App.ALARM_ID + id)) {
            map.remove(App.ALARM_ID + id);
            map.remove(App.ALARM_IS_REPEATING + id);
            map.remove(App.ALARM_TO_TURN_WIFI_ON_OR_OFF + id);
            map.remove(App.ALARM_TIME + id);
            map.remove(App.ALARM_SUNDAY + id);
            map.remove(App.ALARM_MONDAY + id);
            map.remove(App.ALARM_TUESDAY + id);
            map.remove(App.ALARM_WEDNESDAY + id);
            map.remove(App.ALARM_THURSDAY + id);
            map.remove(App.ALARM_FRIDAY + id);
            map.remove(App.ALARM_SATURDAY + id);
        }
    }

    public static synchronized void enableAlarm(Vector<Alarm> alarmVector) {
        if (alarmVector != null) {
            for(Alarm alarm : alarmVector) {
                if (alarm != null)
                    alarm.setTicker();
            }
        }
    }

    public static void putAlarmInMap(Alarm a) {
        if (a != null) {
            Map<String, Long> map = App.getInstance().getMap();
            long id = a.getId();
            // Keys join prefix and id, e.g. "a_Sun3" for alarm 3's Sunday flag; the id key holds
            // the id itself.
            map.put(App.ALARM_ID + id, id);
            map.put(App.ALARM_IS_REPEATING + id, a.isRepeatingAlarm());
            map.put(App.ALARM_TO_TURN_WIFI_ON_OR_OFF + id, a.isTurnWifiOn());
            map.put(App.ALARM_TIME + id, a.getTimeAtMillis());
            map.put(App.ALARM_SUNDAY + id, a.isSunday());
            map.put(App.ALARM_MONDAY + id, a.isMonday());
            map.put(App.ALARM_TUESDAY + id, a.isTuesday());
            map.put(App.ALARM_WEDNESDAY + id, a.isWednesday());
            map.put(App.ALARM_THURSDAY + id, a.isThursday());
            map.put(App.ALARM_FRIDAY + id, a.isFriday());
            map.put(App.ALARM_SATURDAY + id, a.isSaturday());
        }
    }






    public static Alarm Tmp;
}
