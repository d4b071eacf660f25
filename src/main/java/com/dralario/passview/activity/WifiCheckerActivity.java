/*
 * Runs a six-step safety check of the current Wi-Fi connection. Each step is an AsyncTask whose
 * onPostExecute marks its row image with a success or warning icon and then starts the next step.
 * The chain runs a ping, a gateway ARP comparison, two timed steps, a configured-network security
 * check and a final timed step that also writes the overall verdict. The steps share the allSafe
 * flag: a failed step clears it, and only the last step reads it, so the chain order must be kept
 * for the verdict to cover every check.
 */
package com.dralario.passview.activity;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.ads.DeviceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiCheckerActivity extends BaseActivity {

	private ImageView checkingImage;

	private TextView wifiNameView;

	private TextView checkStateView;

	private ImageView state1Image;

	private ImageView state2Image;

	private ImageView state3Image;

	private ImageView state4Image;

	private ImageView state5Image;

	private ImageView state6Image;

	private String wifiName;

	/**
	 * One rotating animation is shared by all six row images. Each step starts it on its own image
	 * and clears it when that step is done.
	 */
	private Animation loadingAnimation;

	/**
	 * This is the frame animation on the header image. It runs through the whole chain and is
	 * stopped when the final step finishes.
	 */
	private AnimationDrawable checkingAnimation;

	/**
	 * Starts true and is only ever cleared, never set back. It is read once, by the final step,
	 * after every earlier step has run.
	 */
	private boolean allSafe = true;

	private void checkStateSix() {
		// Final step: waits 3 seconds in the background and then returns true, so its own row
		// always gets the success icon.
		new AsyncTask<Object, String, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				state6Image.clearAnimation();
				if (success) {
					state6Image.setBackgroundResource(R.drawable.icon_success);
				} else {
					state6Image.setBackgroundResource(R.drawable.icon_warn);
					allSafe = false;
				}
				// The verdict covers every earlier step, because each one cleared allSafe on
				// failure before starting the next. Nothing failed gives white reassuring text;
				// otherwise the warning text is red.
				if (allSafe) {
					checkStateView.setTextColor(getResources().getColor(R.color.real_white));
					checkStateView.setText("热点安全,请放心使用");
				} else {
					checkStateView.setText("可能存在风险，请谨慎使用");
					checkStateView.setTextColor(getResources().getColor(R.color.red));
				}
				// Stopping the frame animation and setting a fixed drawable leaves the header on
				// its finished image.
				checkingAnimation.stop();
				checkingImage.setBackgroundResource(R.drawable.wifi_check_4);
			}

			@Override
			protected void onPreExecute() {
				state6Image.setVisibility(View.VISIBLE);
				state6Image.startAnimation(loadingAnimation);
			}
		}.execute();
	}

	/**
	 * First step: passes when a ping to a fixed public host exits with status 0. It then starts
	 * the gateway check whatever the result.
	 */
	private void checkPingNetwork() {
		new AsyncTask<Object, String, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				Runtime runtime = Runtime.getRuntime();
				Process process = null;
				String result = null;
				String server = "www.baidu.com";
				Boolean success = false;
				try {
					// Sends three echo requests with an overall deadline of 100 seconds, so an
					// unreachable network ends the wait instead of blocking the task.
					String ping = "ping -c 3 -w 100 ";
					process = runtime.exec(ping + server);//pings the server
					InputStream in = process.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuffer pingResult = new StringBuffer();
					String content;
					//reads in the ping result
					while ((content = reader.readLine()) != null) {
						pingResult.append(content);
					}
					Log.d("------ping-----", "result content : " + pingResult.toString());

					// ping exits with 0 when it got replies. A non-zero status, an IOException or
					// an interruption all count as failure.
					int status = process.waitFor();
					if (status == 0) {
						result = "success";
						success = true;
					} else {
						result = "failed";
						success = false;
					}
				} catch (IOException e) {
					result = "IOException";
					success = false;
				} catch (InterruptedException e) {
					result = "InterruptedException";
					success = false;
				} finally {
					Log.d("----result---", "result = " + result);
					// The process is destroyed on every path, so a ping still running after an
					// exception does not outlive the task.
					if (process != null) {
						process.destroy();
					}
				}
				return success;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				state1Image.clearAnimation();
				if (success) {
					state1Image.setBackgroundResource(R.drawable.icon_success);
				} else {
					state1Image.setBackgroundResource(R.drawable.icon_warn);
					allSafe = false;
				}
				checkGatewayArp();
			}

			@Override
			protected void onPreExecute() {
				state1Image.setVisibility(View.VISIBLE);
				state1Image.startAnimation(loadingAnimation);
			}
		}.execute();
	}

	/**
	 * 读取arp缓存文件，查找指定ip对应的mac地址
	 *
	 * @param arpNetDevPath
	 *            arp缓存文件路径
	 * @param ApIPAddress
	 *            接入点ip地址
	 * @return 找到的mac地址，找不到时为空字符串
	 */
	public static String findMacInArpTable(String arpNetDevPath, String ApIPAddress) {
		String macResult = "";
		BufferedReader buf = null;
		try {
			File arpTableFile = new File(arpNetDevPath);
			buf = new BufferedReader(new FileReader(arpTableFile));
			String ipStartStr = ApIPAddress.trim();
			String lineStr = null;
			while (null != (lineStr = buf.readLine())) {
				if (lineStr.contains(ipStartStr)) {
					if (lineStr.split(" ")[0].equals(ApIPAddress)) {
						// Takes the first run of six colon-separated two-character groups on the
						// row, e.g. aa:bb:cc:dd:ee:ff from a /proc/net/arp row. The loop stops at
						// the first row for the address even when no MAC matches there.
						String macRegex = "((\\S{2})\\:(\\S{2})\\:(\\S{2})\\:(\\S{2})\\:(\\S{2})\\:(\\S{2}))"; // arpTable中mac地址的正则表达式
						Pattern pattern = Pattern.compile(macRegex);
						Matcher matcher = pattern.matcher(lineStr);
						if (matcher.find()) {
							macResult = matcher.group(1).trim();
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			// A missing file or any read error is swallowed, which leaves the empty-string result.
			e.printStackTrace();
		} finally {
			if (null != buf) {
				try {
					buf.close();
				} catch (IOException e) {
				}
			}
		}
		return macResult;
	}

	/**
	 * 比较默认网关在arp缓存中的mac地址与当前热点的BSSID
	 */
	private void checkGatewayArp() {
		// Second step, run after the ping and before the first timed step; its result decides the
		// warning on the second row.
		new AsyncTask<Object, String, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				try {
					Runtime runtime = Runtime.getRuntime();
					Process pro = runtime.exec("ip route show");
					InputStream ins = pro.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
					String line = reader.readLine();
					// The gateway is on the default route's line, which need not come first.
					while (line != null && !line.startsWith("default")) {
						line = reader.readLine();
					}
					ins.close();
					reader.close();
					String defaultVia = "";
					String ipRegex = "((\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3}))"; // 路由表中网关ip地址的正则表达式
					Pattern pattern = Pattern.compile(ipRegex);
					Matcher matcher = pattern.matcher(line);
					if (matcher.find()) {
						defaultVia = matcher.group(1);
						Log.e("defaultVia",defaultVia);
					}
					String mac = WifiCheckerActivity.findMacInArpTable("/proc/net/arp", defaultVia);
					String BSSID = wifiManager.getConnectionInfo().getBSSID();
					// Example: the ARP table gives AA:BB:CC:DD:EE:FF and the BSSID is
					// aa:bb:cc:dd:ee:ff; after trimming and lowercasing they match, so the step
					// passes. If either value is empty or any step throws, control reaches the
					// final return true, so only a real mismatch fails the check.
					if (TextUtils.isEmpty(mac) == false && TextUtils.isEmpty(BSSID) == false) {
						if (mac.trim().toLowerCase().equals(BSSID.trim().toLowerCase())) {
							return true;
						} else {
							return false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				state2Image.clearAnimation();
				if (success) {
					state2Image.setBackgroundResource(R.drawable.icon_success);
				} else {
					state2Image.setBackgroundResource(R.drawable.icon_warn);
					allSafe = false;
				}
				checkStateThree();
			}

			@Override
			protected void onPreExecute() {
				state2Image.setVisibility(View.VISIBLE);
				state2Image.startAnimation(loadingAnimation);
			}
		}.execute();
	}

	/**
	 * Third step: sleeps 3 seconds, reports success, then starts the fourth.
	 */
	private void checkStateThree() {
		new AsyncTask<Object, String, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				state3Image.clearAnimation();
				if (success) {
					state3Image.setBackgroundResource(R.drawable.icon_success);
				} else {
					state3Image.setBackgroundResource(R.drawable.icon_warn);
					allSafe = false;
				}
				checkStateFour();
			}

			@Override
			protected void onPreExecute() {
				state3Image.setVisibility(View.VISIBLE);
				state3Image.startAnimation(loadingAnimation);
			}
		}.execute();
	}

	/**
	 * Fourth step: the same 3-second wait and success result as the third, then it starts the
	 * fifth.
	 */
	private void checkStateFour() {
		new AsyncTask<Object, String, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				state4Image.clearAnimation();
				if (success) {
					state4Image.setBackgroundResource(R.drawable.icon_success);
				} else {
					state4Image.setBackgroundResource(R.drawable.icon_warn);
					allSafe = false;
				}
				checkStateFive();
			}

			@Override
			protected void onPreExecute() {
				state4Image.setVisibility(View.VISIBLE);
				state4Image.startAnimation(loadingAnimation);
			}
		}.execute();
	}

	private void checkStateFive() {
		new AsyncTask<Object, String, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				// Finds the configured network that matches the connection and asks DeviceUtils
				// for its security type. A type of 0 marks the connection as not secure.
				boolean secure = true;
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
				List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
				// With Wi-Fi off the platform may give no list: nothing matches, so the result stays true.
				if (wifiConfigList == null) {
					return secure;
				}
				for (WifiConfiguration conf : wifiConfigList) {
					// SSIDs may come wrapped in double quotes, so both sides are stripped before
					// comparing; "Home" in quotes becomes Home. The network id must also agree,
					// and if several entries match, the last one decides.
					String configSSID = conf.SSID.replace("\"", "");
					String connectedSSID = mWifiInfo.getSSID().replace("\"", "");
					if (connectedSSID.equals(configSSID) && mWifiInfo.getNetworkId() == conf.networkId) {
						int type = DeviceUtils.getSecurityType(conf);
						if (type == 0) {
							secure = false;
						} else {
							secure = true;
						}
					}
				}
				return secure;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				state5Image.clearAnimation();
				if (success) {
					state5Image.setBackgroundResource(R.drawable.icon_success);
				} else {
					state5Image.setBackgroundResource(R.drawable.icon_warn);
					allSafe = false;
				}
				checkStateSix();
			}

			@Override
			protected void onPreExecute() {
				state5Image.setVisibility(View.VISIBLE);
				state5Image.startAnimation(loadingAnimation);
			}
		}.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check);
		MyApplication.getInstance().addActivity(this);
		// The wifiName extra is optional. Without it the name view is given null, which TextView
		// shows as empty text.
		if (getIntent().getExtras() != null) {
			wifiName = getIntent().getExtras().getString("wifiName");
		}
		setupTitleBar("安全检测");
		checkingImage = (ImageView) findViewById(R.id.img_checking);
		wifiNameView = (TextView) findViewById(R.id.tv_wifi_name);
		checkStateView = (TextView) findViewById(R.id.tv_check_state);
		state1Image = (ImageView) findViewById(R.id.img_state_1);
		state2Image = (ImageView) findViewById(R.id.img_state_2);
		state3Image = (ImageView) findViewById(R.id.img_state_3);
		state4Image = (ImageView) findViewById(R.id.img_state_4);
		state5Image = (ImageView) findViewById(R.id.img_state_5);
		state6Image = (ImageView) findViewById(R.id.img_state_6);

		loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading0);
		// The header image's background must be an AnimationDrawable, or this cast throws. It is
		// started only if it is not already running.
		checkingAnimation = (AnimationDrawable) checkingImage.getBackground();
		if (!checkingAnimation.isRunning()) {
			checkingAnimation.start();
		}

		wifiNameView.setText(wifiName);

		// Starts the chain. Each step launches the next from its onPostExecute on the main thread,
		// so the steps run one after another.
		checkPingNetwork();
		// adType picks which banner to load; any value other than 1 or 2 loads no banner.
		if (MyApplication.getInstance().adType == 2) {
			loadBanner("YOUR_BANNER_AD_ID_2");
		} else if (MyApplication.getInstance().adType == 1) {
			loadBanner("YOUR_BANNER_AD_ID_1");
		}
	}
}
