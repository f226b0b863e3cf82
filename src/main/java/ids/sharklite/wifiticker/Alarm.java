/*
 * Schedules one Wi-Fi on or off alarm with AlarmManager, either weekly on chosen days or once. Its
 * id yields one broadcast request code per weekday, and each weekday flag lives both in its own
 * field and in repeatingDays, which the setters keep in step. setTicker combines the stored hour
 * and minute with the chosen days, rolls any past time forward and registers broadcasts that carry
 * the on/off flag; cancel removes the same broadcasts. Flags are exchanged as longs, 1 or 0, to
 * match App's map.
 */
package ids.sharklite.wifiticker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class Alarm {
    public static final int UPDATE_ALARM    = 0;
    public static final int ADD_ALARM       = 1;
    public static final int EDIT_ALARM      = 2;
    public static final int REMOVE_ALARM    = 3;


    private AlarmManager alarmManager;
    private Context context;

    private static final int DAYS = 7;

    private boolean repeatingAlarm = true;

    // Sunday = 0, Monday = 1, Tuesday = 2, Wednesday = 3,
    // Thursday = 4, Friday = 5, Saturday = 6
    private boolean sunday = false;
    private boolean monday = true;
    private boolean tuesday = true;
    private boolean wednesday = true;
    private boolean thursday = true;
    private boolean friday = true;
    private boolean saturday = false;

    /**
     * Filled from the day fields once, at construction; after that each day setter updates both
     * the field and its slot here.
     */
    private boolean[] repeatingDays = {sunday, monday, tuesday, wednesday,
                                        thursday, friday, saturday};

    private int[] dayOfWeek = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
                Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};

    /**
     * One code per weekday, filled by buildRequestCodes when setId runs; until then every code is
     * 0.
     */
    private int[] requestCode = new int[DAYS];


    private boolean turnWifiOn = true;
    private long id;

    private long timeAtMillis;



    public void setTimeAtMillis(long timeAtMillis) {
        this.timeAtMillis = timeAtMillis;
    }
    public long getTimeAtMillis() {
        return timeAtMillis;
    }


    public boolean[] getRepeatingDays() {
        return this.repeatingDays;
    }

    public Alarm(Context context) {
        this.context = context;
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    public void setId(long id) {
        // Request codes depend on the id, so setId must come before scheduling or cancelling.
        this.id = id;
        buildRequestCodes();
    }
    public long getId() {
        return id;
    }

    public void cancel() {
        // Only days flagged at this moment are cancelled, so day flags should be changed after
        // cancel, or the old days stay scheduled.
        for(int i = 0; i < repeatingDays.length; ++i)
            if (repeatingDays[i])
                alarmManager.cancel(operations(requestCode[i]));
    }

    private void setRepeatingDayOfWeek(long triggerAtMillis, int days, PendingIntent operation) {
        // one day in milliseconds times the number of days
        long interval = days * AlarmManager.INTERVAL_DAY;
        long curr = System.currentTimeMillis();
        // Steps forward a whole week until the time is not in the past: a Monday 08:00 that
        // already passed this week becomes next Monday 08:00.
        while (triggerAtMillis < curr)
            triggerAtMillis += interval;
        // Overwrites the shared field, so after several days it holds the time of the last day
        // scheduled.
        timeAtMillis = triggerAtMillis;
        alarmManager.setRepeating(AlarmManager.RTC, triggerAtMillis, interval, operation);
    }


    private void set(long triggerAtMillis, PendingIntent operation) {
        long curr = System.currentTimeMillis();
        // A one-time alarm whose time has passed today moves to the same time tomorrow.
        while (triggerAtMillis < curr)
            triggerAtMillis += AlarmManager.INTERVAL_DAY;
        timeAtMillis = triggerAtMillis;
        alarmManager.set(AlarmManager.RTC, triggerAtMillis, operation);
    }



    private void setTicker(long triggerAtMillis) {

        if (repeatingAlarm) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(triggerAtMillis);
            // With Sunday first, setting DAY_OF_WEEK picks that day inside the Sunday-to-Saturday
            // week holding the trigger time; days already past land in the past and
            // setRepeatingDayOfWeek moves them a week on.
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            
            for(int i = 0; i < repeatingDays.length; ++i) {
                if (repeatingDays[i]) {
                    PendingIntent operation = operations(requestCode[i]);
                    calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek[i]);
                    setRepeatingDayOfWeek(calendar.getTimeInMillis(), DAYS, operation);
                }
            }

        } else {
            // A one-time alarm reuses the Sunday slot and its request code, and marks only that
            // slot so cancel finds it.
            repeatingDays = new boolean[DAYS];
            repeatingDays[0] = true;
            set(triggerAtMillis, operations(requestCode[0]));
        }

    }

    public void setTicker() {
        // Starts from the current moment, so the date, seconds and milliseconds are now's and only
        // the hour and minute come from the stored time.
        Calendar c = Calendar.getInstance();
        int[] hm = App.getHourAndMin(timeAtMillis);
        c.set(Calendar.HOUR_OF_DAY, hm[0]);
        c.set(Calendar.MINUTE, hm[1]);

        setTicker(c.getTimeInMillis());
    }




    private void buildRequestCodes() {
        for (int i = 0; i< requestCode.length; ++i) {
            // Joins 1, the day index, 0 and the id: id 42 on Tuesday (index 2) gives the text
            // 12042 and so code 12042. Integer.valueOf throws NumberFormatException once the text
            // passes the int range.
            String txt = Integer.toString(1) + Integer.toString(i) +
                            Integer.toString(0) + Long.toString(id);
            requestCode[i] = Integer.valueOf(txt);
        }
    }

    private PendingIntent operations(int reqCode) {
        // AlarmManager matches on action and request code, not extras; FLAG_UPDATE_CURRENT
        // replaces the extras of an existing match, so the latest on/off flag is the one sent.
        Intent intent = new Intent(App.ALARM_RECEIVER_ACTION);
        intent.putExtra(App.ALARM_TO_TURN_WIFI_ON_OR_OFF, turnWifiOn);
        return PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Sunday = 0, Monday = 1, Tuesday = 2, Wednesday = 3,
    // Thursday = 4, Friday = 5, Saturday = 6

    public long isSunday() {
        return sunday ? 1 : 0;
    }

    public void setSunday(long sunday) {
        // Any value other than 1 counts as false; the same holds for every setter below.
        this.sunday = sunday == 1;
        repeatingDays[0] = this.sunday;

    }

    public long isMonday() {
        return monday ? 1 : 0;
    }

    public void setMonday(long monday) {
        this.monday = monday == 1;
        repeatingDays[1] = this.monday;
    }

    public long isTuesday() {
        return tuesday ? 1 : 0;
    }

    public void setTuesday(long tuesday) {
        this.tuesday = tuesday == 1;
        repeatingDays[2] = this.tuesday;
    }

    public long isWednesday() {
        return wednesday ? 1 : 0;
    }

    public void setWednesday(long wednesday) {
        this.wednesday = wednesday == 1;
        repeatingDays[3] = this.wednesday;
    }

    public long isThursday() {
        return thursday ? 1 : 0;
    }

    public void setThursday(long thursday) {
        this.thursday = thursday == 1;
        repeatingDays[4] = this.thursday;
    }

    public long isFriday() {
        return friday ? 1 : 0;
    }

    public void setFriday(long friday) {
        this.friday = friday == 1;
        repeatingDays[5] = this.friday;
    }

    public long isSaturday() {
        return saturday ? 1 : 0;
    }

    public void setSaturday(long saturday) {
        this.saturday = saturday == 1;
        repeatingDays[6] = this.saturday;
    }

    public long isRepeatingAlarm() {
        return repeatingAlarm ? 1 : 0;
    }

    public void setRepeatingAlarm(long repeatingAlarm) {
        this.repeatingAlarm = repeatingAlarm == 1;
    }


    public long isTurnWifiOn() {
        return turnWifiOn ?  1 : 0;
    }

    public void setTurnWifiOn(long turnWifiOn) {
        this.turnWifiOn = turnWifiOn == 1;
    }

}
