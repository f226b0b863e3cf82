/*
 * Edits the alarm held in App.Tmp, or a new one when App.Tmp is null, and returns a result code
 * that MainActivity.onActivityResult reads together with App.Tmp. A new alarm opens the time
 * picker at once and starts with mode ADD_ALARM; an existing one keeps mode 0 until OK or remove
 * sets it. Check boxes, radio buttons and the time picker write straight into the alarm, so back
 * or a tap on the title clears App.Tmp to discard the edits. OK keeps the edits, and remove asks
 * MainActivity to delete the alarm.
 */
package ids.sharklite.wifiticker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public class SettingActivity extends Activity implements View.OnClickListener {

	private TextView txtTime;
	private ImageButton btnRemove, btnOk;
	private CheckBox d0, d1, d2, d3, d4, d5, d6;
	private RadioButton turnOn, turnOff;
	private RadioGroup turn;
	private Intent intent;
	private Alarm alarm;
	private boolean isNewAlarm;
	private Calendar cal = Calendar.getInstance();
	/**
	 * Result code sent by goBack: ADD_ALARM for a new alarm, UPDATE_ALARM after OK, REMOVE_ALARM
	 * after remove, otherwise 0.
	 */
	private int mode;//返回标记

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this comes before
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33000000")));
		actionBar.setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setting);

		isNewAlarm = false;
		//if user pressed "+" button, make sure App.Tmp is null.
		if (App.Tmp == null) {
			App.Tmp = new Alarm(this.getApplicationContext());
			mode = Alarm.ADD_ALARM;
			isNewAlarm = true;
		}
		alarm = App.Tmp;
		if (isNewAlarm) {
			// The dialog is shown before init, but its callback only runs once the user sets a
			// time, by which point init has found txtTime.
			pickTime();
		}
		init();

		// txtTime exists only after init, so its size is set last.
		txtTime.setTextSize(60.0f);
	}

	private void pickTime() {
		// The picker opens at the alarm's current hour and minute, in 24-hour mode.
		int[] hm = App.getHourAndMin(alarm.getTimeAtMillis());
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker v, int h, int m) {
				// Only the chosen hour and minute are kept; App.getTimeInMillis builds the stored
				// time from them.
				long t = App.getTimeInMillis(h, m);
				txtTime.setText(App.formatTime(t));
				alarm.setTimeAtMillis(t);
			}
		}, hm[0], hm[1], true).show();
	}

	private void init() {
		txtTime = (TextView) findViewById(R.id.textView);
		btnRemove = (ImageButton) findViewById(R.id.btnRemove);
		btnOk = (ImageButton) findViewById(R.id.btnOk);
		turnOn = (RadioButton) findViewById(R.id.turnOn);
		turnOff = (RadioButton) findViewById(R.id.turnOff);
		turn = (RadioGroup) findViewById(R.id.isOnOrOff);

		d0 = (CheckBox) findViewById(R.id.day0);
		d1 = (CheckBox) findViewById(R.id.day1);
		d2 = (CheckBox) findViewById(R.id.day2);
		d3 = (CheckBox) findViewById(R.id.day3);
		d4 = (CheckBox) findViewById(R.id.day4);
		d5 = (CheckBox) findViewById(R.id.day5);
		d6 = (CheckBox) findViewById(R.id.day6);

		txtTime.setOnClickListener(this);
		btnRemove.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		// The boxes and radio buttons are set before their listeners are attached, so loading the
		// alarm's values does not write them back into it.
		d0.setChecked(alarm.isSunday() == 1);
		d1.setChecked(alarm.isMonday() == 1);
		d2.setChecked(alarm.isTuesday() == 1);
		d3.setChecked(alarm.isWednesday() == 1);
		d4.setChecked(alarm.isThursday() == 1);
		d5.setChecked(alarm.isFriday() == 1);
		d6.setChecked(alarm.isSaturday() == 1);

		d0.setOnCheckedChangeListener(new CheckedListener());
		d1.setOnCheckedChangeListener(new CheckedListener());
		d2.setOnCheckedChangeListener(new CheckedListener());
		d3.setOnCheckedChangeListener(new CheckedListener());
		d4.setOnCheckedChangeListener(new CheckedListener());
		d5.setOnCheckedChangeListener(new CheckedListener());
		d6.setOnCheckedChangeListener(new CheckedListener());

		if (alarm.isTurnWifiOn() == 1) {
			turnOn.setChecked(true);
		} else {
			turnOff.setChecked(true);
		}
		txtTime.setText(App.formatTime(alarm.getTimeAtMillis()));
		turn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup switchButton, int checked) {
				if (checked == R.id.turnOn)
					alarm.setTurnWifiOn(1L);
				else if (checked == R.id.turnOff)
					alarm.setTurnWifiOn(0L);
			}
		});
		// Looks up the framework's action bar title view by name, so that tapping the title acts
		// like back.
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		View tvTitle = this.findViewById(titleId);
		// the framework action bar may not expose a title view
		if (tvTitle != null) {
			tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SettingActivity.this.cancel();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_setting, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	private void cancel() {
		// With App.Tmp cleared, MainActivity.onActivityResult returns before changing anything,
		// whatever result code is sent.
		App.Tmp = null;
		goBack();
	}

	private void remove() {
		mode = Alarm.REMOVE_ALARM;
		// A new alarm has nothing to delete, so clearing App.Tmp makes MainActivity skip it; an
		// existing alarm keeps App.Tmp, so MainActivity goes on to remove its row.
		if (isNewAlarm) {
			App.Tmp = null;
		}
		goBack();
	}

	private void ok() {
		// For a new alarm, MainActivity adds it whatever the result code, since it checks the
		// request code ADD_ALARM first.
		mode = Alarm.UPDATE_ALARM;
		goBack();
	}

	private void goBack() {
		intent = new Intent(this, MainActivity.class);
		// Every exit goes through here; finish hands mode to MainActivity.onActivityResult.
		setResult(mode, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.textView:
			pickTime();
			break;
		case R.id.btnRemove:
			remove();
			break;
		case R.id.btnOk:
			ok();
			break;
		default:
			break;
		}
	}

	// keeps at least one repeating day checked
	private class CheckedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			int id = button.getId();
			// The alarm stores each day as a long, 1 for checked and 0 for unchecked; day0 is
			// Sunday and day6 is Saturday.
			long i = checked ? 1 : 0;
			switch (id) {
			case R.id.day0:
				alarm.setSunday(i);
				break;
			case R.id.day1:
				alarm.setMonday(i);
				break;
			case R.id.day2:
				alarm.setTuesday(i);
				break;
			case R.id.day3:
				alarm.setWednesday(i);
				break;
			case R.id.day4:
				alarm.setThursday(i);
				break;
			case R.id.day5:
				alarm.setFriday(i);
				break;
			case R.id.day6:
				alarm.setSaturday(i);
				break;
			default:
				break;
			}
			// Counts the checked days after the change, so unchecking the only remaining day gives
			// d = 0.
			boolean[] bools = alarm.getRepeatingDays();
			int d = 0;
			for (boolean b : bools) {
				if (b) {
					d++;
				}
			}
			// The last day was just unchecked, so it is checked again. setChecked does not call
			// this listener from inside it, so it is called here: it sets the day back to 1 and
			// finds d = 1, so it does not loop.
			if (d == 0) {
				Toast.makeText(SettingActivity.this, getString(R.string.must_check), Toast.LENGTH_LONG).show();
				button.setChecked(true);
				onCheckedChanged(button, true);
			}
		}
	}

}
