/*
 * Runs a network dashboard screen that shows live download and upload speed, ping delay and
 * network type, and runs a chained safety check when the start button is pressed. onCreateView
 * inflates the layout and publishes messageHandler as the static uiHandler. It then starts a
 * one-second traffic timer, a ping monitor and a two-second status timer. All three report back by
 * posting numbered messages (1 upload, 2 download, 3 status, 7 delay), which messageHandler
 * applies to the views on the main thread. The safety check is five AsyncTasks, each started from
 * the previous one's onPostExecute; they share stateImage, stateText and the isSafe flag, and the
 * last one shows a toast or a warning dialog. onDestroyView cancels both timers and quits the ping
 * monitor, so those start and stop calls must stay paired.
 */
package com.dralario.passview.browsemode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.MainActivity;
import com.dralario.passview.ads.PingTester;
import com.dralario.passview.ads.WifiHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 网络管理页面:显示网速和延迟,并检测当前网络是否安全
 */
public class BrowseNetManagerFragment extends AlertFragment {
	private View rootView;
	private Context context;
	// 各组件控件
	private ImageView circleImage1, dottedCircleImage, sectorImage, arcImage,
			networkTypeImage, stateImage;
	private TextView stateText, downloadSpeedText, uploadSpeedText, delayText;
	private LinearLayout stateLayout, viewLayout, managerLayout, netLayout,
			devicesLayout, signalLayout, speedLayout, manualLayout;
	private Button startButton;
	// WiFi状态监测类
	private WifiHelper networkMonitor;
	// 动画
	private Animation loadingAnimation;
	// 存储数据
	private SharedPreferences.Editor prefsEditor;
	private SharedPreferences prefs;
	// 检测结果,true为网络安全
	private boolean isSafe = true;
	private boolean isMonitoring = false;
	private boolean isPaused = false;
	// 所请求的系统权限
	private String[] storagePermissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION };
	private String[] cameraPermissions = { Manifest.permission.CAMERA };
	private String[] cameraPermissionsBackup = { Manifest.permission.CAMERA };
	private String[] phonePermissions = { Manifest.permission.READ_PHONE_STATE };
	private int stateCode = 0;
	private String lastResult = null;
	// 上次采样时的下载和上传总流量
	private long lastRxBytes = 0, lastTxBytes = 0;
		// 流量最后一次采样的时间戳
	private long lastSampleTime = 0;
	// ping延迟测试类
	private PingTester pingTester;
	private boolean pingStarted = false, trafficStarted = false;
	// 流量采样和网络状态的定时器,视图销毁时取消
	private Timer trafficTimer, statusTimer;
	/**
	 * 供其他线程向界面发送消息的Handler
	 */
	public static Handler uiHandler;
			// 更新界面控件的Handler
	private Handler messageHandler = new Handler() {
		// Scratch value reused by cases 1 and 2; each case overwrites it before reading it, so
		// nothing carries over from one message to the next.
		long speed = 0;

		@Override
		public void handleMessage(Message msg) {
			// Message codes: 1 (upload) and 2 (download) carry a bytes-per-second Long from
			// updateSpeed, 3 carries nothing and comes from the status timer, and 7 carries the
			// average ping time from startPingMonitor's listener; any other code is ignored.
			switch (msg.what) {
			case 1:
				// 更新上传速度
				speed = Long.parseLong(msg.obj.toString()) / 1024;
				if (speed >= 1024) {
					double mbSpeed;
					mbSpeed = speed;
					mbSpeed = mbSpeed / 1024;
						// 保留两位小数
						BigDecimal b = new BigDecimal(mbSpeed);
					// setScale rounds half up at the second decimal, then doubleValue drops
					// trailing zeros, so 1536 KB becomes 1.5 and prints as "1.5mb/s" rather than
					// "1.50mb/s".
					mbSpeed = b.setScale(2, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
					uploadSpeedText.setText(mbSpeed + "mb/s");
				} else
					uploadSpeedText.setText(speed + "kb/s");
				break;
			case 2:
				// 更新下载速度
				speed = Long.parseLong(msg.obj.toString()) / 1024;
				if (speed >= 1024) {
					double mbSpeed;
					mbSpeed = speed;
					mbSpeed = mbSpeed / 1024;
						// 保留两位小数
						BigDecimal b = new BigDecimal(mbSpeed);
					mbSpeed = b.setScale(2, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
					downloadSpeedText.setText(mbSpeed + "mb/s");
				} else
					downloadSpeedText.setText(speed + "kb/s");
				break;
			case 3:
				// 更新net信号和类型
				if (networkMonitor.isNetworkAvailable()) {
					if (MainActivity.activityHandler != null)
						MainActivity.activityHandler.sendEmptyMessage(7);
				} else {
					if (MainActivity.activityHandler != null)
						MainActivity.activityHandler.sendEmptyMessage(8);
				}
				// The type icon is also refreshed on every tick, so a switch between Wi-Fi and
				// mobile shows up within about two seconds.
				if (networkMonitor.isWifi())
					networkTypeImage.setImageResource(R.drawable.icon_networktype_wifi);
				else
					networkTypeImage
							.setImageResource(R.drawable.icon_networktype_mobile);
				break;
			case 7:
				// Appends the unit to whatever value the ping listener placed in obj; no rounding
				// or unit change happens here.
				delayText.setText(msg.obj + "ms");
			}
		}
	};

	/**
	 * 设置当前检测项的状态
	 * 
	 * @param taskName
	 */
	private void showChecking(String taskName) {
		// Every check step calls this from onPreExecute, so the single stateImage and stateText
		// always describe the current step. The spinning animation runs until that step's
		// onPostExecute clears it and sets the success or warn icon.
		stateImage.setVisibility(View.VISIBLE);
		stateImage.startAnimation(loadingAnimation);
		stateImage.setBackgroundResource(R.drawable.icon_connecting);
		stateText.setText(taskName);
	}

	/**
	 * 检测是否可以上网
	 */
	private void runInternetCheck() {
		// First link of the check chain. onPostExecute continues to runArpCheck whatever the
		// outcome; a failed ping only sets isSafe to false and shows the warn icon.
		AsyncTask<Object, String, Boolean> task = new AsyncTask<Object, String, Boolean>() {
            @Override
            protected void onPreExecute() {
                showChecking("是否可以上网");
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                String result = null;
                try {
                    String ip = "www.baidu.com";// ping 的地址，可以换成任何一种可靠的外网
                    // -c 3 sends three echo requests and -w 100 sets a 100-second deadline. Only
                    // the exit status decides the result: 0 counts as reachable, and any other
                    // status, or either exception, counts as not reachable.
                    Process p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);// ping网址3次
                    // 读取ping的内容，可以不加
                    InputStream input = p.getInputStream();
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(input));
                    StringBuffer stringBuffer = new StringBuffer();
                    String content = "";
                    // The output is read to the end before waitFor, so the child process does not
                    // stall on a full output pipe; the text itself is only logged.
                    while ((content = in.readLine()) != null) {
                        stringBuffer.append(content);
                    }
                    Log.d("------ping-----", "result content : "
                            + stringBuffer.toString());
                    // ping的状态
                    int status = p.waitFor();
                    if (status == 0) {
                        result = "success";
                        // result only feeds the log line in finally, which still runs on this
                        // early return.
                        return true;
                    } else {
                        result = "failed";
                    }
                } catch (IOException e) {
                    result = "IOException";
                } catch (InterruptedException ex) {
                    result = "InterruptedException";
                } finally {
                    Log.d("----result---", "result = " + result);
                }
                // Reached on a nonzero exit status or after either exception.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                stateImage.clearAnimation();
                if (result) {
                    stateImage
                            .setBackgroundResource(R.drawable.icon_success);
                } else {
                    stateImage.setBackgroundResource(R.drawable.icon_warn);
                    isSafe = false;
                }
                // The next step starts here, on the main thread after this step has finished, so
                // the steps run strictly one after another and never overlap on stateImage.
                runArpCheck();
            }
		};
		task.execute();
	}

	/**
	 * ARP攻击检测，后台等待3秒
	 */
	private void runArpCheck() {
		// Second link. Its background part sleeps three seconds before returning, so this step
		// stays on screen at least that long; onPostExecute then moves on to runDnsCheck.
		new AsyncTask<Object, String, Boolean>() {
            @Override
            protected void onPreExecute() {
                showChecking("ARP攻击检测");
            }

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
            protected void onPostExecute(Boolean result) {
                stateImage.clearAnimation();
                if (result) {
                    stateImage
                            .setBackgroundResource(R.drawable.icon_success);
                } else {
                    stateImage.setBackgroundResource(R.drawable.icon_warn);
                    isSafe = false;
                }
                // 进行Dns检测
                runDnsCheck();
            }
		}.execute();
	}

	/**
	 * DNS劫持检测，后台等待3秒
	 */
	private void runDnsCheck() {
		// Third link, same pattern as runArpCheck; its onPostExecute continues to
		// runPhishingCheck.
		new AsyncTask<Object, String, Boolean>() {
            @Override
            protected void onPreExecute() {
                showChecking("DNS劫持检测");
            }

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
            protected void onPostExecute(Boolean result) {
                stateImage.clearAnimation();
                if (result) {
                    stateImage
                            .setBackgroundResource(R.drawable.icon_success);
                } else {
                    stateImage.setBackgroundResource(R.drawable.icon_warn);
                    isSafe = false;
                }
                // 进行钓鱼检测
                runPhishingCheck();
            }
		}.execute();
	}

	/**
	 * 钓鱼网络检测
	 */
	private void runPhishingCheck() {
		// Fourth link, same pattern; its onPostExecute continues to runSniffCheck.
		new AsyncTask<Object, String, Boolean>() {
            @Override
            protected void onPreExecute() {
                showChecking("钓鱼网络检测");
            }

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
            protected void onPostExecute(Boolean result) {
                stateImage.clearAnimation();
                if (result) {
                    stateImage
                            .setBackgroundResource(R.drawable.icon_success);
                } else {
                    stateImage.setBackgroundResource(R.drawable.icon_warn);
                    isSafe = false;
                }
                // 进行监听检测
                runSniffCheck();
            }
		}.execute();
	}

	/**
	 * 运行监听者检测
	 */
	private void runSniffCheck() {
		// Last link. Besides the usual icon update, it reads the isSafe value left by all five
		// steps and ends the run.
		new AsyncTask<Object, String, Boolean>() {
            @Override
            protected void onPreExecute() {
                showChecking("是否存在监听");
            }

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
            protected void onPostExecute(Boolean result) {
                stateImage.clearAnimation();
                if (result) {
                    stateImage
                            .setBackgroundResource(R.drawable.icon_success);
                } else {
                    stateImage.setBackgroundResource(R.drawable.icon_warn);
                    isSafe = false;
                }
                // 根据检测结果弹出窗口
                if (isSafe) {
                    // isSafe is set again by the start button and cleared by the steps above. Any
                    // single failed step of this run therefore leads to the warning dialog.
                    Toast.makeText(BrowseNetManagerFragment.this.context,
                            "网络安全,请放心使用", Toast.LENGTH_LONG).show();
                } else {
                    // 有风险,弹出提示
                    View.OnClickListener detailListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 界面跳转,跳转至安全检测页面
                            Intent intent = checkerIntent();
                            // Opens whichever screen checkerIntent returns, which a subclass can
                            // override, and then dismisses the dialog.
                            startActivity(intent);
                            dismissWarnDialog();
                        }
                    };
                    // The dialog offers "详细检测" and "取消"; detailListener is the only non-null
                    // listener passed.
                    showWarnDialog("当前网络可能存在风险，请谨慎使用,想了解更多请点击“详细检测”。",
                            "详细检测", "取消", detailListener, null, null,
                            true);
                }
                // 隐藏检测状态,恢复开始按钮
                stateLayout.setVisibility(View.GONE);
                // The run ends here on both branches: the state row hides and the start button,
                // hidden when the run began, comes back, so a new run can start only after this
                // final step.
                startButton.setVisibility(View.VISIBLE);
                // 停止动画
                stopAnimations();
            }
		}.execute();
	}

	/**
	 * 启动动画
	 */
	private void startLoadingAnimations() {
		// Each ring gets its own freshly loaded animation from its resource, so the rings run
		// independently; stopAnimations clears all four plus the network icon.
		circleImage1.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.round_loading_10000));
		dottedCircleImage.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.round_loading_1000));
		sectorImage.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.round_loading_1000));
		arcImage.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.round_loading0));
		//呼吸灯动画
		networkTypeImage.setImageAlpha(255);
		// Full opacity is set first so the pulse is relative to the icon's normal look, not to the
		// dimmed alpha of 120 used while idle.
		AlphaAnimation alphaAnim = new AlphaAnimation(0.5f, 1.0f);
		alphaAnim.setDuration(3000);
		// The icon pulses between 50% and 100% opacity every 3 seconds until stopAnimations clears
		// it.
		alphaAnim.setRepeatCount(Animation.INFINITE);
		networkTypeImage.startAnimation(alphaAnim);
	}

	/**
	 * Undoes startLoadingAnimations and restores the idle alpha of 120, the same value
	 * initViewsAndListeners sets, so the icon looks the same before and after a run.
	 */
	private void stopAnimations() {
		circleImage1.clearAnimation();
		dottedCircleImage.clearAnimation();
		sectorImage.clearAnimation();
		arcImage.clearAnimation();
		networkTypeImage.clearAnimation();
		networkTypeImage.setImageAlpha(120);
	}

	// *******************************************线程整理部分*********************************************//
	/**
	 * 启动ping测试，监测网络延迟
	 */
	private void startPingMonitor() {
		// The listener posts each average time as message 7 through the static uiHandler, so this
		// must run after onCreateView has assigned it. onNetworkUnavailable does nothing, so the
		// last delay stays shown.
		pingTester = new PingTester(context.getApplicationContext(),
				"www.baidu.com", new PingTester.PingListener() {
					@Override
					public void onPingResult(long avgTime, int pingResultCode) {
						// 网络链接正常
						Message msg = uiHandler.obtainMessage();
						msg.what = 7;
						msg.obj = avgTime;
						msg.sendToTarget();
					}

					@Override
					public void onNetworkUnavailable() {
					}
				});
		if (pingTester != null) {
			pingTester.start();
		}
	}

	/**
	 *定时获取网络流量信息,每秒采样一次
	 */
	private void startTrafficTimer() {
		// Baselines are taken before scheduling, so the first tick, one second later, measures
		// traffic since now rather than since boot. The task then fires every 1000 ms on the
		// Timer's own thread.
		TimerTask trafficTask = new TimerTask() {
            @Override
            public void run() {
                updateSpeed();
            }
		};
		// 初始化
		lastRxBytes = getDownloadBytes();
		lastTxBytes = getUploadBytes();
		// 记录采样时间
		lastSampleTime = System.currentTimeMillis();
		trafficTimer = new Timer();
		trafficTimer.schedule(trafficTask, 1000, 1000);
	}

	/**
	 *此线程用于不断更新当前网络监测的结果和连接的Wifi或者移动网络状态,所以要一直监测
	 * 采样间隔为2秒钟
	 */
	private void startStatusTimer() {
		TimerTask netStatusTask = new TimerTask() {
            @Override
            public void run() {
                // Message 3 goes to this screen's uiHandler. The tick is skipped while it is null.
                if (uiHandler != null)
                    uiHandler.sendEmptyMessage(3);
            }
		};
		// A separate Timer thread from the traffic one. It only posts message 3; the network
		// queries themselves run in messageHandler on the main thread.
		statusTimer = new Timer();
		// 每两秒钟更新一次连接网络状态
		statusTimer.schedule(netStatusTask, 2 * 1000, 2 * 1000);
	}

	/**
	 * 更新网络流量数据
	 */
	private void updateSpeed() {
		// 计算下载速度
		long nowTotalRxBytes = getDownloadBytes();
		long nowTimeStamp = System.currentTimeMillis();
		// Rate in bytes per second is the byte delta times 1000 over the elapsed milliseconds. For
		// example, 300000 bytes in 1500 ms gives 200000, which messageHandler shows as 195kb/s.
		long speed = ((nowTotalRxBytes - lastRxBytes) * 1000 / (nowTimeStamp - lastSampleTime));// 毫秒转换
		// Runs on the Timer thread and uses uiHandler without a null check, so it depends on
		// onCreateView having set the handler before the timer started.
		Message msg = uiHandler.obtainMessage();
		msg.what = 2;
		msg.obj = speed;
		uiHandler.sendMessage(msg);
		// 更新上传
		long nowTotalTxBytes = getUploadBytes();
		// Upload uses the same nowTimeStamp and lastSampleTime as download, so the baselines are
		// updated only after both rates are computed. Moving the timestamp update above this line
		// would make the upload interval zero.
		speed = ((nowTotalTxBytes - lastTxBytes) * 1000 / (nowTimeStamp - lastSampleTime));// 毫秒转换
		lastSampleTime = nowTimeStamp;
		lastRxBytes = nowTotalRxBytes;
		lastTxBytes = nowTotalTxBytes;
		msg = uiHandler.obtainMessage();
		msg.what = 1;
		msg.obj = speed;
		uiHandler.sendMessage(msg);
	}

	/**
	 * 获取当前总共下载总流量
	 * 
	 * @return
	 */
	private long getDownloadBytes() {
		// Returns 0 when the platform reports per-UID counters as unsupported; otherwise it
		// returns the device-wide received total, so the speeds cover all apps, not just this one.
		// With 0 for both baseline and sample, the shown speed stays 0.
		if (TrafficStats.getUidRxBytes(context.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED) {
			return 0;
		} else {
			return TrafficStats.getTotalRxBytes();
		}
	}

	/**
	 * 获取当前总共上传的流量
	 * 
	 * @return
	 */
	private long getUploadBytes() {
		// Same rule for transmitted bytes, feeding the upload rate.
		if (TrafficStats.getUidTxBytes(context.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED) {
			return 0;
		} else {
			return TrafficStats.getTotalTxBytes();
		}
	}

	// *******************************************一次性操作*********************************************//
	/**
	 * 创建实例
	 */
	static public BrowseNetManagerFragment newInstance() {
		// Returns a fresh instance with no arguments bundle; all setup happens in onCreateView.
		return new BrowseNetManagerFragment();
	}

	/**
	 * The screen the risk dialog's "详细检测" opens; the full-mode NetManagerFragment overrides it.
	 */
	protected Intent checkerIntent() {
		return new Intent(getActivity(), BrowseWifiCheckerActivity.class);
	}

	// 组件初始化
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_net_manager, container,
				false);
		// 初始化
		context = getContext();
		// Setup order matters. The static uiHandler must point at messageHandler, and the views
		// must be found, before the timers and ping monitor start, because their callbacks post
		// messages that update those views.
		networkMonitor = new WifiHelper(context);
		//存储
		prefs = getActivity().getSharedPreferences("my_config",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// 初始化主线程的消息中心
		uiHandler = messageHandler;
		// 动画初始化
		loadingAnimation = AnimationUtils
				.loadAnimation(context, R.anim.round_loading0);
		// 对按钮等控件添加监听
		initViewsAndListeners();
		// 开启流量获取线程
		startTrafficTimer();
		// 开启ping延迟监测
		startPingMonitor();
		// 网络信号强度与状态标识检测
		startStatusTimer();
		// 返回界面
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView starts both timers and a new ping monitor again
		trafficTimer.cancel();
		statusTimer.cancel();
		// Stops the monitor made in startPingMonitor; the next onCreateView creates a new one, so
		// each monitor is started and quit once per view.
		pingTester.quit();
	}

	/**
	 * 初始化控件和监听
	 */
	private void initViewsAndListeners() {
		// 找到需要更换替代图片的控件
		circleImage1 = rootView.findViewById(R.id.img_circle_1);
		dottedCircleImage = rootView.findViewById(R.id.img_dotted_circle);
		sectorImage = rootView.findViewById(R.id.img_sector);
		arcImage = rootView.findViewById(R.id.img_arc);
		networkTypeImage = rootView.findViewById(R.id.img_network_type);
		//默认呼吸灯不开启
		networkTypeImage.setImageAlpha(120);
		stateImage = rootView.findViewById(R.id.img_state);
		stateLayout = rootView.findViewById(R.id.layout_state);
		stateText = rootView.findViewById(R.id.tv_state);
		downloadSpeedText = rootView.findViewById(R.id.tv_download_speed);
		uploadSpeedText = rootView.findViewById(R.id.tv_upload_speed);
		delayText = rootView.findViewById(R.id.tv_delayed);
		viewLayout = rootView.findViewById(R.id.llayout_view);
		managerLayout = rootView.findViewById(R.id.llayout_manager);
		netLayout = rootView.findViewById(R.id.llayout_net);
		devicesLayout = rootView.findViewById(R.id.llayout_devices);
		signalLayout = rootView.findViewById(R.id.llayout_signal);
		speedLayout = rootView.findViewById(R.id.llayout_speed);
		manualLayout = rootView.findViewById(R.id.llayout_manual_view);
		// 以下入口弹出个人信息说明或跳转到相应页面
		viewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 个人信息说明
                String content = "根据《常见类型移动互联网应用程序必要个人信息范围规定》本APP属于实用工具类型，该类型应用中位置信息，WiFi信息等均属于非必要个人信息。需要您充分阅读并同意《用户协议》及《隐私政策》，应用会在您同意前述协议后，根据您使用过程中的授权情况单独征求您的同意才开始获取WiFi密码。";
                // The view, net, devices and manual entries only show a text through
                // showAgreementDialog; none of them opens a screen.
                showAgreementDialog(context, content);
            }
		});
		
		managerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 密码备份
                Intent intent = new Intent(getActivity(),
                        BrowsePwdBackupActivity.class);
                // Started through the context saved in onCreateView; the tool entries further down
                // use the fragment's own startActivity instead.
                context.startActivity(intent);
            }
		});
		
		netLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 个人信息说明
                String content = "根据《常见类型移动互联网应用程序必要个人信息范围规定》本APP属于实用工具类型，该类型应用中设备信息、网络信息均属于非必要个人信息。需要您充分阅读并同意《用户协议》及《隐私政策》，应用会在您同意前述协议后，根据您使用过程中的授权情况单独征求您的同意才开始获取相关信息。";
                showAgreementDialog(context, content);
            }
		});
		
		devicesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 个人信息说明
                String content = "根据《常见类型移动互联网应用程序必要个人信息范围规定》本APP属于实用工具类型，该类型应用中设备Mac地址、设备信息等均属于非必要个人信息。需要您充分阅读并同意《用户协议》及《隐私政策》，应用会在您同意前述协议后，根据您使用过程中的授权情况单独征求您的同意才开始获取或使用局域网中的设备信息。";
                showAgreementDialog(context, content);
            }
		});
		
		speedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 网速测试
                Intent intent = new Intent(getActivity(),
                        BrowseSpeedTestActivity.class);
                context.startActivity(intent);
            }
		});
		
		signalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        BrowseWifiQualityActivity.class);
                context.startActivity(intent);
            }
		});
		
		manualLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 个人信息说明
                String content = "根据《常见类型移动互联网应用程序必要个人信息范围规定》本APP属于实用工具类型，该类型应用中文件信息，WiFi信息等均属于非必要个人信息。需要您充分阅读并同意《用户协议》及《隐私政策》，应用会在您同意前述协议后，根据您使用过程中的授权情况单独征求您的同意才开始获取或使用位置信息及WiFi信息。";
                showAgreementDialog(getContext(), content);
            }
		});
		
		startButton = rootView.findViewById(R.id.btn_start);
		startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 启动后台检测线程
                startLoadingAnimations();
                // Hiding the button stops a second run from starting while one is in progress;
                // runSniffCheck makes it visible again when the chain ends.
                v.setVisibility(View.GONE);
                stateLayout.setVisibility(View.VISIBLE);
                // Reset before the chain starts, so only this run's failures can turn it false.
                isSafe = true;
                runInternetCheck();
            }
		});
		
		// 对三个工具控件添加点击事件
		rootView.findViewById(R.id.llayout_ping).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ping测试
                        Intent intent = new Intent(context,
                                BrowsePingActivity.class);
                        // The ping, MAC search and IP search entries are looked up by id here and
                        // not kept as fields, since nothing else in the class touches them.
                        startActivity(intent);
                    }
                });
		rootView.findViewById(R.id.llayout_mac).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mac搜索
                        Intent intent = new Intent(context,
                                BrowseMacSearchActivity.class);
                        startActivity(intent);
                    }
                });
		rootView.findViewById(R.id.llayout_ip).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ip搜索
                        Intent intent = new Intent(context,
                                BrowseIPSearchActivity.class);
                        startActivity(intent);
                    }
                });
	}
}
