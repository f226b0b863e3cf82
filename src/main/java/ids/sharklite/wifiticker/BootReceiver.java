/*
 * On any broadcast it receives, re-arms each alarm in App's list through App.enableAlarm, which
 * skips null entries.
 */
package ids.sharklite.wifiticker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Vector;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Vector<Alarm> list = App.getInstance().getAlarmList();
        App.enableAlarm(list);
    }
}
