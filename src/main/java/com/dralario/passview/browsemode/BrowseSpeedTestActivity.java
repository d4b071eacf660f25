/*
 * Runs a download speed test screen with a gauge needle, an average speed, a top speed and a ping
 * delay. A one-second timer reads the device's received-byte counter and posts the rate to the
 * handler, which averages it during a test, tracks the top speed and turns the needle. A second
 * timer pings a host every three seconds, but only while testing. Starting a test first fetches
 * the download address from a remote config when none is held, then a worker thread downloads it
 * for up to ten seconds and posts progress speeds, errors and its end to the same handler. All
 * view changes happen in the handler; the timers and the thread only post messages.
 */
package com.dralario.passview.browsemode;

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
import com.dralario.passview.activity.MyApplication;
import com.dralario.passview.ads.NetworkTypeUtil;
import com.dralario.passview.ads.PingTester;
import com.dralario.passview.net.HttpFetcher;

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

public class BrowseSpeedTestActivity extends AgreementActivity {

	private Button startButton;
	private ImageView needleView;
	private SpeedTestThread speedThread;

	private boolean testing = false;
	private TextView speedText;
	private TextView topSpeedText;
	/**
	 * Highest speed seen in KB/s, fed both by per-second samples (message 1) and by the worker's
	 * running average (message 9).
	 */
	private long topSpeed;
	private long lastRxBytes = 0;
	private long lastSampleTime = 0;
	/**
	 * Current needle angle in degrees; -35 is the angle speedToAngle gives for 0 KB/s.
	 */
	private long needleAngle = -35;
	private long totalSpeed = 0;
	/**
	 * Per-second KB/s samples of the current test; cleared on each button click.
	 */
	private List<Long> speedSamples = new ArrayList<Long>();
	private String testUrl;
	private PingTester pinger;
	private TextView delayText;
	// 采样和ping的定时器,页面销毁时取消
	private Timer sampleTimer, pingTimer;
	/**
	 * 定时任务，每秒钟采样当前网络流量
	 */
	private void sampleSpeed() {

		if (testing) {
			long rxBytes = getTotalRxBytes();
			long time = System.currentTimeMillis();
			// Bytes per second over the elapsed wall time, e.g. 2,097,152 bytes in 1000 ms gives
			// 2,097,152, which the handler turns into 2048 KB/s.
			long speed = ((rxBytes - lastRxBytes) * 1000 / (time - lastSampleTime));// 每秒流水变量
			lastSampleTime = time;
			lastRxBytes = rxBytes;
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = speed;
			handler.sendMessage(msg);
		} else {
			// 空闲时也更新基准,测速开始后的第一次采样只统计最近一秒
			lastSampleTime = System.currentTimeMillis();
			lastRxBytes = getTotalRxBytes();
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = 0L;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 开始测速，启动下载线程
	 */
	private void startSpeedTest() {

		// A new thread each time, so messages still arriving from the previous one no longer match
		// speedThread; its flag is cleared because a fresh thread starts with stopRequested true.
		speedThread = new SpeedTestThread();
		speedThread.stopRequested = false;
		speedThread.start();
		testing = true;
		handler.obtainMessage(10).sendToTarget();
	}

	/**
	 * 点击开始按钮：未在测速则开始测速，否则停止测速
	 */
	private void onStartButtonClick() {

		// Stats reset on every click, before deciding whether this click starts or stops a test.
		totalSpeed = 0;
		speedSamples.clear();
		topSpeed=0;
		topSpeedText.setText("0kb/s");
		// 网络未连接
		if (!NetworkTypeUtil.isConnected(BrowseSpeedTestActivity.this)) {
		} else {
			if (speedThread == null) {
				speedThread = new SpeedTestThread();
			}
			// An unstarted or stopped thread reads true here, so the click starts a test; a
			// running one reads false, so the click stops it.
			if (speedThread.stopRequested) {
				if (TextUtils.isEmpty(testUrl)) {
					// With no address held yet, the test is started by fetchTestUrl once the
					// config reply arrives.
					fetchTestUrl();

				} else {
					startSpeedTest();
				}

			} else {
				stopSpeedTest();
			}
		}
	}

	/**
	 * 测速结束，执行相关操作
	 */
	private void stopSpeedTest() {
		if (speedThread != null) {
			speedThread.stopRequested = true;
			// The flag ends the read loop between reads; the interrupt is sent as well in case the
			// thread is blocked.
			speedThread.interrupt();
		}

		testing = false;
		handler.obtainMessage(11).sendToTarget();
	}

	private Handler handler = new Handler() {

		long lastSpeed = 0;

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// The sample arrives in bytes per second; integer division by 1024 gives whole
				// KB/s.
				lastSpeed = Long.parseLong(msg.obj.toString()) / 1024;
				// 仅在测速中计算平均网速
				if (testing) {
					speedSamples.add(lastSpeed);
					totalSpeed = 0;
					for (Long objSpeed : speedSamples) {
						totalSpeed += objSpeed;
					}
					double tempSpeed = new BigDecimal(totalSpeed).setScale(2,
							BigDecimal.ROUND_HALF_UP).doubleValue();
					// Mean of all samples of this test, e.g. 300, 500 and 700 KB/s give 500.0kb/s;
					// a mean of 2048 shows as 2.0mb/s.
					double avgSpeed = tempSpeed/speedSamples.size();
					if (avgSpeed >= 1024) {
						speedText.setText((new BigDecimal(avgSpeed/1024).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue()) + "mb/s");
					} else {
						speedText.setText((new BigDecimal(avgSpeed).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue()) + "kb/s");
					}
					if (topSpeed<lastSpeed) {
						topSpeed = lastSpeed;
						if (topSpeed<1024) {
							topSpeedText.setText(topSpeed+"kb/s");
						}else {
							topSpeedText.setText(new BigDecimal(topSpeed/(double)1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()+"mb/s");
						}
					}

				}
				// Runs on idle ticks too, where the sample is 0, so the needle falls back to -35
				// once a test ends.
				updateNeedle(lastSpeed);

				break;
			case 7:
				// 只处理当前测速线程的消息,旧线程不会结束新的测速
				if (msg.obj == speedThread)
					stopSpeedTest();
				break;
			case 8:
				double endSpeedTemp = new BigDecimal(topSpeed*10/(double)1024).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
				if (msg.obj == speedThread)
					stopSpeedTest();
				break;
			case 9:
				// The worker's running average in bytes per second since the download began.
				int speed = msg.arg1;
				speed = speed / 1024;
				if (topSpeed<speed) {
					topSpeed = speed;
					if (topSpeed<1024) {
						topSpeedText.setText(topSpeed+"kb/s");
					}else {
						topSpeedText.setText(new BigDecimal(topSpeed/(double)1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()+"mb/s");
					}
				}
				break;
			case 10:
				startButton.setText("停止测速");
				// The same button toggles behaviour by swapping its listener; message 11 swaps it
				// back.
				startButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						stopSpeedTest();
					}
				});
				break;
			case 11:
				startButton.setText("开始测速");
				startButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onStartButtonClick();
					}
				});
				break;
			case 12:
				if (msg.obj == speedThread)
					stopSpeedTest();
				break;
				
			case 13:
				delayText.setText(msg.obj+"ms");
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Piecewise mapping from KB/s to degrees: 0 to 256, 256 to 512 and 512 to 1024 each span 30
	 * degrees from -35, 1024 to 5120 spans 120 degrees up to 175, and 5120 to 10240 spans 30 more
	 * up to 205. For example, 768 KB/s gives 30*256/512 - 35 + 60 = 40.
	 */
	public int speedToAngle(double curSpeed){
		double angle = 0;
		if (curSpeed>=0 && curSpeed<=256) {
			angle = 0.1171875*curSpeed-35;
		}else if (curSpeed>256 && curSpeed<=512) {
			angle = 30*(curSpeed-256)/256-35+30;
		}else if (curSpeed>512 && curSpeed<=1024) {
			angle = 30*(curSpeed-512)/512-35+60;
		}else if (curSpeed>1024 && curSpeed<=5120) {
			angle = 30*(curSpeed-1024)/1024-35+90;
		}else if (curSpeed>5120 && curSpeed<=10240) {
			angle = 30*(curSpeed-5120)/5120-35+210;
		}else{
			// Above 10240 KB/s, and for negative input, the needle is pinned at 205.
			angle = 205;
		}
		return (int) angle;
	}
	/**
	 * 将指针从当前角度转动到当前网速对应的角度
	 */
	
	protected void updateNeedle(double curSpeed) {

		AnimationSet animationSet = new AnimationSet(true);
		int angle = speedToAngle(curSpeed);
		// A pivot of 1 relative to the view itself on both axes puts it at the view's bottom-right
		// corner.
		RotateAnimation rotateAnimation = new RotateAnimation(needleAngle, angle, RotateAnimation.RELATIVE_TO_SELF,  1, RotateAnimation.RELATIVE_TO_SELF,  1);
		// One second, matching the sampling period, so each turn ends about when the next sample
		// arrives.
		rotateAnimation.setDuration(1000L);
		animationSet.addAnimation(rotateAnimation);
		needleView.startAnimation(animationSet);
		// Stored so the next animation starts where this one ends.
		needleAngle = angle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_speed_test);

		showTitle("网络测速");

		startButton = (Button) findViewById(R.id.btn_start);
		needleView = (ImageView) findViewById(R.id.iv_needle);
		speedText = (TextView) findViewById(R.id.tv_speed);
		topSpeedText = (TextView) findViewById(R.id.tv_top_speed);
		delayText = (TextView) findViewById(R.id.tv_delayed);
		
		TimerTask sampleTask = new TimerTask() {

			@Override
			public void run() {
				sampleSpeed();
			}
		};
		// Baseline taken before the timer starts; idle ticks move it on, so the first sample of a
		// test covers the last second only.
		lastRxBytes = getTotalRxBytes();
		lastSampleTime = System.currentTimeMillis();
		sampleTimer = new Timer();
		// First sample after one second, then one per second.
		sampleTimer.schedule(sampleTask, 1000, 1000);
		pinger = new PingTester(getApplicationContext(), "www.baidu.com", new PingTester.PingListener() {
			@Override
			public void onPingResult(long delay, int pingResultCode) {
				Message msg = handler.obtainMessage();
				msg.what = 13;
				msg.obj= delay;
				msg.sendToTarget();
			}

			@Override
			public void onNetworkUnavailable() {
				
			}
		});
		TimerTask pingTask = new TimerTask() {

			@Override
			public void run() {
				// The timer keeps running when idle; pings are only started during a test.
				if (testing) {
					if (pinger!=null) {
						pinger.start();
					}
				}
			}
		};
		pingTimer = new Timer();
		pingTimer.schedule(pingTask, 1000, 3000);
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onStartButtonClick();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sampleTimer.cancel();
		pingTimer.cancel();
		pinger.quit();
	}

	/*
	 * *获取流量
	 */
	private long getTotalRxBytes() {
		// Returns the device-wide received-byte total, or 0 when the per-uid counter is
		// unsupported, in which case every sample delta is 0.
		return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0
				: (TrafficStats.getTotalRxBytes());
	}

	/**
	 * 线程
	 */
	class SpeedTestThread extends Thread {
		/**
		 * Starts true so a thread that has not been started counts as stopped in
		 * onStartButtonClick.
		 */
		volatile boolean stopRequested = true;

		// 开启网络请求，获取测速速度
		@Override
		public void run() {
			super.run();

			long startTime = System.currentTimeMillis();

			int fileSize = 0;
			// 开启网络请求
			long readTotalSize = 0;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(testUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(20 * 1000);
				conn.setInstanceFollowRedirects(true);
				// Returns -1 when the server sends no length; only a length of exactly 0 skips the
				// read loop.
				fileSize = conn.getContentLength();
				InputStream in = conn.getInputStream();
				byte[] buf = new byte[8192];
				long progress = 0;
				if (fileSize != 0) {
					while (!stopRequested) {
						int len = in.read(buf);
						if (len <= 0) {
							break;
						}
						long spendTime = System.currentTimeMillis() - startTime;
						// Caps a test at ten seconds from thread start, counting connection time;
						// after message 8 the finally still posts 12.
						if (spendTime >= 10 * 1000) {
							Message msg = handler.obtainMessage();
							msg.what = 8;
							msg.obj = this;
							msg.sendToTarget();
							break;
						}

						readTotalSize += len;
						// Example: with a 1,000,000-byte file, 1 percent is 10,000 bytes, so an
						// 8192-byte buffer reports roughly every second read.
						long readPercent = readTotalSize * 100 / fileSize;

						long lastPercent = progress * 100 / fileSize;
						if (readPercent - lastPercent >= 1) {
							// Divides before multiplying, so the result is whole bytes per
							// millisecond times 1000, e.g. 500,000 bytes in 2000 ms gives 250,000.
							int runSpeed = (int) ((readTotalSize / (System.currentTimeMillis() - startTime)) * 1000);
							Message msg = handler.obtainMessage();
							msg.what = 9;
							msg.arg1 = runSpeed;
							msg.sendToTarget();
							progress = readTotalSize;
						}
					}
				}
			} catch (Exception e) {

				// Any failure, from URL parsing to connect or read timeouts, ends the test through
				// message 7 when this is still the current thread.
				e.printStackTrace();
				Message msg = handler.obtainMessage();
				msg.what = 7;
				msg.obj = this;
				msg.sendToTarget();
			} finally {
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				// Posted on every exit path, even after 7 or 8, so the button returns to its start
				// state. Like 7 and 8 it carries this thread and is ignored once a newer test runs.
				Message msg = handler.obtainMessage();
				msg.what = 12;
				msg.obj = this;
				msg.sendToTarget();
			}
		}
	};

	// 从服务器获取下载地址
	private void fetchTestUrl() {
		new AsyncTask<Object, String, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Object... params) {
				long time = System.currentTimeMillis();
				String strTime = time + "";

				// Token is the first eight digits of the millisecond clock followed by a fixed
				// suffix.
				String token = strTime.substring(0, 8) + "TOKEN_SUFFIX";

				String url;

				url = "http://config.example/Television/index.php?s=/api/onlineconfs&token="
						+ token + "&appid=" + getPackageName();

				return HttpFetcher.fetchString(url);
			}

			protected void onPostExecute(String result) {

				// An empty reply leaves the test unstarted, so the button stays in its start
				// state.
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int errorCode = jsonObj.getInt("errorCode");

						// errorCode 为 0 表示成功
						if (errorCode == 0) {
							JSONObject dataObj = jsonObj.getJSONObject("data");
							JSONArray configs = dataObj.getJSONArray("onlineconfs");
							// Only entries whose appid equals this package count: key fileUrl
							// stores a non-empty value as the download address, and key needScore
							// with value 1 sets the application flag; other keys are ignored.
							for (int i = 0; i < configs.length(); i++) {
								JSONObject confObj = configs.getJSONObject(i);
								String currentPkgName = confObj.getString("appid");
								if (!TextUtils.isEmpty(currentPkgName)
									&& currentPkgName.equals(getPackageName())) {
									if (!TextUtils.isEmpty(confObj.getString("key"))
										&& confObj.getString("key").equals("fileUrl")) {
										String fileUrl = confObj.getString("value");
										if (!TextUtils.isEmpty(fileUrl)) {
											MyApplication.getInstance().apkUrl = fileUrl;
										}
									}
								}
								if (!TextUtils.isEmpty(currentPkgName)
									&& currentPkgName.equals(getPackageName())) {
									if (!TextUtils.isEmpty(confObj.getString("key"))
										&& confObj.getString("key").equals("needScore")) {
										int needScore = confObj.getInt("value");
										if (needScore == 1) {
											MyApplication.getInstance().needScore = true;
										}
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs even when parsing failed, using whatever address the application
					// already holds.
					testUrl = MyApplication.getInstance().apkUrl;
					startSpeedTest();
				}
			}
		}.execute();
	}
}
