/*
 * Application-wide holder: it keeps a static reference to itself, shared flags and settings that
 * activities read through getInstance, and a list of activities for exitApp. At startup it opens
 * the location preferences, registers a lifecycle listener that counts started activities, and
 * reflectively sets a hidden-API flag. When the started count drops to zero the time is recorded;
 * the next activity start after at least 20 seconds opens ResumeActivity, but only if two consent
 * flags in the my_config preferences are true.
 */
package com.dralario.passview.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.dralario.passview.entity.HostInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

	/**
	 * Assigned in onCreate, so getInstance returns the running application object once onCreate
	 * has run.
	 */
	private static MyApplication instance;
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Opened once at startup, so locationConfig and locationEditor are non-null for any code
		// that runs after onCreate.
		locationConfig = getSharedPreferences("location_config", MODE_PRIVATE);
		locationEditor = locationConfig.edit();
		//注册Activity生命周期监听
		registerLifecycleCallbacks();
		disableHiddenApiWarning();
	}

	/**
	 * Filled only through addActivity; exitApp finishes every entry in insertion order.
	 */
	public List<Activity> activities = new ArrayList<Activity>();
	public Intent projectionIntent;
    public int resultCode;
    public String shareUrl;
    public String apkUrl = "http://down.360safe.com/360kan/360kan_android.apk";
    public boolean needScore = false;
    public boolean needsAgreement = false;
    public boolean adsEnabled = false;
    public boolean showAds = false;
    public int adMode = 2;
	public int startCount = 0;
	private long backgroundTime;
	/**
	 * Number of activities between onStart and onStop; zero means the whole app is in the
	 * background.
	 */
	private int startedCount = 0;
	/**
	 * Set when the app goes to the background and cleared by the next activity start, so the
	 * resume check runs once per return.
	 */
	private boolean shouldResume = false;
	public boolean configLoaded = false;
	public boolean isFirstLaunch = false;
    public MediaProjectionManager projectionManager;
    public boolean useTtSplash = true;
	public int adType = 2;

	public static MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	private void registerLifecycleCallbacks() {
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

			@Override public void onActivityStarted(Activity activity) {
				startedCount++;
				if (shouldResume) showResumeIfNeeded(activity);
			}

			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override public void onActivityResumed(Activity activity) {}

			@Override public void onActivityStopped(Activity activity) {
				startedCount--;
				// Only the last stop, where the count reaches 0, marks the background, so
				// switching between activities never does because the new one starts before the
				// old one stops.
				if (startedCount == 0) markBackground(activity);
			}

			@Override public void onActivityPaused(Activity activity) {}
			@Override public void onActivityDestroyed(Activity activity) {}
		});
	}

	private void markBackground(Activity activity) {
		shouldResume = true;
		backgroundTime = System.currentTimeMillis();
	}

	private void showResumeIfNeeded(Activity activity) {
		shouldResume = false;

		long now = System.currentTimeMillis();
		long elapsed = now - backgroundTime;

		// For example, returning 15 seconds after going to the background stops here; returning
		// after 25 seconds goes on to the checks below.
		if (elapsed < 20 * 1000) return;

		// SP检查
		SharedPreferences sp = getSharedPreferences("my_config", MODE_PRIVATE);
		boolean agreed = sp.getBoolean("agree_agreement", false);
		boolean permissionRequested = sp.getBoolean("permission_has_requested", false);

		// Both the agreement flag and the permission-request flag must be true before the resume
		// screen is shown.
		if (!agreed || !permissionRequested) return;

		activity.startActivity(new Intent(this, ResumeActivity.class));
	}

	///////////////////地理位置相关配置

	private SharedPreferences.Editor locationEditor;
	private SharedPreferences locationConfig;
	public void addActivity(Activity activity) {
		activities.add(activity);
	}
	/**
	 * Applies only on Android 9 and later; any reflection failure is caught and printed, so
	 * startup continues.
	 */
	public void disableHiddenApiWarning() {
		// Android 9+ 才需要处理
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return;
		}

		try {
			Class<?> clazz = Class.forName("android.app.ActivityThread");
			Method currentActivityThread =
					clazz.getDeclaredMethod("currentActivityThread");
			currentActivityThread.setAccessible(true);
			Object activityThread = currentActivityThread.invoke(null);

			Field field =
					clazz.getDeclaredField("mHiddenApiWarningShown");
			field.setAccessible(true);
			field.setBoolean(activityThread, true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void exitApp() {
		for (Activity activity : activities) {
			activity.finish();
		}
		System.exit(0);
	}
    public String cameraScannerUrl = "http://api.example/service/";
    public List<HostInfo> items = new ArrayList<HostInfo>();
}
