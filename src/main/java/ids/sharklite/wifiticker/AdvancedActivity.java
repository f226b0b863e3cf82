/*
 * Lets the user edit three shared settings kept in App's map: how long Wi-Fi may stay on unused
 * before it is turned off, how long it stays on while in use, and whether disabled network
 * configurations are cleared. The pickers show whole minutes while the map keeps milliseconds, so
 * values are divided on load and multiplied on each change. Every change goes straight into the
 * shared map, and onDestroy persists the map on a background thread.
 */
package ids.sharklite.wifiticker;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;

import java.util.Map;

public class AdvancedActivity extends ActionBarActivity {

    private Map<String, Long> map;

    private NumberPicker delayToOff;
    private NumberPicker keepOn;
    private Switch switchClear;


    public AdvancedActivity() {
        // Needs App.onCreate to have run, since that is the only place getInstance's value is set.
        map = App.getInstance().getMap();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);

        delayToOff = (NumberPicker)findViewById(R.id.delayToOff);
        keepOn = (NumberPicker)findViewById(R.id.keepOn);
        switchClear = (Switch) findViewById(R.id.switchClear);

        delayToOff.setMinValue(0);
        delayToOff.setMaxValue(App.INTERVAL_MAX);
        keepOn.setMinValue(0);
        keepOn.setMaxValue(App.INTERVAL_MAX);


        long s = map.get(App.KEY_WIFI_IS_NOT_ACTIVE_TO_TURN_OFF);
        // Integer division drops leftover seconds: 150000 ms loads as 2 minutes.
        int min = (int)(s / App.INTERVAL_A_MINUTE);
        delayToOff.setValue(min);

        min = (int)(map.get(App.KEY_WIFI_IS_ACTIVE_TO_KEEP_ON) / App.INTERVAL_A_MINUTE);
        keepOn.setValue(min);

        s = map.get(App.KEY_CLEAR_DISABLED_CONFIGURATION);
        switchClear.setChecked(s == 1);



        // Listeners are added only after the initial values are set, so loading the screen does
        // not write back into the map.
        delayToOff.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // An int times a long gives a long, so 15 minutes becomes 900000 ms without
                // overflow.
                long v = newVal * App.INTERVAL_A_MINUTE;
                map.put(App.KEY_WIFI_IS_NOT_ACTIVE_TO_TURN_OFF, v);
            }
        });

        keepOn.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                long v = newVal * App.INTERVAL_A_MINUTE;
                map.put(App.KEY_WIFI_IS_ACTIVE_TO_KEEP_ON, v);
            }
        });


        switchClear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as 1 or 0 because the map holds only Long values; the receiver treats any
                // non-zero value as on.
                long l = isChecked ? 1 : 0;
                map.put(App.KEY_CLEAR_DISABLED_CONFIGURATION, l);
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_advanced, menu);
        return false;
    }

    @Override
    protected void onDestroy() {
        // Saving runs off the main thread because the save commits to storage.
        new Thread() {
            public void run() {
                App.saveData(getApplicationContext());
            }
        }.start();
        super.onDestroy();
    }
}
