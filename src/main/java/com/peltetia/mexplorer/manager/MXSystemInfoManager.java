package com.peltetia.mexplorer.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import com.peltetia.mexplorer.model.MXApplicationInformation;
import com.peltetia.mexplorer.model.MXLocationInformation;
import com.peltetia.mexplorer.model.MXNetworkInformation;
import com.peltetia.mexplorer.model.MXSystemInformation;
import com.peltetia.mexplorer.util.MXLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the host application, the device, its network and its location through Android's APIs.
 * update() refreshes what the information screen shows; the session factories read their own
 * copies with the read methods.
 */
public class MXSystemInfoManager {

	public interface MXSystemInfoChangeListener {
		void onSystemInfoChange();
	}

	static MXSystemInfoManager _instance;

	private final ArrayList<MXSystemInfoChangeListener> _listeners = new ArrayList<MXSystemInfoChangeListener>();
	private MXApplicationInformation _appInfo;
	private MXSystemInformation _sysInfo;
	private MXNetworkInformation _netInfo;
	private volatile MXLocationInformation _locInfo;

	public static synchronized MXSystemInfoManager sharedInstance() {
		if (_instance == null) {
			_instance = new MXSystemInfoManager();
		}
		return _instance;
	}

	public void addSystemInfoListener(MXSystemInfoChangeListener listener) {
		synchronized (_listeners) {
			_listeners.add(listener);
		}
	}

	public void removeSystemInfoListener(MXSystemInfoChangeListener listener) {
		synchronized (_listeners) {
			_listeners.remove(listener);
		}
	}

	/**
	 * Application, device and network are read at once. The location and its address are looked
	 * up on a background thread, since the geocoder may go to the network; the listeners are told
	 * from that thread when it is done.
	 */
	public void update() {
		_appInfo = readAppInfo();
		_sysInfo = readSysInfo();
		_netInfo = readNetInfo();
		new Thread(new Runnable() {
			@Override
			public void run() {
				MXLocationInformation locInfo = readLocationInfo();
				if (locInfo != null) {
					readAddress(locInfo);
				}
				_locInfo = locInfo;

				ArrayList<MXSystemInfoChangeListener> listeners;
				synchronized (_listeners) {
					listeners = new ArrayList<MXSystemInfoChangeListener>(_listeners);
				}
				for (MXSystemInfoChangeListener listener : listeners) {
					listener.onSystemInfoChange();
				}
			}
		}).start();
	}

	public MXApplicationInformation getAppInfo() {
		return _appInfo;
	}

	public MXSystemInformation getSysInfo() {
		return _sysInfo;
	}

	/**
	 * Null until a position is known.
	 */
	public MXLocationInformation getLocationInfo() {
		return _locInfo;
	}

	public MXNetworkInformation getNetInfo() {
		return _netInfo;
	}

	public MXApplicationInformation readAppInfo() {
		Context context = getContext();
		PackageManager packageManager = context.getPackageManager();
		MXApplicationInformation appInfo = new MXApplicationInformation();
		appInfo.name = String.valueOf(packageManager.getApplicationLabel(context.getApplicationInfo()));
		appInfo.packageName = context.getPackageName();
		try {
			appInfo.version = packageManager.getPackageInfo(appInfo.packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			MXLog.Log(MXLog.LogType.Exception, e.getMessage());
		}
		return appInfo;
	}

	/**
	 * Sizes are formatted for display, e.g. "3.6 GB"; the disk is the data partition.
	 */
	public MXSystemInformation readSysInfo() {
		Context context = getContext();
		MXSystemInformation sysInfo = new MXSystemInformation();
		sysInfo.platform = "Android";
		sysInfo.model = Build.MANUFACTURER + " " + Build.MODEL;
		sysInfo.osVersion = Build.VERSION.RELEASE;
		sysInfo.osApi = String.valueOf(Build.VERSION.SDK_INT);
		sysInfo.cpu = TextUtils.join(", ", Build.SUPPORTED_ABIS);
		sysInfo.cpuFrequency = readCpuFrequency();

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		sysInfo.resolution = metrics.widthPixels + "x" + metrics.heightPixels;

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
		sysInfo.totalRAM = Formatter.formatFileSize(context, memoryInfo.totalMem);
		sysInfo.availableRAM = Formatter.formatFileSize(context, memoryInfo.availMem);

		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		sysInfo.totalDiskSpace = Formatter.formatFileSize(context, statFs.getTotalBytes());
		sysInfo.freeDiskSpace = Formatter.formatFileSize(context, statFs.getAvailableBytes());
		return sysInfo;
	}

	/**
	 * The Wi-Fi fields only while the active network is Wi-Fi; the carrier always (empty without
	 * a SIM). The operator code is the country code (3 digits) followed by the network code.
	 */
	public MXNetworkInformation readNetInfo() {
		Context context = getContext();
		MXNetworkInformation netInfo = new MXNetworkInformation();

		NetworkInfo active = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (active != null && active.getType() == ConnectivityManager.TYPE_WIFI) {
			WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			netInfo.ssid = String.valueOf(wifiInfo.getSSID()).replace("\"", "");
			netInfo.bssid = wifiInfo.getBSSID();
			netInfo.ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
			netInfo.macAddress = wifiInfo.getMacAddress();
		}

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		netInfo.carrierName = telephonyManager.getNetworkOperatorName();
		String operator = telephonyManager.getNetworkOperator();
		if (operator != null && operator.length() > 3) {
			netInfo.carrierCountryCode = operator.substring(0, 3);
			netInfo.carrierNetworkCode = operator.substring(3);
		}
		return netInfo;
	}

	/**
	 * The newest last known position of the enabled providers, without its address; null when
	 * none is known or location is not permitted.
	 */
	public MXLocationInformation readLocationInfo() {
		LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			MXLog.Log(MXLog.LogType.Exception, e.getMessage());
		}
		if (best == null) {
			return null;
		}
		MXLocationInformation locInfo = new MXLocationInformation();
		locInfo.latitude = String.valueOf(best.getLatitude());
		locInfo.longitude = String.valueOf(best.getLongitude());
		return locInfo;
	}

	/**
	 * Fills the address parts from the geocoder's first answer; blocks, so never on the UI thread.
	 */
	void readAddress(MXLocationInformation locInfo) {
		try {
			List<Address> addresses = new Geocoder(getContext()).getFromLocation(
					Double.parseDouble(locInfo.latitude), Double.parseDouble(locInfo.longitude), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				locInfo.feature = address.getFeatureName();
				locInfo.street = address.getThoroughfare();
				locInfo.district = address.getSubLocality();
				locInfo.city = address.getLocality();
				locInfo.country = address.getCountryName();
			}
		} catch (IOException e) {
			MXLog.Log(MXLog.LogType.Exception, e.getMessage());
		}
	}

	/**
	 * The maximum frequency of the first core as "<n> MHz", null when the kernel does not tell.
	 */
	String readCpuFrequency() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
			String khz = reader.readLine();
			reader.close();
			return (Long.parseLong(khz.trim()) / 1000) + " MHz";
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	Context getContext() {
		return MXApplicationManager.sharedInstance().getApplicationContext();
	}
}
