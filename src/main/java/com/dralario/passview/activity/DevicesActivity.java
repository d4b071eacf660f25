/*
 * Scans the connected Wi-Fi subnet for reachable hosts and shows them in a list sorted by IP, with
 * pull to refresh. The work runs as a strict chain. loadDeviceIcons fetches icon-matching rules
 * from the server once. startScan then probes every last-octet address on a 50-thread pool, and
 * each reachable host posts a what=3 message that messageHandler applies on the main thread. After
 * all probes finish, loadDeviceDetails fills in MACs from the ARP table, asks the server for
 * vendor and detail data, and matches icons by alias. A refresh restarts the chain at startScan,
 * so the cached icon rules are reused.
 */
package com.dralario.passview.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.adapter.DeviceAdapter;
import com.dralario.passview.ads.DeviceInfoUtil;
import com.dralario.passview.ads.DeviceSearcher;
import com.dralario.passview.ads.DeviceUtils;
import com.dralario.passview.net.HttpUtil;
import com.dralario.passview.ads.ScanHelper;
import com.dralario.passview.ads.WifiHelper;
import com.dralario.passview.entity.DeviceInfo;
import com.dralario.passview.entity.NetInfo;
import com.dralario.passview.myview.ListDividerDecoration;
import com.dralario.passview.myview.MyLayoutManager;
import com.dralario.passview.net.DesUtil;

import jcifs.netbios.NbtAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the swipe-refresh listener, so every pull repeats the whole scan and detail
 * lookup.
 */
