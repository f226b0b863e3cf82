/*
 * Wraps WifiManager and ConnectivityManager to turn Wi-Fi on and off and to find and remove a
 * saved network that is in scan range. existSavedWifiConfig scans and keeps in netId the id of a
 * saved configuration whose SSID appears among the results. clearDisabledConfig calls it first and
 * removes that network only when Wi-Fi is on and not connected.
 */
package ids.sharklite.wifiticker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public class Wifi {
	public static final boolean TURN_ON = true;
	public static final boolean TURN_OFF = false;

	private WifiManager mWifiManager;
	private List<ScanResult> mWifiList;
	private List<WifiConfiguration> mSavedWifiConfigurations;
	/**
	 * Set only when existSavedWifiConfig finds a match, and kept between calls.
	 */
	private int netId = -1;//初始化为-1
	private Context context;

	public Wifi(Context context) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		this.context = context;
	}

	//打开WIFI  
	public void open() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	//关闭WIFI  
	public void close() {
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
	}

	//判断WIFi是否打开 
	public boolean isWifiEnabled() {
		return mWifiManager.isWifiEnabled();
	}

	//查看以前是否也配置过这个网络  
	public boolean existSavedWifiConfig() {
		// Cleared first so an earlier call's results are not reused when the scan does not start.
		mWifiList = null;
		mSavedWifiConfigurations = null;
		if (mWifiManager.startScan()) {
			mWifiList = mWifiManager.getScanResults();
		}
		if (mWifiList != null && mWifiList.size() != 0) {
			// A leading quote and a quote after each SSID mean scanning A and B gives "A"B", and
			// saved configurations hold their SSID in quotes, so the quoted A matches as a
			// substring.
			String SSIDs = "\"";
			for (ScanResult sr : mWifiList) {
				SSIDs += sr.SSID + "\"";
			}
			mSavedWifiConfigurations = mWifiManager.getConfiguredNetworks();
			if (mSavedWifiConfigurations != null && mSavedWifiConfigurations.size() != 0) {
				for (WifiConfiguration config : mSavedWifiConfigurations) {
					if (SSIDs.contains(config.SSID)) {
						netId = config.networkId;
						return true;
					}
				}
			}
		}
		return false;
	}

	//removes a saved network in range while wifi is on but not connected
	public boolean clearDisabledConfig() {
		if (!existSavedWifiConfig())
			return false;
		if (!mWifiManager.isWifiEnabled())
			return false;
		if (isAnyActive())
			return false;
		if (netId == -1)
			return false;
		return mWifiManager.removeNetwork(netId);
	}

	//判断是否有已连接的wifi
	public boolean isAnyActive() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi network counts, and any state other than CONNECTED, such as connecting,
		// gives false.
		NetworkInfo.State active = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		return active == NetworkInfo.State.CONNECTED;
	}
}
