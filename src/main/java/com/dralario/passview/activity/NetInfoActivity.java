/*
 * Collects network and device details into one screen. onCreate binds the views, shows the MAC
 * address and starts fetchMacCompany; that task's onPostExecute starts fetchPublicIp, so the two
 * server requests run one after the other and never overlap. Both tasks post a JSON object
 * encrypted with DesUtil to an endpoint under cameraScannerUrl and decrypt the reply. They treat
 * erronum 0 as success and return null on failure, so onPostExecute shows fallback text. The rest
 * of onCreate fills local fields synchronously, showing either Wi-Fi rows or mobile-operator rows
 * depending on the network type.
 */
package com.dralario.passview.activity;

import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.ads.DeviceInfoUtil;
import com.dralario.passview.ads.DeviceUtils;
import com.dralario.passview.net.HttpUtil;
import com.dralario.passview.ads.NetworkTypeUtil;
import com.dralario.passview.ads.WifiHelper;
import com.dralario.passview.entity.IPAddress;
import com.dralario.passview.net.DesUtil;


import org.json.JSONArray;
import org.json.JSONObject;

public class NetInfoActivity extends BaseActivity {
	private WifiHelper wifiHelper;       //WiFi工具类
	private TextView tvNetworkType;                 //网络类型
	private TextView tvIp;                          //本机ip地址
	private TextView tvPublicIp;                    //本机公网Ip地址
	private TextView tvOperatorName;
	private TextView tvWifiName;
	private TextView tvWifiCipherType;
	private TextView tvRouteIp;                     //网关ip
	private TextView tvName;                        //蓝牙名称
	private TextView tvBrandModel;                  //品牌/型号
	private TextView tvSystemVersion;               //系统版本
	private TextView tvMac;                         //手机MAC地址

	/**
	 * Each row layout is paired with a divider layout; onCreate always shows or hides both
	 * together so no stray divider remains.
	 */
	private LinearLayout layoutIp;
    private LinearLayout layoutDivideIp;
    private LinearLayout layoutPublicIp;
	private LinearLayout layoutDividePublicIp;
	private LinearLayout layoutOperatorName;
	private LinearLayout layoutDivideOperatorName;
	private LinearLayout layoutWifiName;
	private LinearLayout layoutDivideWifiName;
	private LinearLayout layoutWifiCipherType;
	private LinearLayout layoutDivideWifiCipherType;
	private LinearLayout layoutRouteIp;
	private LinearLayout layoutDivideRouteIp;

