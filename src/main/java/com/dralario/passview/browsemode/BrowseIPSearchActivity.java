/*
 * Looks up where an IP address is located and keeps a local history of lookups. onCreate wires the
 * views and loads any stored history into ipList, which is the list the adapter shows. Both the
 * keyboard search action and a tap on the search area call search(). search() starts an AsyncTask
 * whose background step asks a remote service about the IP. Its UI-thread step fills in defaults,
 * saves the result through saveIpAddress (one row per ip, inserted or updated) and reloads the
 * whole list from the database.
 */
package com.dralario.passview.browsemode;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.BaseActivity;
import com.dralario.passview.activity.MyApplication;
import com.dralario.passview.ads.DeviceUtils;
import com.dralario.passview.net.HttpUtil;
import com.dralario.passview.adapter.IpInfoAdapter;
import com.dralario.passview.database.DaoManager;
import com.dralario.passview.entity.IPAddress;
import com.dralario.passview.myview.ListDividerDecoration;
import com.dralario.passview.myview.MyLayoutManager;
import com.dralario.passview.net.DesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BrowseIPSearchActivity extends BaseActivity {
	// 字段
	private EditText keywordInput;
	private TextView stateText;
	private ImageView stateIcon, clearIcon;
	private LinearLayout headerLayout,localLayout,searchLayout;
	private TextView localIpText,localAddressText,localIspText;
	private Animation loadingAnimation;
	private RecyclerView recyclerView;
	private IpInfoAdapter adapter;
	/**
	 * Same list instance given to the adapter in onCreate; it is only changed in place
	 * (clear/addAll) and each change is followed by notifyDataSetChanged, so the adapter never
	 * holds a stale reference.
	 */
	private List<IPAddress> ipList;
	/**
	 * History store for IPAddress rows; saveIpAddress uses the ip column as the unique key.
	 */
	private DaoManager<IPAddress> database;
	
	// 业务方法
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ip_search);
		setupTitleBar("IP查询");
		database = new DaoManager<>(this);
		keywordInput = (EditText) findViewById(R.id.et_keyword);
		clearIcon = (ImageView) findViewById(R.id.img_clear);
		stateIcon= (ImageView) findViewById(R.id.img_state);
		stateText = (TextView) findViewById(R.id.tv_state);
		stateText.setText("开始查询");
		localIpText = (TextView) findViewById(R.id.tv_local_ip);
		localAddressText = (TextView) findViewById(R.id.tv_local_address);
		localIspText = (TextView) findViewById(R.id.tv_local_isp);
		headerLayout = (LinearLayout) findViewById(R.id.layout_ip_header);
		searchLayout = (LinearLayout) findViewById(R.id.layout_search);
		localLayout = (LinearLayout) findViewById(R.id.layout_ip_local);
		localLayout.setVisibility(View.GONE);
		loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
		// Shown from the start; the text watcher below hides it as soon as the text changes to
		// empty.
		clearIcon.setVisibility(View.VISIBLE);
		// Places the cursor after any text already in the field.
		keywordInput.setSelection(keywordInput.getText().toString().length());
		keywordInput.requestFocus();
		ipList = new ArrayList<IPAddress>();
		adapter = new IpInfoAdapter(this, ipList);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		recyclerView.setAdapter(adapter);
		MyLayoutManager layoutManager=new MyLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new ListDividerDecoration(this, LinearLayoutManager.VERTICAL,1,getResources().getColor(R.color.default_line_fg)));
		((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
		keywordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The icon is visible whenever there is at least one character and hidden when the
				// field is empty.
				if (s.length() > 0 && !TextUtils.isEmpty(s.toString())) {
					clearIcon.setVisibility(View.VISIBLE);
				} else {
					clearIcon.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action starts a lookup; returning false leaves the event
				// unconsumed for the editor's default handling.
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					String keywordString=keywordInput.getText().toString();
					// Empty input gives a toast and sends no request; whitespace-only text passes,
					// because isEmpty checks only for null or zero length.
					if(TextUtils.isEmpty(keywordString)){
						Toast.makeText(BrowseIPSearchActivity.this, "请输入IP地址", Toast.LENGTH_LONG).show();
					}else{
						search(keywordString);
					}
				}
				return false;
			}
		});
		clearIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keywordInput.setText("");
			}
		});
		searchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keywordString=keywordInput.getText().toString();
				// Same validation as the keyboard path, so both entry points behave alike.
				if(TextUtils.isEmpty(keywordString)){
					Toast.makeText(BrowseIPSearchActivity.this, "请输入IP地址", Toast.LENGTH_LONG).show();
				}else{
					search(keywordString);
				}
			}
		});
		// History is loaded only when the table already has rows; queryOrdered uses the same
		// arguments as the reload in onPostExecute.
		if(database.queryAll(IPAddress.class).size()>0){
			ipList.addAll(database.queryOrdered(IPAddress.class, "creat_time", false, -1L));  
			adapter.notifyDataSetChanged();
		}
	}
	
	
	private void search(String ipAddress){
		// execute() passes no params and progress is never published; the result is never null
		// because doInBackground always returns ipInfo.
		new AsyncTask<Object,IPAddress,IPAddress>(){
				@Override
				protected IPAddress doInBackground(Object... params) {
					// Created before the try so that a failed lookup still returns a record
					// holding the typed ip; its address and isp stay empty and become "未知" in
					// onPostExecute.
					IPAddress ipInfo=new IPAddress();
					ipInfo.ip=ipAddress;
					try {
						JSONObject postJsonObject = new JSONObject();
						String ipQueryUrl=MyApplication.getInstance().cameraScannerUrl + "getIpAddress.php";
						postJsonObject.put("pmd5", DeviceUtils.md5String("com.dralario.camerascanner"));
						postJsonObject.put("ip",ipAddress);
						String result = HttpUtil.postForm(ipQueryUrl,
								DesUtil.encrypt(DesUtil.decryptFromBase64("*9k#[$=>", "uJBkczcvLOrAeMdpk+AK3A"), postJsonObject.toString()));
						if(!TextUtils.isEmpty(result)){
							JSONObject resultJsonObject = new JSONObject(DesUtil.decryptFromBase64("2#Y0=&er", result));
							// A non-zero erronum leaves address and isp unset. On success the ip
							// is replaced by the server's value, so the history row is keyed by
							// the reply rather than the typed text.
							if(resultJsonObject.getInt("erronum")==0){
								ipInfo.ip=resultJsonObject.getString("ip");
								String ipInfoString = resultJsonObject.getString("address");
								// The address field is itself a JSON string that is parsed a
								// second time; city and isp are read only when its code is 200.
								JSONObject ipInfoJsonObject=new JSONObject(ipInfoString);
								if(ipInfoJsonObject.getInt("code")==200){
									JSONObject ipInfoDetail=ipInfoJsonObject.getJSONObject("data");
									ipInfo.address=ipInfoDetail.getString("city");
									ipInfo.isp=ipInfoDetail.getString("isp");
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return ipInfo;
				}
			
				@Override
				protected void onPostExecute(IPAddress result) {
					// Timestamp in milliseconds stored as text; saveIpAddress sets it again just
					// before writing.
					result.creat_time=""+System.currentTimeMillis();
					if(TextUtils.isEmpty(result.address)){
						result.address="未知";
					}
					if(TextUtils.isEmpty(result.isp)){
						result.isp="未知";
					}
					// The list is rebuilt from the database rather than patched, so order and
					// de-duplication by ip come from what was just stored.
					saveIpAddress(result);
					ipList.clear();
					ipList.addAll(database.queryOrdered(IPAddress.class, "creat_time", false, -1L));  
					adapter.notifyDataSetChanged();
					stateIcon.setVisibility(View.GONE);
					stateIcon.clearAnimation();
					stateText.setText("开始查询");
				};
				
				@Override
				protected void onPreExecute() {
					// The header becomes visible on the first lookup and nothing in this class
					// hides it again.
					headerLayout.setVisibility(View.VISIBLE);
					stateIcon.setVisibility(View.VISIBLE);
					stateIcon.startAnimation(loadingAnimation);
					stateText.setText("正在查询(点我停止)");
				};
			}.execute();
	}
	/**
	 * Stores one row per ip. When insertIfAbsent returns -1, the code treats this as a row with
	 * that ip already existing and updates that row instead.
	 */
	private void saveIpAddress(IPAddress ipInfo) {
		// Refreshes the timestamp so a repeated lookup of a known ip takes a new place in the
		// creat_time ordering.
		ipInfo.creat_time=""+System.currentTimeMillis();
		Map<String, Object> conditionMap = new HashMap<String, Object>();
		conditionMap.put("ip", ipInfo.ip);
		long resultId = database.insertIfAbsent(ipInfo, conditionMap);
		if (resultId == -1) {
			ContentValues values = new ContentValues();
			values.put("creat_time",ipInfo.creat_time);
			// 查询失败时保留已存的地址和运营商
			if (!"未知".equals(ipInfo.address)) values.put("address",ipInfo.address);
			if (!"未知".equals(ipInfo.isp)) values.put("isp",ipInfo.isp);
			// Updates the row whose ip column matches; if the lookup failed on both fields, only
			// creat_time changes.
			database.update(IPAddress.class, values, "ip", ipInfo.ip);
		}
		
	}
	
}
