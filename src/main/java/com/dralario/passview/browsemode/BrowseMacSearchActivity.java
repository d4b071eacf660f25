/*
 * Looks up the vendor of a MAC address and keeps a local history of lookups. onCreate wires the
 * views and loads stored rows into macList, the list the adapter displays. Keyboard search and a
 * tap on the search area both strip a "本机MAC:" prefix and call search(). search() rejects inputs
 * that are too short, then runs an AsyncTask that asks a remote service for the company of the
 * first six characters. On the UI thread it saves a MacInfo (one row per mac string through
 * saveMacInfo) and reloads the list from the database.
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
import com.dralario.passview.adapter.MacInfoAdapter;
import com.dralario.passview.database.DaoManager;
import com.dralario.passview.entity.MacInfo;
import com.dralario.passview.myview.ListDividerDecoration;
import com.dralario.passview.myview.MyLayoutManager;
import com.dralario.passview.net.DesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseMacSearchActivity extends BaseActivity {
	// 字段
	private EditText keywordInput;
	private TextView stateText;
	private ImageView stateIcon, clearIcon;
	private LinearLayout headerLayout,searchLayout;
	private Animation loadingAnimation;
	private RecyclerView recyclerView;
	private MacInfoAdapter adapter;
	/**
	 * Shared with the adapter; it is only refilled in place, and each refill is followed by
	 * notifyDataSetChanged.
	 */
	private List<MacInfo> macList;
	/**
	 * History store for MacInfo rows; saveMacInfo uses the mac column as the unique key.
	 */
	private DaoManager<MacInfo> database;
	
	// 业务方法
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mac_search);
		setupTitleBar("MAC查询");
		database = new DaoManager<>(this);
		keywordInput = (EditText) findViewById(R.id.et_keyword);
		clearIcon = (ImageView) findViewById(R.id.img_clear);
		stateIcon= (ImageView) findViewById(R.id.img_state);
		stateText = (TextView) findViewById(R.id.tv_state);
		stateText.setText("开始查询");
		headerLayout = (LinearLayout) findViewById(R.id.layout_mac_header);
		searchLayout = (LinearLayout) findViewById(R.id.layout_search);
		loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
		// Moves the cursor to the end of any preset text.
		keywordInput.setSelection(keywordInput.getText().toString().length());
		keywordInput.requestFocus();
		macList = new ArrayList<MacInfo>();
		adapter = new MacInfoAdapter(this, macList);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		recyclerView.setAdapter(adapter);
		MyLayoutManager layoutManager=new MyLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new ListDividerDecoration(this, LinearLayoutManager.VERTICAL,1,getResources().getColor(R.color.default_line_fg)));
		((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
		keywordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear icon tracks whether the field has any text.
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
				// Only the IME search action triggers a lookup; returning false leaves the event
				// unconsumed.
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					String keywordString=keywordInput.getText().toString();
					if(TextUtils.isEmpty(keywordString)){
						Toast.makeText(BrowseMacSearchActivity.this, "请输入mac地址", Toast.LENGTH_LONG).show();
					}else{
						// Removes the prefix so a field reading "本机MAC:" followed by an address
						// searches the address alone; a field holding only the prefix reaches
						// search() as an empty string and is rejected there.
						search(keywordString.replace("本机MAC:", ""));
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
				if(TextUtils.isEmpty(keywordString)){
					Toast.makeText(BrowseMacSearchActivity.this, "请输入mac地址", Toast.LENGTH_LONG).show();
				}else{
					// Same validation and prefix stripping as the keyboard path.
					search(keywordString.replace("本机MAC:", ""));
				}
			}
		});
		// History is shown only when the table already has rows, ordered on creat_time exactly as
		// after each lookup.
		if(database.queryAll(MacInfo.class).size()>0){
			macList.addAll(database.queryOrdered(MacInfo.class, "creat_time", false, -1L));  
			adapter.notifyDataSetChanged();
		}
	}
	
	
	private void search(final String keyword){
		// 不足6位的MAC取不到厂商前缀,不查询也不保存
		if (keyword.replace(":", "").replace("-", "").length() < 6) {
			Toast.makeText(BrowseMacSearchActivity.this, "请输入正确的mac地址", Toast.LENGTH_LONG).show();
			// Returning here starts no task, so no spinner appears and no row is saved. For
			// example, "aa:bb:c" becomes "aabbc" (5 characters) and is rejected, while "AA-BB-CC"
			// becomes "AABBCC" and is accepted.
			return;
		}
		new AsyncTask<Object,String,String>(){
				@Override
				protected String doInBackground(Object... params) {
					String company=null;
					try {
						JSONObject postJsonObject = new JSONObject();
						String macQueryUrl=MyApplication.getInstance().cameraScannerUrl + "getMacInfos.php";
						postJsonObject.put("pmd5", DeviceUtils.md5String("com.dralario.camerascanner"));
						List<String> macs=new ArrayList<>();
						JSONArray macJsonArray=new JSONArray();
						JSONArray subMacJsonArray=new JSONArray();
						// Separators are stripped only to cut the prefix: "00:1A:2B:3C:4D:5E"
						// becomes "001A2B3C4D5E", and "001A2B" is sent in subMacs. The typed
						// keyword goes unchanged in macs.
						String longMac=keyword.replace(":", "").replace("-", "");
						macJsonArray.put(keyword);
						subMacJsonArray.put(longMac.substring(0,6));
						postJsonObject.put("macs", macJsonArray);
						postJsonObject.put("subMacs", subMacJsonArray);
						String result = HttpUtil.postForm(macQueryUrl,
								DesUtil.encrypt(DesUtil.decryptFromBase64("*9k#[$=>", "uJBkczcvLOrAeMdpk+AK3A"), postJsonObject.toString()));
						if(!TextUtils.isEmpty(result)){
							JSONObject resultJsonObject = new JSONObject(DesUtil.decryptFromBase64("2#Y0=&er", result));
							if(resultJsonObject.getInt("erronum")==0){
								// Only subMacs_data is read. The company of its first entry is
								// used with tabs removed, and optString yields an empty string
								// when the field is missing, which later becomes "未知厂商".
								JSONArray subMacsData=resultJsonObject.getJSONArray("subMacs_data");
								
								if(subMacsData.length()>0){
									company=subMacsData.getJSONObject(0).optString("company").replaceAll("\t", "");
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return company;
				}
			
				@Override
				protected void onPostExecute(String company) {
					MacInfo macInfo=new MacInfo();
					// The row is keyed by the keyword as typed (after prefix removal), so the same
					// address written with ":" and with "-" produces two history rows.
					macInfo.mac=keyword;
					macInfo.creat_time = "" + System.currentTimeMillis();
					if(TextUtils.isEmpty(company)){
						macInfo.com="未知厂商";
					}else{
						macInfo.com=company;
					}
					// Save first, then rebuild the list from the database, so an existing mac is
					// shown once with its refreshed time.
					saveMacInfo(macInfo);
					macList.clear();
					macList.addAll(database.queryOrdered(MacInfo.class, "creat_time", false, -1L));  
					adapter.notifyDataSetChanged();
					stateIcon.setVisibility(View.GONE);
					stateIcon.clearAnimation();
					stateText.setText("开始查询");
				};
				
				@Override
				protected void onPreExecute() {
					// The header stays visible after the first lookup; nothing here hides it.
					headerLayout.setVisibility(View.VISIBLE);
					stateIcon.setVisibility(View.VISIBLE);
					stateIcon.startAnimation(loadingAnimation);
					stateText.setText("正在查询(点我停止)");
				};
			}.execute();
	}
	/**
	 * Inserts a row for a new mac. When insertIfAbsent returns -1, the code treats this as an
	 * existing row and updates it in place instead.
	 */
	private void saveMacInfo(MacInfo macInfo) {
		Map<String, Object> conditionMap = new HashMap<String, Object>();
		conditionMap.put("mac", macInfo.mac);
		long resultId = database.insertIfAbsent(macInfo, conditionMap);
		if (resultId == -1) {
			ContentValues values = new ContentValues();
			values.put("creat_time", macInfo.creat_time);
			// 查到厂商时更新,查询失败时保留已存的厂商
			if (!"未知厂商".equals(macInfo.com)) values.put("com", macInfo.com);
			// Updates by mac; after a failed lookup only creat_time changes, keeping the stored
			// vendor.
			database.update(MacInfo.class, values, "mac", macInfo.mac);
		}
		
	}
	
	
}
