/*
 * Switches Wi-Fi when an alarm broadcast arrives. An on broadcast opens Wi-Fi, waits for it, and
 * if no network becomes active schedules a later off broadcast; an off broadcast is put off by the
 * keep-on delay while a network is active, and otherwise optionally clears disabled configurations
 * and closes Wi-Fi. Per-call state sits in fields that setDelayAlarm reads, so onReceive sets them
 * before calling it.
 */
package ids.sharklite.wifiticker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class AlarmReceiver extends BroadcastReceiver {

    private final static long SLEEP_TIME = 3 * 1000;    // 3 seconds

    private AlarmManager alarmManager;
    private Context context;

    private Wifi wifi;
    private boolean turnOn;
    private boolean delayed;

    private Map<String, Long> map;

    public AlarmReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        if (App.ALARM_RECEIVER_ACTION.equals(intent.getAction())) {

            this.context = context;
            map = App.getInstance().getMap();

            turnOn = intent.getBooleanExtra(App.ALARM_TO_TURN_WIFI_ON_OR_OFF, false);

            wifi = new Wifi(context);

            if (turnOn) {
                wifi.open();

                // Waits in 3-second steps, at least 5 and until Wi-Fi is on, but at most 10, well
                // within the time a receiver is given. An interrupt ends the wait.
                int n = 0;
                while ((!wifi.isWifiEnabled() || n < 5) && n < 10) {
                    n = n + 1;
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }

                // If a network is already active, Wi-Fi stays on until some later off alarm.
                if (!wifi.isAnyActive()) {
                    setDelayAlarm();
                }

            } else {
                delayed = false;
                if (wifi.isAnyActive()) {
                    // The delayed broadcast is an off one, so it comes back through this branch
                    // and is put off again for as long as a network stays active.
                    delayed = setDelayAlarm();
                }
                if (!delayed) {
                    if (map.get(App.KEY_CLEAR_DISABLED_CONFIGURATION) != 0)
                        wifi.clearDisabledConfig();
                    wifi.close();
                }
            }


            wifi = null;
            alarmManager = null;

        }

    }



    private boolean setDelayAlarm() {

        long time = turnOn ? map.get(App.KEY_WIFI_IS_NOT_ACTIVE_TO_TURN_OFF)
                : map.get(App.KEY_WIFI_IS_ACTIVE_TO_KEEP_ON);

        boolean delay;
        // A setting of 0 means no delay: the off path then closes Wi-Fi at once, and the on path
        // schedules nothing.
        if (time == 0) {
            delay = false;
        } else {
            time += System.currentTimeMillis();
            delay =true;
            Intent intent = new Intent(App.ALARM_RECEIVER_ACTION);
            intent.putExtra(App.ALARM_TO_TURN_WIFI_ON_OR_OFF, false);
            // Separate codes keep the two delayed alarms from replacing each other; codes built by
            // Alarm start with 1 and have at least four digits, so they never match these.
            int reqCode = turnOn ? 21 : 22;
            PendingIntent operation = PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, time, operation);
        }
        return delay;
    }



}