	private TextView tvCompany;                     //MAC地址公司
	private TextView tvIpAddress;                   //公网IP所在位置
	/**
	 * Set in onCreate before fetchMacCompany starts, since that task reads it on a background
	 * thread.
	 */
	private String macAddress;                      //手机的MAC地址
	/**
	 * 异步获取公网IP
	 */
	private void fetchPublicIp() {
		new AsyncTask<Object, IPAddress, IPAddress>() {
			@Override
			protected IPAddress doInBackground(Object... params) {
				// Stays null unless the reply reports erronum 0; it is assigned before the nested
				// parsing, so a failure while parsing the address part still returns an object
				// with ip set.
				IPAddress ipAddress = null;
				try {
					JSONObject input = new JSONObject();
					String url = MyApplication.getInstance().cameraScannerUrl + "getRealIP.php";
					input.put("pmd5", DeviceUtils.md5String("com.dralario.camerascanner"));
					// The request body is the JSON input encrypted with a key obtained through
					// DesUtil; the reply is decrypted with a separate key before parsing.
					String s = HttpUtil.postForm(url, DesUtil.encrypt(DesUtil.decryptFromBase64("*9k#[$=>", "uJBkczcvLOrAeMdpk+AK3A"), input.toString()));
					if (!TextUtils.isEmpty(s)) {
						JSONObject output = new JSONObject(DesUtil.decryptFromBase64("2#Y0=&er", s));
						int erronum = output.getInt("erronum");
						if (erronum == 0) {
							ipAddress = new IPAddress();
							ipAddress.ip = output.getString("ip");
							String address = output.getString("address");
							// The address field holds a JSON string that is parsed a second time;
							// city and isp are read only when its code is 200, so ip can be filled
							// while the location is not.
							JSONObject json = new JSONObject(address);
							int code = json.getInt("code");
							if (code == 200) {
								JSONObject jsonObject = json.getJSONObject("data");
								ipAddress.address = jsonObject.getString("city");
								ipAddress.isp = jsonObject.getString("isp");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return ipAddress;
			}

			@Override
			protected void onPostExecute(IPAddress result) {
				// Null means the request, the decryption or the top-level parsing failed, or
				// erronum was not 0.
				if (result == null) {
					tvPublicIp.setText("无法获取IP信息");
					tvIpAddress.setText("无法获取IP位置信息");
				} else {
					tvPublicIp.setText(result.ip);
					tvIpAddress.setText(result.address);
				}
			}

			@Override
			protected void onPreExecute() {
			}
		}.execute();
	}

	/**
	 * 异步获取MAC地址对应的公司
	 */
	private void fetchMacCompany() {
		new AsyncTask<Object, String, String>() {
			@Override
			protected String doInBackground(Object... params) {
				String company = null;
				try {
					JSONObject input = new JSONObject();
					String url = MyApplication.getInstance().cameraScannerUrl + "getMacInfos.php";
					input.put("pmd5", DeviceUtils.md5String("com.dralario.camerascanner"));
					JSONArray macs = new JSONArray();
					JSONArray subMacs = new JSONArray();
					macs.put(macAddress);
					// Keeps the first three octets with the colons removed, for example
					// AA:BB:CC:DD:EE:FF becomes AABBCC; a null or shorter address throws here, is
					// caught, and the company stays null.
					String subMac = macAddress.substring(0, 8).replaceAll(":", "");
					subMacs.put(subMac);
					input.put("macs", macs);
					input.put("subMacs", subMacs);
					String s = HttpUtil.postForm(url, DesUtil.encrypt(DesUtil.decryptFromBase64("*9k#[$=>", "uJBkczcvLOrAeMdpk+AK3A"), input.toString()));
					if (!TextUtils.isEmpty(s)) {
						JSONObject json = new JSONObject(DesUtil.decryptFromBase64("2#Y0=&er", s));
						int erronum = json.getInt("erronum");
						if (erronum == 0) {
							JSONArray jsonArray = json.getJSONArray("subMacs_data");
							// Only the first entry is read, matching the single prefix sent;
							// optString gives an empty string if company is absent, and tabs are
							// stripped from the name.
							JSONObject item = jsonArray.getJSONObject(0);
							company = item.optString("company").replaceAll("\t", "");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return company;
			}

			@Override
			protected void onPostExecute(String result) {
				// Covers both a null result and an empty company name.
				if (TextUtils.isEmpty(result)) {
					tvCompany.setText("无法识别该MAC信息");
				} else {
					tvCompany.setText(result);
				}
				// Started here, after the company result, whether or not that lookup succeeded.
				fetchPublicIp();
			}

			@Override
			protected void onPreExecute() {
			}
		}.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netinfo);
		setupTitleBar("网络信息");

		wifiHelper = new WifiHelper(this);
		macAddress = DeviceUtils.getMacAddress(NetInfoActivity.this);
		layoutIp = findViewById(R.id.layout_ip);
		layoutDivideIp = findViewById(R.id.layout_divide_ip);
		layoutPublicIp = findViewById(R.id.layout_public_ip);
		layoutDividePublicIp = findViewById(R.id.layout_divide_public_ip);
		layoutOperatorName = findViewById(R.id.layout_operatorname);
		layoutDivideOperatorName = findViewById(R.id.layout_divide_operatorname);
		layoutWifiName = findViewById(R.id.layout_wifiname);
		layoutDivideWifiName = findViewById(R.id.layout_divide_wifiname);
		layoutWifiCipherType = findViewById(R.id.layout_wifi_ciphertype);
		layoutDivideWifiCipherType = findViewById(R.id.layout_divide_wifi_ciphertype);
		layoutRouteIp = findViewById(R.id.layout_route_ip);
		layoutDivideRouteIp = findViewById(R.id.layout_divide_route_ip);
		tvNetworkType = findViewById(R.id.tv_network_type);
		tvIp = findViewById(R.id.tv_ip);
		tvPublicIp = findViewById(R.id.tv_public_ip);
		tvOperatorName = findViewById(R.id.tv_operatorname);
		tvWifiName = findViewById(R.id.tv_wifiname);
		tvWifiCipherType = findViewById(R.id.tv_wifi_ciphertype);
		tvMac = findViewById(R.id.tv_mac);
		tvCompany = findViewById(R.id.tv_com);
		tvName = findViewById(R.id.tv_name);
		tvBrandModel = findViewById(R.id.tv_brand_model);
		tvSystemVersion = findViewById(R.id.tv_systemVersion);
		tvRouteIp = findViewById(R.id.tv_route_ip);
		tvIpAddress = findViewById(R.id.tv_ip_address);

		tvMac.setText(DeviceUtils.getMacAddress(NetInfoActivity.this));

		fetchMacCompany();

		// Wi-Fi shows the local IP, SSID, cipher type and gateway rows; any other type is treated
		// as mobile and shows the operator instead.
		int networkType = NetworkTypeUtil.getNetworkType(this, false);
		if (networkType == ConnectivityManager.TYPE_WIFI) {
			layoutIp.setVisibility(View.VISIBLE);
			layoutDivideIp.setVisibility(View.VISIBLE);
			layoutOperatorName.setVisibility(View.GONE);
			layoutDivideOperatorName.setVisibility(View.GONE);
			layoutWifiName.setVisibility(View.VISIBLE);
			layoutDivideWifiName.setVisibility(View.VISIBLE);
			layoutWifiCipherType.setVisibility(View.VISIBLE);
			layoutDivideWifiCipherType.setVisibility(View.VISIBLE);
			layoutRouteIp.setVisibility(View.VISIBLE);
			layoutDivideRouteIp.setVisibility(View.VISIBLE);
			tvIp.setText(Formatter.formatIpAddress(wifiHelper.getIpAddressInt()));
			tvNetworkType.setText("WiFi网络");
			tvWifiName.setText(wifiHelper.getSsid());
			// Finds the scan result for the connected access point by BSSID; if none matches, the
			// cipher label is left unset.
			for (ScanResult i : wifiHelper.getScanResults()) {
				if (i.BSSID.equals(wifiHelper.getBssid())) {
					String type = wifiHelper.getCipherType(i) + "";
					// The cipher type is turned into text by concatenation and its WIFI_CIPHER_
					// prefix is removed, leaving just the cipher name.
					tvWifiCipherType.setText(type.replace("WIFI_CIPHER_",""));
					break;
				}
			}
			String gatewayIp = DeviceUtils.getGatewayIp(NetInfoActivity.this);
			tvRouteIp.setText(gatewayIp);
		} else {
			layoutIp.setVisibility(View.GONE);
			layoutDivideIp.setVisibility(View.GONE);
			layoutOperatorName.setVisibility(View.VISIBLE);
			layoutDivideOperatorName.setVisibility(View.VISIBLE);
			layoutWifiName.setVisibility(View.GONE);
			layoutDivideWifiName.setVisibility(View.GONE);
			layoutWifiCipherType.setVisibility(View.GONE);
			layoutDivideWifiCipherType.setVisibility(View.GONE);
			layoutRouteIp.setVisibility(View.GONE);
			layoutDivideRouteIp.setVisibility(View.GONE);
			tvNetworkType.setText("移动网络");
			tvOperatorName.setText(NetworkTypeUtil.getOperatorName(this));
		}

		// Reads the device's Bluetooth name from secure settings and passes whatever is returned
		// straight to the label.
		String blueToothname = Settings.Secure.getString(this.getContentResolver(),"bluetooth_name");
		tvName.setText(blueToothname);

		tvBrandModel.setText(DeviceInfoUtil.getBrand() +"/"+DeviceInfoUtil.getModel());
		tvSystemVersion.setText("android"+DeviceInfoUtil.getSystemVersion());
		// adType 2 and 1 each select a banner slot; any other value loads no banner.
		if(MyApplication.getInstance().adType==2){
			loadBanner("YOUR_AD_SLOT_ID_1");
		}
		else if(MyApplication.getInstance().adType==1){
			loadBanner("YOUR_AD_SLOT_ID_2");
		}
	}
}
