/*
 * Shows the shared alarm list as one clickable row per alarm, opens SettingActivity to add or edit
 * an alarm through App.Tmp, and applies the result to both the rows and the list. Each row's tag
 * ends in "_" and the alarm's list index, and getAlarmByTag reads that suffix back, so row order,
 * tag suffixes, alarm ids and list positions must stay equal. onActivityResult changes the rows on
 * the UI thread. A background task under App's lock then changes the list, the tickers and App's
 * map, and the new list length is recorded afterwards.
 */
package ids.sharklite.wifiticker;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {

	private Button btnAdd;
	private LinearLayout alarmItems;
	/**
	 * Shared with App; onPostExecute writes the alarm count into it under App.KEY_CLOCK_LENGTH.
	 */
	private Map<String, Long> map = App.getInstance().getMap();

	private Alarm tmp = App.Tmp;
	/**
	 * Row last clicked; onActivityResult and its background task read its tag to find the edited
	 * or removed alarm.
	 */
	private View checkedView;
	private Intent intent;
	/**
	 * Shared with App and changed here only inside synchronized (App.class); an alarm's position
	 * in it is also its id.
	 */
	private Vector<Alarm> list = App.getInstance().getAlarmList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		btnAdd = (Button) findViewById(R.id.add);
		alarmItems = (LinearLayout) findViewById(R.id.alarmListView);
		// Tags are built from each alarm's id, which the code keeps equal to its position in list.
		for (Alarm a : list) {
			View v = makeAlarmView(a);
			v.setTag(App.TAG + a.getId());
			alarmItems.addView(v);
		}
		btnAdd.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean flag = true;
		if (id == R.id.action_advanced) {
			intent = new Intent(this, AdvancedActivity.class);
			startActivity(intent);
		} else if (id == R.id.action_about) {
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		} else {
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	@Override
	public void onBackPressed() {
		// Saving runs on a new thread so the UI thread is not held; onDestroy also calls
		// App.enableAlarm(list) before saving.
		new Thread() {
			public void run() {
				App.saveData(getApplicationContext());
			}
		}.start();
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		new Thread() {
			public void run() {
				App.saveData(getApplicationContext());
			}
		}.start();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		new Thread() {
			public void run() {
				App.enableAlarm(list);
				App.saveData(getApplicationContext());
			}
		}.start();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.add:
			intent = new Intent(this, SettingActivity.class);
			// A null App.Tmp tells SettingActivity to create a new Alarm and start in add mode.
			App.Tmp = null;
			startActivityForResult(intent, Alarm.ADD_ALARM);
			break;
		default:
			// Any other click comes from an alarm row, since makeAlarmView gives every row this
			// listener.
			checkedView = v;
			intent = new Intent(this, SettingActivity.class);
			// SettingActivity edits a copy through App.Tmp, so the listed alarm keeps the days
			// that its scheduled alarms are cancelled by.
			App.Tmp = App.getAlarmById(getAlarmByTag(v).getId(), getApplicationContext());
			startActivityForResult(intent, Alarm.EDIT_ALARM);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		final int mod;
		// Cancelling in SettingActivity, or removing an alarm that was never saved, leaves App.Tmp
		// null, so nothing changes.
		if(App.Tmp == null) return;
		tmp = App.Tmp;
		if (requestCode == Alarm.ADD_ALARM) {
			mod = Alarm.ADD_ALARM;
			// The new alarm takes the next index: with 3 alarms it gets id 3 and tag suffix 3, and
			// list.add in the background puts it at position 3.
			tmp.setId(list.size());
			View v = makeAlarmView(tmp);
			v.setTag(App.TAG + list.size());
			alarmItems.addView(v);
		} else {
			if (requestCode == Alarm.EDIT_ALARM && resultCode == Alarm.REMOVE_ALARM) {
				mod = Alarm.REMOVE_ALARM;
				// Rows after the removed one shift down, so their tags are renumbered from its
				// index: removing index 1 of 4 rows retags the rows now at 1 and 2.
				int index = (int) getAlarmByTag(checkedView).getId();
				alarmItems.removeView(checkedView);
				int count = alarmItems.getChildCount();
				for (int i = index; i < count; i++) {
					View item = alarmItems.getChildAt(i);
					item.setTag(App.TAG + i);
				}
			} else if(requestCode == Alarm.EDIT_ALARM && resultCode == Alarm.UPDATE_ALARM) {
				mod = Alarm.UPDATE_ALARM;
				String tag = (String) checkedView.getTag();
				View v = makeAlarmView(tmp);
				v.setTag(tag);
				int index = (int) getAlarmByTag(checkedView).getId();
				// Inserting first pushes the old row to index + 1, so removing it leaves the new
				// row in the same place with the same tag.
				alarmItems.addView(v, index);
				alarmItems.removeView(checkedView);
			} else {
				// Any other result from an edit still updates the list and ticker, but the row is
				// left as it was.
				mod = Alarm.UPDATE_ALARM;
			}
		}
		new AsyncTask<Alarm, Void, Void>() {

			@Override
            protected Void doInBackground(Alarm... params) {
	            Alarm alarm = params[0];
				// Holds App's lock, as the saves and enableAlarm do, so they never see the list or
				// the map half changed.
				synchronized (App.class) {
					// mod is final so the anonymous task can still read it after onActivityResult
					// returns.
					int id = (int) alarm.getId();
					if (mod == Alarm.ADD_ALARM) {
						list.add(alarm);
						alarm.setTicker();
						App.putAlarmInMap(alarm);
					} else if(mod == Alarm.UPDATE_ALARM){
						// Still the old alarm, because list.set below has not run yet, so its
						// ticker is cancelled before the edited one is scheduled.
						Alarm t = getAlarmByTag(checkedView);
						t.cancel();
						alarm.setTicker();
						list.set(id, alarm);
						App.putAlarmInMap(alarm);
					} else if (mod == Alarm.REMOVE_ALARM) {
						// Entries after id move down one place, so the last map slot is dropped,
						// and each later alarm is cancelled, given its new index as id and
						// scheduled again; with 4 alarms and id 1, slot 3 is dropped and the
						// alarms moving to 1 and 2 are put back.
						list.get(id).cancel();
						//App.Tmp永远不会为null；
						App.removeAlarmFromMap(list.size() - 1);//id从0开始
						list.remove(id);
						for (int i = id; i < list.size(); i++) {
							Alarm t = list.get(i);
							t.cancel();
							t.setId(i);
							t.setTicker();
							App.putAlarmInMap(t);
						}
					}
				}
	            return null;
            }
			
			@Override
			protected void onPostExecute(Void aVoid) {
				// Runs on the UI thread after the background change, so len already counts an
				// added or removed alarm.
				long len = list.size();
				map.put(App.KEY_CLOCK_LENGTH, len);
				super.onPostExecute(aVoid);
			}
			
		}.execute(tmp);
	}

	private Alarm getAlarmByTag(View v) {
		// Only the part after the last "_" is parsed, and it must be a valid index into list.
		String[] s1 = ((String) v.getTag()).split("_");
		int i = Integer.valueOf(s1[s1.length - 1]);
		return list.get(i);
	}

	private View makeAlarmView(Alarm a) {
		LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_datacell, null);
		TextView time = (TextView) ll.findViewById(R.id.time);
		TextView turn = (TextView) ll.findViewById(R.id.turn);
		TextView days = (TextView) ll.findViewById(R.id.days);
		time.setText(App.formatTime(a.getTimeAtMillis()));
		String txt;
		// isTurnWifiOn returns a long; only 1 shows the on text, any other value the off text.
		if (a.isTurnWifiOn() == 1L) {
			txt = this.getResources().getString(R.string.on);
		} else {
			txt = this.getResources().getString(R.string.off);
		}
		turn.setText(txt.toUpperCase());
		txt = "";
		ArrayList<String> s = new ArrayList<String>();
		// The seven flags map in order to the d0 to d6 strings. All seven give the everyday
		// string; otherwise the set ones are joined with commas, so flags 1 and 3 alone give the
		// d1 text, a comma, then the d3 text.
		boolean[] flag = a.getRepeatingDays();
		if (flag[0])
			s.add(this.getResources().getString(R.string.d0));
		if (flag[1])
			s.add(this.getResources().getString(R.string.d1));
		if (flag[2])
			s.add(this.getResources().getString(R.string.d2));
		if (flag[3])
			s.add(this.getResources().getString(R.string.d3));
		if (flag[4])
			s.add(this.getResources().getString(R.string.d4));
		if (flag[5])
			s.add(this.getResources().getString(R.string.d5));
		if (flag[6])
			s.add(this.getResources().getString(R.string.d6));
		if (s.size() == 7) {
			txt = this.getResources().getString(R.string.everyday);
		} else {
			for (int i = 0; i < s.size(); i++) {
				txt += s.get(i);
				if (i != s.size() - 1)
					txt += ",";
			}
		}
		days.setText(txt);
		ll.setOnClickListener(this);
		return ll;
	}
	
}