public class DevicesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Shared with the adapter and kept in ascending order of the last octet of getModel, which
	 * holds each device's IPv4 address; the handler and all three AsyncTasks read or change it.
	 */
	private List<DeviceInfo> devices;
	/**
	 * Stays null until an icon fetch succeeds; once it is non-null, later fetches are skipped.
	 */
	private List<NetInfo> deviceIcons;
	private DeviceAdapter adapter;
	private TextView deviceCountText;
	private RecyclerView recyclerView;
	private DeviceSearcher deviceSearcher;
	private WifiHelper wifiHelper;
	private ScanHelper scanHelper;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Static so that HostProbeTask threads can post results; it points at messageHandler from
	 * onCreate onward.
	 */
	public static Handler scanHandler;
	/**
	 * Static lock; each scan releases the old one before creating a new one, and onDestroy
	 * releases it and sets it to null.
	 */
	private static WifiManager.MulticastLock multicastLock;
	private Context context;
	private String wifiSsid;
	private String bssid;
	private String localIp;
	private String routerIp;
	/**
	 * Maps an IP string to its MAC, as read by DeviceUtils.getArpTable; it is replaced on every
	 * detail pass.
	 */
	private Map<String, String> arpTable = new HashMap<String, String>();
	private String subnetPrefix;
	private String[] ipList = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		context = this;
		setupTitleBar("蹭网检测");
		// Must be set before any scan starts, because probe threads post through this static
		// field.
		scanHandler = messageHandler;
		scanHelper = new ScanHelper(context);
		deviceSearcher = new DeviceSearcher(context);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		deviceCountText = findViewById(R.id.tv_deviceCount);
		devices = new ArrayList<>();
		adapter = new DeviceAdapter(context, devices);
		recyclerView.setAdapter(adapter);
		MyLayoutManager mLayoutManager = new MyLayoutManager(context);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.addItemDecoration(new ListDividerDecoration(context, LinearLayoutManager.VERTICAL, 1, getResources().getColor(R.color.default_line_fg)));
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.srlayout_swipe_refresh);
		swipeRefresh.setColorSchemeResources(R.color.colorRed, R.color.colorYellow, R.color.colorGreen);
		swipeRefresh.setOnRefreshListener(this);
		wifiHelper=new WifiHelper(context);
		// The load-then-scan chain starts only when Wi-Fi is both enabled and connected; otherwise
		// nothing is scanned until a pull to refresh calls startScan directly.
		if (wifiHelper.isWifiEnabled() && wifiHelper.isWifiConnect()) {
			loadDeviceIcons();
		} else {
			deviceCountText.setText("WiFi未连接,无法显示。");
		}
		// adType picks the banner slot; any value other than 1 or 2 shows no banner.
		if (MyApplication.getInstance().adType==2) {
			loadBanner("<AD_SLOT_ID_DEVICES>");
		}else  if (MyApplication.getInstance().adType==1) {
			loadBanner("<AD_SLOT_ID_BANNER>");
		}
	}

	/**
	 * Created on the main thread, so every probe result is applied there. A message whose IP is
	 * already listed updates that entry according to what (1: name and address fields, 2:
	 * UPnP-style details, 3: alias and vendor). An unlisted IP is inserted, whatever its what
	 * value.
	 */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DeviceInfo msgDeviceInfo = (DeviceInfo) msg.obj;
			int posistion = indexOfDevice(msgDeviceInfo);
			if (posistion > -1) {
				DeviceInfo tempInfo = devices.get(posistion);
				switch (msg.what) {
					case 1:
						tempInfo.setHostname(msgDeviceInfo.getHostname());
						tempInfo.setMac(msgDeviceInfo.getMac());
						tempInfo.setIpAddress(msgDeviceInfo.getIpAddress());
						tempInfo.setIpv6(msgDeviceInfo.getIpv6());
						devices.set(posistion, tempInfo);
						break;
					case 2:
						tempInfo.setNetmask(msgDeviceInfo.getNetmask());
						tempInfo.setNotes(msgDeviceInfo.getNotes());
						tempInfo.setSerial(msgDeviceInfo.getSerial());
						tempInfo.setFirmware(msgDeviceInfo.getFirmware());
						tempInfo.setAliases(msgDeviceInfo.getAliases());
						// The aliases are also merged into the device's tags.
						tempInfo.appendTags(tempInfo.getAliases());
						devices.set(posistion, tempInfo);
						break;
					case 3:
						tempInfo.setAlias(msgDeviceInfo.getAlias());
						tempInfo.setVendor(msgDeviceInfo.getVendor());
						// An entry whose IP equals this phone's address gets local brand,
						// Bluetooth name, system version and own MAC in place of scan data.
						if (localIp.equals(tempInfo.getModel())) {//本机设备
							tempInfo.setBanner(DeviceInfoUtil.getBrand());
							tempInfo.setService(Settings.Secure.getString(context.getContentResolver(), "bluetooth_name"));
							tempInfo.setCpu(DeviceInfoUtil.getSystemVersion());
							tempInfo.setLastSeen("mobile");
							tempInfo.setOsName("我的手机");
							tempInfo.setDeviceId(DeviceUtils.getMacAddress(context));
						}
						if (routerIp.equals(msgDeviceInfo.getModel())) {
							tempInfo.setOsName("我的路由");
						}
						break;
				}
			} else {
				if (localIp.equals(msgDeviceInfo.getModel())) {//本机设备
					msgDeviceInfo.setBanner(DeviceInfoUtil.getBrand());
					msgDeviceInfo.setService(Settings.Secure.getString(context.getContentResolver(), "bluetooth_name"));
					msgDeviceInfo.setCpu(DeviceInfoUtil.getSystemVersion());
					msgDeviceInfo.setLastSeen("mobile");
					msgDeviceInfo.setOsName("我的手机");
					msgDeviceInfo.setDeviceId(DeviceUtils.getMacAddress(context));
				}
				if (routerIp.equals(msgDeviceInfo.getModel())) {
					msgDeviceInfo.setOsName("我的路由");
				}
				int deviceNo = Integer.parseInt(msgDeviceInfo.getModel().substring(msgDeviceInfo.getModel().lastIndexOf(".") + 1, msgDeviceInfo.getModel().length()));
				int realposistion = -1;
				// Finds the first slot whose neighbour is larger. With last octets [1, 5, 30] and
				// a new 23: at i=0, 23>1 but the next value 5 is not >23; at i=1, 23>5 and the
				// next value 30>23, so the slot is 2 and the result is [1, 5, 23, 30]. A new value
				// larger than every entry leaves -1 and is appended.
				for (int i = 0; i < devices.size(); i++) {
					DeviceInfo deviceInfo = devices.get(i);
					int tempDeviceNo = Integer.parseInt(deviceInfo.getModel().substring(deviceInfo.getModel().lastIndexOf(".") + 1, deviceInfo.getModel().length()));
					if (deviceNo > tempDeviceNo) {
						if (i + 1 < devices.size()) {
							DeviceInfo tempDeviceInfo = devices.get(i + 1);
							int tempDeviceNoNext = Integer.parseInt(tempDeviceInfo.getModel().substring(tempDeviceInfo.getModel().lastIndexOf(".") + 1, tempDeviceInfo.getModel().length()));
							if (tempDeviceNoNext > deviceNo) {
								realposistion = i + 1;
								break;
							}
						}
					} else {
						realposistion = i;
						break;
					}
				}
				if (realposistion == -1) {
					devices.add(msgDeviceInfo);
				} else {
					devices.add(realposistion, msgDeviceInfo);
				}
				// The count changes only on insertion, because updates never change the list size.
				deviceCountText.setText("共发现" + devices.size() + "台设备");
			}
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Linear match on getModel (the IP string); returns -1 when no entry has that address.
	 */
	private int indexOfDevice(DeviceInfo msgDevice) {
		int result = -1;
		for (int i = 0; i < devices.size(); i++) {
			DeviceInfo deviceInfo = devices.get(i);
			if (msgDevice.getModel().equals(deviceInfo.getModel())) {
				result = i;
				break;
			}
		}
		return result;
	}
	/**
	 * Downloads the icon rules off the main thread; onPostExecute always starts the scan, even if
	 * the download was skipped or failed.
	 */
	private void loadDeviceIcons() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Object doInBackground(Object... objects) {
				if (deviceIcons != null) {
					return null;
				} else {
					try {
						JSONObject postjson = new JSONObject();
						String requestUrl = MyApplication.getInstance().cameraScannerUrl + "getDeviceIcon.php";
						// The request identifies itself by the MD5 of a fixed package-name string.
						postjson.put("pmd5", DeviceUtils.md5String("com.dralario.camerascanner"));
						// The JSON body is encrypted with DesUtil under a key that is itself
						// decrypted from a fixed string; the reply is decrypted with a second key
						// before parsing.
						String receiveString = HttpUtil.postForm(requestUrl, DesUtil.encrypt(DesUtil.decryptFromBase64("<DES_KEY_1>", "uJUhshqdSGbOxGtom+CK8D"), postjson.toString()));
						if (!TextUtils.isEmpty(receiveString)) {
							JSONObject responseJsonObj = new JSONObject(DesUtil.decryptFromBase64("<DES_KEY_2>", receiveString));
							int returnNum = responseJsonObj.getInt("erronum");
							// Only erronum 0 fills deviceIcons; any other value leaves it null.
							if (returnNum == 0) {
								JSONArray deviceIcon_data = responseJsonObj.getJSONArray("deviceIcon_data");
								deviceIcons = new ArrayList<>();
								for (int a = 0; a < deviceIcon_data.length(); a++) {
									NetInfo netInfo = new NetInfo();
									JSONObject iconJsonObject = deviceIcon_data.getJSONObject(a);
									// Each rule is stored in NetInfo fields: dns holds the full
									// icon URL, gateway the English company, subnet the Chinese
									// company, and ssid the keyword matched against aliases.
									if (!TextUtils.isEmpty(iconJsonObject.optString("icon_url"))) {
										netInfo.setDns("http://static.example/logo/" + iconJsonObject.optString("icon_url"));
									}
									netInfo.setGateway(iconJsonObject.optString("sub_company"));
									netInfo.setSubnet(iconJsonObject.optString("sub_company_cn"));
									netInfo.setSsid(iconJsonObject.optString("contain_word"));
									deviceIcons.add(netInfo);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object o) {
				startScan();
			}
		}.execute();
	}

	//检测设备
	class HostProbeTask implements Runnable {
		private String ip;

		HostProbeTask(String ip) {
			this.ip = ip;
		}

		/**
		 * Unreachable hosts post nothing. For a reachable one, the first NetBIOS name that is not
		 * a group name and does not start with "IS~" is kept. Lookup errors are swallowed, so the
		 * host is still reported without a name.
		 */
		@Override
		public void run() {
			if (DeviceUtils.isReachable(ip)) {
				String nbName = null;
				NbtAddress[] nbtAddr = null;
				try {
					nbtAddr = NbtAddress.getAllByAddress(ip);
					if (nbtAddr!=null && nbtAddr.length>0) {
						for (NbtAddress nbnt : nbtAddr) {
							if (!nbnt.isGroupAddress() && !nbnt.getHostName().startsWith("IS~")) {
								nbName = nbnt.getHostName();
								break;
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// a NetBIOS name that is only an IP address is not kept
				if (TextUtils.isEmpty(nbName) || Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})").matcher(nbName).find()) {
					nbName = null;
				}
				DeviceInfo deviceInfo=new DeviceInfo();
				deviceInfo.setModel(ip);
				// what=3 routes the result to the alias/vendor update or to insertion; the IP
				// travels in the model field and the NetBIOS name in vendor.
				Message message = scanHandler.obtainMessage(3);
				if (!TextUtils.isEmpty(nbName)) {
					deviceInfo.setVendor(nbName);
				}
				message.obj = deviceInfo;
				message.sendToTarget();
			}
		}
	}

	/**
	 * Resets the list, reads the current connection, holds a multicast lock during discovery, then
	 * probes addresses and chains to loadDeviceDetails.
	 */
	private void startScan() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected void onPreExecute() {
				swipeRefresh.setRefreshing(true);
				// The list is emptied first so that a refresh rebuilds it from new probe results.
				devices.clear();
				adapter.notifyDataSetChanged();
				wifiSsid = wifiHelper.getConnectedSsid();
				// Helpers from any earlier scan are stopped here and restarted in doInBackground.
				scanHelper.stop();
				deviceSearcher.unbind();
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				bssid = wifiInfo.getBSSID();
				// Converts the integer address from WifiInfo to dotted form, which is used to mark
				// this phone's own entry.
				localIp = Formatter.formatIpAddress(wifiInfo.getIpAddress());
				routerIp = DeviceUtils.getGatewayIp(context);
				if (localIp != null)
					subnetPrefix = localIp.substring(0, localIp.lastIndexOf(".") + 1);
				// Releasing the old lock before replacing it keeps each lock at exactly one
				// acquire and one release.
				if (multicastLock != null) {
					multicastLock.release();
				}
				multicastLock = wifiManager.createMulticastLock(getClass().getName());
				multicastLock.setReferenceCounted(true);
				multicastLock.acquire();
			}

			@Override
			protected Object doInBackground(Object... objects) {
				scanHelper.start();
				deviceSearcher.bind();
				ExecutorService pool = Executors.newFixedThreadPool(50);
				// Only the last octet varies, from 1 to 255, giving 255 tasks spread over the 50
				// threads.
				for (int i = 1; i <= 255; i++) {
					String ip = subnetPrefix + i;
					pool.execute(new HostProbeTask(ip));
				}
				// Polls once a second until every probe ends. Each probe posts before it ends, so
				// all result messages are queued on the main thread ahead of onPostExecute, and
				// loadDeviceDetails sees the full list.
				pool.shutdown();
				while (!pool.isTerminated()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object o) {
				loadDeviceDetails();
			}
		}.execute();


	}

	/**
	 * Fills MACs from the ARP table, sends them to the server, merges the returned vendor and
	 * device data into the list, and then applies icon rules.
	 */
	private void loadDeviceDetails() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected void onPreExecute() {
				arpTable.clear();
				arpTable = DeviceUtils.getArpTable();
				for (DeviceInfo deviceInfo : devices) {
					// This phone is skipped because the handler already gave it its own MAC; other
					// IPs missing from the table get a null deviceId.
					if (!deviceInfo.getModel().equals(localIp)) {
						deviceInfo.setDeviceId(arpTable.get(deviceInfo.getModel()));
					}
				}
			}

			@Override
			protected Object doInBackground(Object... objects) {
				try {
					JSONObject postjson = new JSONObject();
					String requestUrl = MyApplication.getInstance().cameraScannerUrl + "getMacInfos.php";
					postjson.put("pmd5", DeviceUtils.md5String("com.dralario.camerascanner"));
					List<String> macs = new ArrayList<>();
					JSONArray macs_arr = new JSONArray();
					JSONArray subMacs_arr = new JSONArray();
					for (DeviceInfo deviceInfo : devices) {
						if (!TextUtils.isEmpty(deviceInfo.getDeviceId())) {
							macs_arr.put(deviceInfo.getDeviceId());
							// Vendor prefix from the first 8 characters of the MAC; for example,
							// "aa:bb:cc:dd:ee:ff" gives "aabbcc".
							subMacs_arr.put(deviceInfo.getDeviceId().substring(0, 8).replaceAll(":", ""));
						}
					}
					postjson.put("macs", macs_arr);
					postjson.put("subMacs", subMacs_arr);
					String receiveString = HttpUtil.postForm(requestUrl, DesUtil.encrypt(DesUtil.decryptFromBase64("<DES_KEY_1>", "uJUhshqdSGbOxGtom+CK8D"), postjson.toString()));
					if (!TextUtils.isEmpty(receiveString)) {
						JSONObject responseJsonObj = new JSONObject(DesUtil.decryptFromBase64("<DES_KEY_2>", receiveString));
						int returnNum = responseJsonObj.getInt("erronum");
						if (returnNum == 0) {
							// Prefix matches, compared case-insensitively, set the category id and
							// company alias on every device that shares the prefix.
							JSONArray subMacs_data = responseJsonObj.getJSONArray("subMacs_data");
							for (int a = 0; a < subMacs_data.length(); a++) {
								JSONObject subMaciJsonObject = subMacs_data.getJSONObject(a);
								int id = subMaciJsonObject.getInt("id");
								String mac = subMaciJsonObject.optString("mac").trim();
								String companyCn = subMaciJsonObject.optString("company").replaceAll("\t", "");
								for (int b = 0; b < devices.size(); b++) {
									if (!TextUtils.isEmpty(devices.get(b).getDeviceId())
											&&
											devices.get(b).getDeviceId().substring(0, 8).replaceAll(":", "").equalsIgnoreCase(mac)) {
										devices.get(b).setCategory(id);
										devices.get(b).setAlias(companyCn);
									}
								}
							}
							// Full-MAC matches fill only fields that are still empty, so values
							// from scanning take precedence; port instead keeps the larger of its
							// value and "confirm".
							JSONArray deviceInfo_data = responseJsonObj.getJSONArray("deviceInfo_data");
							for (int a = 0; a < deviceInfo_data.length(); a++) {
								JSONObject deviceJsonObject = deviceInfo_data.getJSONObject(a);
								for (int b = 0; b < devices.size(); b++) {
									String serverMac = deviceJsonObject.optString("mac");
									DeviceInfo tempPcInfo = devices.get(b);
									if (serverMac.equalsIgnoreCase(tempPcInfo.getDeviceId())) {
										if (TextUtils.isEmpty(tempPcInfo.getAlias())) {
											tempPcInfo.setAlias(deviceJsonObject.optString("com"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getVendor())) {
											tempPcInfo.setVendor(deviceJsonObject.optString("hostName"));
										}
										if (tempPcInfo.getPort() < deviceJsonObject.getInt("confirm")) {
											tempPcInfo.setPort(deviceJsonObject.getInt("confirm"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getHostname())) {
											tempPcInfo.setHostname(deviceJsonObject.optString("bonjourName"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getIpAddress())) {
											tempPcInfo.setIpAddress(deviceJsonObject.optString("bonjourType"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getIpv6())) {
											tempPcInfo.setIpv6(deviceJsonObject.optString("bonjourSubType"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getMac())) {
											tempPcInfo.setMac(deviceJsonObject.optString("bonjourQualifiedName"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getNetmask())) {
											tempPcInfo.setNetmask(deviceJsonObject.optString("upnpFriendlyName"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getFirmware())) {
											tempPcInfo.setFirmware(deviceJsonObject.optString("upnpManufacturer"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getSerial())) {
											tempPcInfo.setSerial(deviceJsonObject.optString("upnpModelName"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getTags())) {
											Set<String> upnpServices = new HashSet<>();
											String upnpServicesStr = deviceJsonObject.optString("upnpServicesStr");
											if (!TextUtils.isEmpty(upnpServicesStr)) {
												// Empty pieces are dropped; for example, "a;;b"
												// gives {a, b}.
												String[] upnpServicesArr = upnpServicesStr.split(";");
												for (String s : upnpServicesArr) {
													if (!TextUtils.isEmpty(s)) {
														upnpServices.add(s);
													}
												}
											}
											tempPcInfo.appendTags(upnpServices);
										}
										if (TextUtils.isEmpty(tempPcInfo.getNotes())) {
											tempPcInfo.setNotes(deviceJsonObject.optString("upnpType"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getBanner())) {
											tempPcInfo.setBanner(deviceJsonObject.optString("brand"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getService())) {
											tempPcInfo.setService(deviceJsonObject.optString("model"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getProtocol())) {
											tempPcInfo.setProtocol(deviceJsonObject.optString("bssid"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getLocation())) {
											tempPcInfo.setLocation(deviceJsonObject.optString("note"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getBrand())) {
											tempPcInfo.setBrand(deviceJsonObject.optString("custom"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getCpu())) {
											tempPcInfo.setCpu(deviceJsonObject.optString("systemVersion"));
										}
										if (TextUtils.isEmpty(tempPcInfo.getLastSeen())) {
											tempPcInfo.setLastSeen(deviceJsonObject.optString("deviceType"));
										}

									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object o) {
				// Every device's protocol is set to the current BSSID here, replacing any server
				// value.
				for (int a = 0; a < devices.size(); a++) {
					devices.get(a).setProtocol(bssid);
					if (deviceIcons != null) {
						Iterator<NetInfo> iterator = deviceIcons.iterator();
						while (iterator.hasNext()) {
							NetInfo icon = iterator.next();
							// The first rule whose keyword appears in the alias, ignoring case,
							// wins. It sets a description in the locale's language and puts the
							// icon URL in the bssid field. An empty keyword matches any alias.
							if (devices.get(a).getAlias().toLowerCase().contains(icon.getSsid().toLowerCase())) {
								if (DeviceUtils.isChinese(context)) {
									devices.get(a).setDescription(icon.getSubnet());
								} else {
									devices.get(a).setDescription(icon.getGateway());
								}
								devices.get(a).setBssid(icon.getDns());
							} else {
								continue;
							}
							break;
						}
					}
				}

				adapter.notifyDataSetChanged();
				// The refresh spinner stops only here, at the end of the chain.
				swipeRefresh.setRefreshing(false);
			}
		}.execute();
	}

	@Override
	public void onDestroy() {
		// Stops discovery and releases the static lock, then clears the field so that a later scan
		// does not release it again.
		super.onDestroy();
		scanHelper.stop();
		deviceSearcher.unbind();
		if (multicastLock != null) {
			multicastLock.release();
			multicastLock = null;
		}
	}

	@Override
	public void onRefresh() {
		startScan();
	}
}
