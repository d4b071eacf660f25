/*
 * Looks up the maker of a MAC address, with the field prefilled by the device's own MAC behind a
 * "本机MAC:" label that is stripped before searching. A background AsyncTask normalizes the address,
 * sends its first six hex digits as the vendor prefix in a DES-encrypted JSON post, and takes the
 * company of the first match in the reply. The result is upserted through DaoManager keyed by mac,
 * and the list is reloaded from the database afterwards, so stored rows decide what is shown.
 */
package com.dralario.passview.activity;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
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
import com.dralario.passview.adapter.MacInfoAdapter;
import com.dralario.passview.database.DaoManager;
import com.dralario.passview.net.DesUtil;
import com.dralario.passview.entity.MacInfo;
import com.dralario.passview.ads.DeviceUtils;
import com.dralario.passview.net.HttpUtil;
import com.dralario.passview.myview.ListDividerDecoration;
import com.dralario.passview.myview.MyLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MacSearchActivity extends BaseActivity {

    /**
     * 用户输入的mac地址
     */
    private EditText keywordInput;
    private ImageView clearImage;
    /**
     * Spinner icon, visible and animated only while a search task is running.
     */
    private ImageView stateImage;
    private TextView stateText;
    private Animation loadingAnimation;
    /**
     * Result header, made visible by the first search and never hidden again here.
     */
    private LinearLayout headerLayout;
    private LinearLayout searchLayout;
    /**
     * 数据库的操作类
     */
    private DaoManager<MacInfo> dao;
    private RecyclerView recyclerView;
    /**
     * Backing list shared with the adapter by reference; it is refilled in place and followed by
     * notifyDataSetChanged.
     */
    private List<MacInfo> macInfos;
    private MacInfoAdapter adapter;
    /**
     * Views and the DAO are bound first because the listeners and the history load below use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mac_search);
        setupTitleBar("MAC查询");
        dao=new DaoManager<>(this);
        keywordInput=findViewById(R.id.et_keyword);
        clearImage=findViewById(R.id.img_clear);
        stateImage=findViewById(R.id.img_state);
        stateText=findViewById(R.id.tv_state);
        stateText.setText("开始查询");
        headerLayout=findViewById(R.id.layout_mac_header);
        searchLayout=findViewById(R.id.layout_search);
        loadingAnimation=AnimationUtils.loadAnimation(this, R.anim.round_loading);

        // Prefills the label plus the device MAC; both search paths remove the label with replace
        // before querying.
        keywordInput.setText("本机MAC:"+DeviceUtils.getMacAddress(this));
        // Visible from the start because the field is never empty after prefilling.
        clearImage.setVisibility(View.VISIBLE);
        keywordInput.setSelection(keywordInput.getText().toString().length());
        keywordInput.requestFocus();


        macInfos=new ArrayList<>();
        adapter=new MacInfoAdapter(this,macInfos);
        recyclerView=findViewById(R.id.recyclerview);
        recyclerView.setAdapter(adapter);
        MyLayoutManager layoutManager = new MyLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(this, DividerItemDecoration.VERTICAL, 1, getResources().getColor(R.color.default_line_fg)));
        //取消change动画
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        /**
         * 文本框的输入监听
         */
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //文本框输入内容该变时显示或隐藏清除按钮
                if(s.length()>0&&!TextUtils.isEmpty(s.toString())){
                    clearImage.setVisibility(View.VISIBLE);

                }else{
                    clearImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The empty check runs on the raw text, so input consisting only of the label
                // passes and an empty string is searched; the prefix step then throws, and the
                // result is saved as "未知厂商" under an empty mac.
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    String keyword=keywordInput.getText().toString();
                    if(TextUtils.isEmpty(keyword)) {
                        Toast.makeText(MacSearchActivity.this, "请输入mac地址", Toast.LENGTH_LONG).show();
                    }else{
                        // Example: "本机MAC:AA:BB:CC:11:22:33" becomes "AA:BB:CC:11:22:33".
                        search(keyword.replace("本机MAC:",""));
                    }

                }
                // Returning false leaves the editor action to the system's default handling too.
                return false;
            }
        });
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text fires onTextChanged, which hides the clear button.
                keywordInput.setText("");
            }
        });
        /**
         * 点击查询
         */
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword=keywordInput.getText().toString();
                if(TextUtils.isEmpty(keyword)) {
                    Toast.makeText(MacSearchActivity.this, "请输入mac地址", Toast.LENGTH_LONG).show();
                }else{
                    search(keyword.replace("本机MAC:",""));
                }

            }
        });
        /**
         * 读取数据添加到列表显示
         */
        if(dao.queryAll(MacInfo.class).size()>0){
            macInfos.addAll(dao.queryOrdered(MacInfo.class,"creat_time",false,-1));
        }
        // Called even when the table was empty, which is harmless for an empty list.
        adapter.notifyDataSetChanged();

        /**
         * 加载广告横幅
         */
        if(MyApplication.getInstance().adType ==2){
            // adType 2 and 1 pick different banner ids; any other value shows no banner.
            loadBanner("YOUR_MAC_AD_ID");
        }else if(MyApplication.getInstance().adType ==1) {
            loadBanner("YOUR_AD_ID");
        }
    }


    /**
     * 根据关键词查询mac信息
     */
    private void search(final String keyword) {
        // Returns the company name or null; the UI callbacks turn null into "未知厂商".
        new AsyncTask<Object,String,String>(){


            @Override
            protected String doInBackground(Object... objects) {
                String resultStr=null;
                try {
                    JSONObject requestJson=new JSONObject();
                    String uri=MyApplication.getInstance().cameraScannerUrl+"getMacInfos.php";
                    String pmd5=DeviceUtils.md5String("com.example.camerascanner");//app的包名
                    requestJson.put("pmd5",pmd5);
                    List<String> subMacs=new ArrayList<>();
                    JSONArray macsJsonArray=new JSONArray();
                    JSONArray subMacArray=new JSONArray();
                    // Separators are removed but case is kept, e.g. "AA-BB-CC-11-22-33" gives
                    // "AABBCC112233" and prefix "AABBCC"; fewer than six remaining characters
                    // makes substring throw, which the catch turns into a null result.
                    String mac=keyword.replace(":","").replace("-","");
                    // The full address goes to the server as typed, not normalized.
                    macsJsonArray.put(keyword);
                    //mac前6位为厂商前缀
                    subMacArray.put(mac.substring(0,6));
                    requestJson.put("macs",macsJsonArray);
                    requestJson.put("subMacs",subMacArray);
                    String desPassword=DesUtil.decryptFromBase64("YOUR_DES_KEY","uJUhshqdSGbOxGtom+CK8D");
                    String requestString=DesUtil.encrypt(desPassword,requestJson.toString());
                    String recive=HttpUtil.postForm(uri,requestString);
                    if(!TextUtils.isEmpty(recive)){
                        JSONObject reciveJson=new JSONObject(DesUtil.decryptFromBase64("YOUR_RESPONSE_DES_KEY",recive));
                        if(reciveJson.getInt("erronum")==0){
                            // getJSONArray throws if subMacs_data is missing, which ends in the
                            // catch; only the first entry is used, with tab characters removed.
                            JSONArray dataJson=reciveJson.getJSONArray("subMacs_data");
                            if(dataJson!=null&&dataJson.length()>0){
                                JSONObject itemJson=dataJson.getJSONObject(0);
                                // optString gives an empty string when company is absent, which
                                // later becomes "未知厂商".
                                String com=itemJson.optString("company");
                                resultStr=com.replaceAll("\t","");
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return resultStr;
            }

            @Override
            protected void onPostExecute(String company) {
                // The row keeps the text as typed, so "AA:BB:CC:11:22:33" and "AA-BB-CC-11-22-33"
                // are stored as two separate entries.
                MacInfo macInfo=new MacInfo();
                macInfo.mac=keyword;
                macInfo.creat_time=System.currentTimeMillis()+"";
                if(TextUtils.isEmpty(company)){
                    macInfo.com="未知厂商";
                }else{
                    macInfo.com=company;
                }
                //mac信息存入数据库
                saveMacInfo(macInfo);
                //读取数据库中的数据显示到列表
                macInfos.clear();
                macInfos.addAll(dao.queryOrdered(MacInfo.class,"creat_time",false,-1));
                adapter.notifyDataSetChanged();
                //停止加载动画
                stateImage.setVisibility(View.GONE);
                stateImage.clearAnimation();
                stateText.setText("开始查询");
            }

            @Override
            protected void onPreExecute() {
                //显示加载动画
                headerLayout.setVisibility(View.VISIBLE);
                stateImage.setVisibility(View.VISIBLE);
                stateImage.startAnimation(loadingAnimation);
                stateText.setText("正在查询(点我停止)");
            }
        }.execute();
    }



    /**
     * mac信息存入数据库
     */
    private void saveMacInfo(MacInfo macInfo) {
        // Upsert keyed by mac; unlike the IP version the timestamp is not set here, so callers
        // must fill creat_time first. When the row exists (-1), the time is always refreshed and
        // the company only when one was found, so an earlier known maker is not overwritten by
        // "未知厂商".
        Map<String,Object> keywords=new HashMap<>();
        keywords.put("mac",macInfo.mac);
        long result=dao.insertIfAbsent(macInfo,keywords);
        if(result==-1){//已存在更新时间，查到的厂商也更新
            ContentValues values=new ContentValues();
            values.put("creat_time",macInfo.creat_time);
            if(!macInfo.com.equals("未知厂商"))
                values.put("com",macInfo.com);
            // Updates every row whose mac column equals this mac.
            dao.update(MacInfo.class,values,"mac",macInfo.mac);
        }
    }
}
