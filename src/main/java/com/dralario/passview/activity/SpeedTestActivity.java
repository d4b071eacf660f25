/*
 * Measures download speed on Wi-Fi by streaming a remote file on a worker thread for up to ten
 * seconds while a once-per-second timer samples the received-byte counter. The timer and the
 * worker thread both post numbered messages to one UI-thread handler. The handler averages the
 * timer samples into the speed label, keeps the top speed, moves the gauge needle and switches the
 * button between start and stop. A second timer pings a host every three seconds during a test and
 * shows the delay. When no file URL is known, a press first fetches an online config that supplies
 * it. The testing flag and the byte/time baseline are shared between the UI thread and the timer
 * thread.
 */
package com.dralario.passview.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.net.HttpFetcher;
import com.dralario.passview.ads.PingTester;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedTestActivity extends BaseActivity {
	private Button startButton;
	private ImageView needleView;
	private TextView speedView;
	private TextView topSpeedView;
	private TextView delayView;

	private SpeedTestThread speedThread;
	private PingTester pingTester;
	private String fileUrl;
	private boolean testing = false;
	private long lastRxBytes = 0;
	private long lastSampleTime = 0;
	/**
	 * Highest speed of the current test in kb/s, from either per-second samples or the download
	 * thread's running average; reset on each press.
	 */
	private long topSpeedKb;
	/**
	 * Angle the needle currently rests at, where each animation starts; -35 is what speedToAngle
	 * returns for 0 kb/s.
	 */
	private long needleAngle = -35;
	private long sampleTotal = 0; // unit kb/s
	/**
	 * Per-second samples of the current test, averaged for the speed label and cleared on each
	 * press.
	 */
	private List<Long> samples = new ArrayList<Long>(); // unit kb/s
	private Timer speedTimer;
	private Timer pingTimer;

	/**
	 * Runs on the UI thread and dispatches on what: 1 per-second sample, 7 download error, 8
	 * ten-second limit reached, 9 download progress speed, 10 and 11 button into stop or start
	 * mode, 12 download thread exit, 13 ping delay.
	 */
	private Handler messageHandler = new Handler() {
		// Last per-second sample, converted from bytes/s to kb/s by dividing by 1024.
		long lastKb = 0; // unit kb/s

		@SuppressLint("SetTextI18n")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				lastKb = Long.parseLong(msg.obj.toString()) / 1024;
				// Outside a test the timer sends 0, so only the needle moves back to rest and the
				// labels keep the last test's values.
				if (testing) {
					samples.add(lastKb);
					sampleTotal = 0;
					for (Long speed : samples) {
						sampleTotal += speed;
					}

					// The label shows the mean of all samples so far, e.g. samples 100 and 300
					// give 400 / 2 = 200.0kb/s, and a mean of 2048 shows as 2.0mb/s.
					double avgKb = new BigDecimal(sampleTotal).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					avgKb = avgKb / samples.size();
					if (avgKb >= 1024) {
						double avgMb = new BigDecimal(avgKb / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
						speedView.setText(avgMb + "mb/s");
					} else {
						avgKb = new BigDecimal(avgKb).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
						speedView.setText(avgKb + "kb/s");
					}

					// The peak here uses the single latest sample, not the mean, so it can exceed
					// the averaged label.
					if (topSpeedKb < lastKb) {
						topSpeedKb = lastKb;
						if (topSpeedKb < 1024) {
							topSpeedView.setText(topSpeedKb + "kb/s");
						} else {
							double topSpeedMb = topSpeedKb;
							topSpeedMb = new BigDecimal(topSpeedMb / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
							topSpeedView.setText(topSpeedMb + "mb/s");
						}
					}
				}

				updateNeedle(lastKb);
				break;
			case 7:
				// Only the current test's thread ends the test; an older one's message does not.
				if (msg.obj == speedThread)
					stopSpeedTest();
				break;
			case 9:
				// arg1 is the download thread's average bytes/s since its start, e.g. 250000
				// becomes 244 kb/s.
				int speedKb = msg.arg1 / 1024;
				if (topSpeedKb < speedKb) {
					topSpeedKb = speedKb;
					if (topSpeedKb < 1024) {
						topSpeedView.setText(topSpeedKb + "kb/s");
					} else {
						double topSpeedMb = topSpeedKb;
						topSpeedMb = new BigDecimal(topSpeedMb / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
						topSpeedView.setText(topSpeedMb + "mb/s");
					}
				}
				break;
			case 8:
				double topSpeedMb = topSpeedKb * 10.0;
				topSpeedMb = new BigDecimal(topSpeedMb / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				// Ten-second limit reached; ends the test only if the message comes from the
				// current thread.
				if (msg.obj == speedThread)
					stopSpeedTest();
				break;
			case 10:
				// Test running: the same button now stops it.
				startButton.setText("停止测速");
				startButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						stopSpeedTest();
					}
				});
				break;
			case 11:
				// Idle again: the button starts a new test.
				startButton.setText("开始测速");
				startButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startSpeedTest();
					}
				});
				break;
			case 12:
				if (msg.obj == speedThread)
					stopSpeedTest();
				break;
			case 13:
				delayView.setText(msg.obj + "ms");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed_test);
		super.setupTitleBar("网络测速");

		startButton = findViewById(R.id.btn_start);
		needleView = findViewById(R.id.iv_needle);
		speedView = findViewById(R.id.tv_speed);
		topSpeedView = findViewById(R.id.tv_top_speed);
		delayView = findViewById(R.id.tv_delayed);

		TimerTask speedTimerTask = new TimerTask() {

			@Override
			public void run() {
				reportSpeed();
			}
		};
		// Baseline for the first timer sample; startSpeedThread takes a fresh one when a test
		// begins.
		lastRxBytes = getRxBytes();
		lastSampleTime = System.currentTimeMillis();
		speedTimer = new Timer();
		// Fires every second for the activity's life whether or not a test runs; reportSpeed runs
		// on the timer's own thread and hands its result to the handler.
		speedTimer.schedule(speedTimerTask, 1000, 1000);

		// Each ping result goes to the UI thread as message 13 with the delay in ms.
		pingTester = new PingTester(getApplicationContext(), "www.baidu.com", new PingTester.PingListener() {
			@Override
			public void onPingResult(long delayed, int pingResultCode) {
				Message msg = messageHandler.obtainMessage();
				msg.what = 13;
				msg.obj = delayed;
				msg.sendToTarget();
			}

			@Override
			public void onNetworkUnavailable() {
			}
		});
		TimerTask pingTimerTask = new TimerTask() {

			@Override
			public void run() {
				// Pings only during a test, every three seconds after a one-second delay.
				if (SpeedTestActivity.this.testing)
					if (pingTester != null) {
						pingTester.start();
					}
			}
		};
		pingTimer = new Timer();
		pingTimer.schedule(pingTimerTask, 1000, 3000);

		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSpeedTest();
			}
		});

		// adType 2 and 1 pick different banner slots; any other value loads no banner.
		if (MyApplication.getInstance().adType == 2) {
			loadBanner("AD_SLOT_ID_PLACEHOLDER_A");
		} else if (MyApplication.getInstance().adType == 1) {
			loadBanner("AD_SLOT_ID_PLACEHOLDER_B");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both timers and the pinger so they no longer post to the handler after the
		// activity is gone.
		speedTimer.cancel();
		pingTimer.cancel();
		pingTester.quit();
	}

	private long getRxBytes() {
		// Returns 0 when per-app traffic stats are unsupported; otherwise the device-wide received
		// total, so the measured speed includes all traffic on the device, not only the download.
		if (TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED) {
			return 0;
		}
		return TrafficStats.getTotalRxBytes();
	}

	private void reportSpeed() {
		Message msg;
		if (SpeedTestActivity.this.testing) {
			long curRxBytes = getRxBytes();
			long currentTimeMillis = System.currentTimeMillis();
			// Bytes received since the last sample scaled to one second, e.g. 300000 bytes over
			// 1200 ms gives 250000 bytes/s; the baseline then moves to now.
			long bytesPerSec = (curRxBytes - lastRxBytes) * 1000 / (currentTimeMillis - lastSampleTime);
			lastSampleTime = currentTimeMillis;
			lastRxBytes = curRxBytes;
			msg = messageHandler.obtainMessage();
			msg.what = 1;
			msg.obj = bytesPerSec;
			messageHandler.sendMessage(msg);
		} else {
			msg = messageHandler.obtainMessage();
			msg.what = 1;
			// Idle ticks report zero so the needle returns to its rest angle.
			msg.obj = 0L;
			messageHandler.sendMessage(msg);
		}
	}

	private void startSpeedTest() {
		// Counters are reset on every press, even when no test starts because Wi-Fi is off.
		sampleTotal = 0;
		samples.clear();

		topSpeedKb = 0;
		topSpeedView.setText("0kb/s");

		Context context = this;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		fileUrl = MyApplication.getInstance().apkUrl;

		// Only a connected Wi-Fi network allows a test; otherwise the press does nothing further.
		if (mWifi != null && mWifi.isConnected()) {
			if (speedThread == null) {
				speedThread = new SpeedTestThread();
			}
			// stopRequested is true while no download is in progress, so this branch starts a test and
			// the else branch turns the button press into a stop.
			if (speedThread.stopRequested) {
				if (TextUtils.isEmpty(fileUrl)) {
					// The config fetch only stores the URL and does not start the test, so a later
					// press starts it.
					fetchOnlineConfig();
				} else {
					startSpeedThread();
				}
			} else {
				stopSpeedTest();
			}
		}
	}

	private void stopSpeedTest() {
		if (speedThread != null) {
			// The read loop checks this flag before each chunk, so the download ends once the
			// current read returns.
			speedThread.stopRequested = true;
			speedThread.interrupt();
		}
		testing = false;

		// Message 11 returns the button to start mode on the UI thread.
		messageHandler.obtainMessage(11).sendToTarget();
	}

	@SuppressLint("StaticFieldLeak")
	private void fetchOnlineConfig() {
		new AsyncTask<Object, String, String>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Object... params) {
				// Token is the first eight digits of the current epoch milliseconds followed by a
				// fixed suffix, so it changes every 100 seconds.
				String timestampStr = "" + System.currentTimeMillis();
				timestampStr = timestampStr.substring(0, 8);
				String token = timestampStr + "TOKEN_SALT";

				return HttpFetcher.fetchString("http://config.example/Television/index.php?s=/api/onlineconfs&token=" + token + "&appid=" + getPackageName());
			}

			@Override
			protected void onPostExecute(String result) {
				// An empty or failed response leaves the stored URL unchanged.
				if (TextUtils.isEmpty(result)) {
					return;
				}

				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getInt("errorCode") == 0) {
						JSONArray onlineConfigArr = jsonObject.getJSONObject("data").getJSONArray("onlineconfs");
						// Only entries whose appid matches this package count: key fileUrl with a
						// non-empty value replaces the download URL, and key needScore with value
						// 1 sets the needScore flag.
						for (int n = 0; n < onlineConfigArr.length(); n++) {
							JSONObject onlineConfig = onlineConfigArr.getJSONObject(n);

							String appId = onlineConfig.getString("appid");
							if (!TextUtils.isEmpty(appId) && appId.equals(getPackageName()) &&
									!TextUtils.isEmpty(onlineConfig.getString("key")) && onlineConfig.getString("key").equals("fileUrl")) {
								String value = onlineConfig.getString("value");
								if (!TextUtils.isEmpty(value)) {
									MyApplication.getInstance().apkUrl = value;
								}
							}

							if (!TextUtils.isEmpty(appId) && appId.equals(getPackageName()) &&
									!TextUtils.isEmpty(onlineConfig.getString("key")) && onlineConfig.getString("key").equals("needScore")) {
								int value = onlineConfig.getInt("value");
								if (value == 1) {
									MyApplication.getInstance().needScore = true;
								}
							}
						}
					}
				} catch (Exception ex) {
					// Malformed JSON or a missing field stops parsing at that point; values set
					// before it stay.
					ex.printStackTrace();
				}

				// Re-read in every case so fileUrl reflects any URL stored above.
				fileUrl = MyApplication.getInstance().apkUrl;
			}
		}.execute();
	}

	protected void updateNeedle(double speedKb) {
		AnimationSet animationSet = new AnimationSet(true);

		int degree = speedToAngle(speedKb);
		// Rotates from the previous angle to the new one over one second, pivoting on the view's
		// bottom-right corner.
		RotateAnimation rotateAnimation = new RotateAnimation(needleAngle, degree, RotateAnimation.RELATIVE_TO_SELF, 1, RotateAnimation.RELATIVE_TO_SELF, 1);
		rotateAnimation.setDuration(1000);
		animationSet.addAnimation(rotateAnimation);
		needleView.startAnimation(animationSet);
		needleAngle = degree;
	}

	/**
	 * Maps kb/s to an angle from -35 to 205 in bands that join without jumps: 0–256 covers -35 to
	 * -5, 256–512 -5 to 25, 512–1024 25 to 55, 1024–5120 55 to 175, 5120–10240 175 to 205; e.g.
	 * 384 gives -20 + 30 = 10 and 3072 gives 25 + 90 = 115. Above 10240 it stays at 205.
	 */
	public int speedToAngle(double kb) {
		double degree;

		if (kb >= 0 && kb <= 256) {
			degree = -35 + 0.1171875 * kb;
		} else if (kb > 256 && kb <= 512) {
			degree = -35 + 30 * (kb - 256) / 256;
			degree = 30 + degree;
		} else if (kb > 512 && kb <= 1024) {
			degree = -35 + 30 * (kb - 512) / 512;
			degree = 60 + degree;
		} else if (kb > 1024 && kb <= 5120) {
			degree = -35 + 30 * (kb - 1024) / 1024;
			degree = 90 + degree;
		} else if (kb > 5120 && kb <= 10240) {
			degree = -35 + 30 * (kb - 5120) / 5120;
			degree = 210 + degree;
		} else {
			degree = 205;
		}
		return (int) degree;
	}

	private void startSpeedThread() {
		// A new thread per test, since a Thread object runs only once.
		speedThread = new SpeedTestThread();
		speedThread.stopRequested = false;
		speedThread.start();
		// Fresh baseline, so the first sample covers only the test's own first second.
		lastRxBytes = getRxBytes();
		lastSampleTime = System.currentTimeMillis();
		// testing enables per-second samples and pings; message 10 puts the button in stop mode.
		testing = true;
		messageHandler.obtainMessage(10).sendToTarget();
	}

	class SpeedTestThread extends Thread {
		// true means the download is stopped; the loop runs while it is false
		volatile boolean stopRequested = true;

		@SuppressLint("WrongThread")
		@Override
		public void run() {
			super.run();
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			int speed;
			// The ten-second limit counts from here, so connection setup time is included.
			long startTime = System.currentTimeMillis();
			try {
				URL url = new URL(fileUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(20000);
				connection.setInstanceFollowRedirects(true);
				// A content length of 0 skips the read loop entirely.
				int contentLength = connection.getContentLength();
				inputStream = connection.getInputStream();
				int totalReadLen = 0;

				int len;
				byte[] buffer = new byte[8192];
				if (contentLength != 0) {
					int lastReportedLen = 0;
					while (!stopRequested && (len = inputStream.read(buffer)) > 0) {
						long curTime = System.currentTimeMillis();
						// After ten seconds the thread posts message 8 and stops reading.
						if (curTime - startTime >= 10000) {
							Message msg = messageHandler.obtainMessage();
							msg.what = 8;
							msg.obj = this;
							msg.sendToTarget();
							break;
						} else {
							// With a 1000000-byte file, e.g., each further 10000 bytes crosses a
							// percent boundary and sends message 9.
							totalReadLen += len;
							// report once per percent of progress
							if (totalReadLen * 100L / contentLength - lastReportedLen * 100L / contentLength >= 1) {
								// Average bytes/s since start: bytes divided by elapsed ms, then
								// times 1000, e.g. 500000 bytes in 2000 ms gives 250 * 1000 =
								// 250000.
								speed = (int) (totalReadLen / (System.currentTimeMillis() - startTime) * 1000L);
								Message msg = messageHandler.obtainMessage();
								msg.what = 9;
								msg.arg1 = speed;
								msg.sendToTarget();
								lastReportedLen = totalReadLen;
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure, including connect (10 s) or read (20 s) timeouts, posts message 7
				// with this thread so the UI can end the test.
				e.printStackTrace();
				Message msg = messageHandler.obtainMessage();
				msg.what = 7;
				msg.obj = this;
				msg.sendToTarget();
			} finally {
				try {
					if (connection != null) {
						connection.disconnect();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Sent on every exit path, including after message 7 or 8, so the UI leaves the
				// testing state. Like 7 and 8 it carries this thread and is ignored once a newer test runs.
				Message msg = messageHandler.obtainMessage();
				msg.what = 12;
				msg.obj = this;
				msg.sendToTarget();
			}
		}
	}
}
