/*
 * Looks up the location and carrier of an IP address the user types, and keeps a history of past
 * lookups. Each search runs on a background AsyncTask that builds a JSON request, DES-encrypts it,
 * posts it, then decrypts and parses the nested JSON reply. The result is upserted through
 * DaoManager keyed by ip, and the on-screen list is then reloaded from the database, so the table,
 * not the in-memory list, decides what is shown and in what order. At start-up a second task asks
 * the same server for the device's public IP and shows it in its own panel only when that lookup
 * succeeds.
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
import com.dralario.passview.adapter.IpInfoAdapter;
import com.dralario.passview.database.DaoManager;
import com.dralario.passview.net.DesUtil;
import com.dralario.passview.entity.IPAddress;
import com.dralario.passview.net.HttpUtil;
import com.dralario.passview.ads.DeviceUtils;
import com.dralario.passview.myview.ListDividerDecoration;
import com.dralario.passview.myview.MyLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IPSearchActivity extends BaseActivity {


    /**
     * 用户输入的ip地址
     */
    private EditText keywordInput;
    /**
     * Clear button; its visibility follows whether the input holds any text, except at start-up
     * where it is forced visible.
     */
    private ImageView clearImage;
    /**
     * Spinner icon, visible and animated only while a search task is running.
     */
    private ImageView stateImage;
    private TextView stateText;
    private TextView localIpText;
    private TextView localAddressText;
    private TextView localIspText;
    private Animation loadingAnimation;
    /**
     * Result header, made visible by the first search and never hidden again here.
     */
    private LinearLayout headerLayout;
    private LinearLayout searchLayout;
    /**
     * Panel for the device's own public IP, shown only when queryLocalIp gets a successful reply.
     */
    private LinearLayout localIpLayout;
    /**
     * 数据库的操作类
     */
    private DaoManager<IPAddress> dao;
    private RecyclerView recyclerView;
    /**
     * Backing list handed to the adapter by reference, so it is cleared and refilled in place
     * rather than replaced, and every change must be followed by notifyDataSetChanged.
     */
    private List<IPAddress> ipAddresses;
    private IpInfoAdapter adapter;
    /**
     * Views and the DAO are bound before any listener or query uses them, since the search
     * callbacks and the history load touch these fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ip_search);
        setupTitleBar("IP查询");
        dao=new DaoManager<>(this);
        keywordInput=findViewById(R.id.et_keyword);
        clearImage=findViewById(R.id.img_clear);
        stateImage=findViewById(R.id.img_state);
        stateText=findViewById(R.id.tv_state);
        stateText.setText("开始查询");
        localIpText=findViewById(R.id.tv_local_ip);
        localAddressText=findViewById(R.id.tv_local_address);
        localIspText=findViewById(R.id.tv_local_isp);
        headerLayout=findViewById(R.id.layout_ip_header);
        searchLayout=findViewById(R.id.layout_search);
        localIpLayout=findViewById(R.id.layout_ip_local);
        loadingAnimation=AnimationUtils.loadAnimation(this, R.anim.round_loading);

        // Shown even when the field starts empty; only the TextWatcher below hides it, after the
        // first edit.
        clearImage.setVisibility(View.VISIBLE);
        // Puts the cursor after any existing text before focusing the field.
        keywordInput.setSelection(keywordInput.getText().toString().length());
        keywordInput.requestFocus();

        ipAddresses=new ArrayList<>();
        adapter=new IpInfoAdapter(this,ipAddresses);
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

            // Both checks amount to "text is non-empty", so the clear button is visible exactly
            // when there is something to clear.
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
        // Lets the keyboard's search key start a lookup with the same empty-input check as the
        // search button.
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    String keyword=keywordInput.getText().toString();
                    if(TextUtils.isEmpty(keyword)) {
                        Toast.makeText(IPSearchActivity.this, "请输入IP地址", Toast.LENGTH_LONG).show();
                    }else{
                        search(keyword);
                    }

                }
                // Returning false leaves the editor action to the system's default handling as
                // well.
                return false;
            }
        });
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which hides the clear button.
                keywordInput.setText("");
            }
        });
        /**
         * 点击查询
         */
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No trimming is done, so input of only spaces passes this check and is sent as
                // the IP.
                String keyword=keywordInput.getText().toString();
                if(TextUtils.isEmpty(keyword)) {
                    Toast.makeText(IPSearchActivity.this, "请输入IP地址", Toast.LENGTH_LONG).show();
                }else{
                    search(keyword);
                }
            }
        });
        /**
         * 读取数据添加到列表显示
         */
        if(dao.queryAll(IPAddress.class).size()>0) {
            // Uses the same ordering call as the reload after each search, so the list order is
            // the same before and after a query.
            ipAddresses.addAll(dao.queryOrdered(IPAddress.class,"creat_time",false,-1));
            adapter.notifyDataSetChanged();
        }

        /**
         * 查询本机外网ip地址
         */
        queryLocalIp();
        /**
         * 加载广告横幅
         */
        if(MyApplication.getInstance().adType ==2){
            // adType 2 and 1 pick different banner ids; any other value shows no banner.
            loadBanner("YOUR_IP_AD_ID");
        }else if(MyApplication.getInstance().adType ==1) {
            loadBanner("YOUR_AD_ID");
        }
    }

    /**
     * 根据关键词查询ip地址信息
     */
    private void search(final String keyword) {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground off it; each call
        // starts an independent task, so overlapping searches each save and reload on their own.
        new AsyncTask<Object,IPAddress,IPAddress>(){


            @Override
            protected IPAddress doInBackground(Object... objects) {
                // The typed text is the fallback ip, so even a failed lookup produces a history
                // row for what the user entered.
                IPAddress info=new IPAddress();
                info.ip=keyword;
                try {
                    JSONObject requestJson=new JSONObject();
                    String uri=MyApplication.getInstance().cameraScannerUrl+"getIpAddress.php";
                    // MD5 of a fixed package-name string, sent as pmd5 on every request to this
                    // server.
                    String pmd5=DeviceUtils.md5String("com.example.camerascanner");//app的包名
                    requestJson.put("pmd5",pmd5);
                    requestJson.put("ip",keyword);
                    // The DES password is itself obtained by decrypting a constant, then used to
                    // encrypt the request JSON.
                    String desPassword=DesUtil.decryptFromBase64("YOUR_DES_KEY","uJUhshqdSGbOxGtom+CK8D");
                    String requestString=DesUtil.encrypt(desPassword,requestJson.toString());
                    String recive=HttpUtil.postForm(uri,requestString);
                    if(!TextUtils.isEmpty(recive)){
                        // The reply is decrypted from Base64 with a separate key before being
                        // parsed as JSON.
                        JSONObject reciveJson=new JSONObject(DesUtil.decryptFromBase64("YOUR_RESPONSE_DES_KEY",recive));
                        // erronum 0 marks success; the server's normalized ip then replaces the
                        // typed one, and address is a JSON string parsed a second time, whose code
                        // 200 carries data.city and data.isp.
                        if(reciveJson.getInt("erronum")==0){
                            info.ip=reciveJson.getString("ip");
                            String datastr=reciveJson.getString("address");
                            JSONObject dataJson=new JSONObject(datastr);
                            if(dataJson.getInt("code")==200){
                                JSONObject resultDataJson=dataJson.getJSONObject("data");
                                info.address=resultDataJson.getString("city");
                                info.isp=resultDataJson.getString("isp");
                            }
                        }
                    }
                }catch (Exception e){
                    // Any network, crypto or JSON error leaves info with whatever was filled so
                    // far; it is still returned and recorded.
                    e.printStackTrace();
                }
                return info;
            }

            @Override
            protected void onPostExecute(IPAddress result) {
                // Timestamp as a millisecond string; saveIpAddress sets it again just before
                // writing.
                result.creat_time=System.currentTimeMillis()+"";
                // Missing fields become "未知" here, which saveIpAddress relies on both to avoid
                // calling equals on null and to decide whether to overwrite stored values.
                if(TextUtils.isEmpty(result.address)){
                    result.address="未知";
                }
                if(TextUtils.isEmpty(result.isp)){
                    result.isp="未知";
                }
                //ip信息存入数据库
                saveIpAddress(result);
                //读取数据库中的数据显示到列表
                ipAddresses.clear();
                ipAddresses.addAll(dao.queryOrdered(IPAddress.class,"creat_time",false,-1));
                adapter.notifyDataSetChanged();
                //停止加载动画
                stateImage.setVisibility(View.GONE);
                // Clearing the animation is needed besides hiding the view, or the spinner's
                // animation stays attached.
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
     *  查询本机外网ip信息
     */
    private void queryLocalIp() {
        // Same request protocol without an ip field, against the real-IP endpoint; info stays null
        // unless erronum is 0, and address and isp are filled only when the nested code is 200.
        new AsyncTask<Object,IPAddress,IPAddress>(){


            @Override
            protected IPAddress doInBackground(Object... objects) {
                IPAddress info=null;
                try {
                    JSONObject requestJson=new JSONObject();
                    String uri=MyApplication.getInstance().cameraScannerUrl+"getRealIP.php";
                    String pmd5= DeviceUtils.md5String("com.example.camerascanner");//app的包名
                    requestJson.put("pmd5",pmd5);
                    String desPassword=DesUtil.decryptFromBase64("YOUR_DES_KEY","uJUhshqdSGbOxGtom+CK8D");
                    String requestString=DesUtil.encrypt(desPassword,requestJson.toString());
                    String recive=HttpUtil.postForm(uri,requestString);
                    if(!TextUtils.isEmpty(recive)){
                        JSONObject reciveJson=new JSONObject(DesUtil.decryptFromBase64("YOUR_RESPONSE_DES_KEY",recive));
                        if(reciveJson.getInt("erronum")==0){
                            info=new IPAddress();
                            info.ip=reciveJson.getString("ip");
                            String datastr=reciveJson.getString("address");
                            JSONObject dataJson=new JSONObject(datastr);
                            if(dataJson.getInt("code")==200){
                                JSONObject resultDataJson=dataJson.getJSONObject("data");
                                info.address=resultDataJson.getString("city");
                                info.isp=resultDataJson.getString("isp");
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return info;
            }

            @Override
            protected void onPostExecute(IPAddress info) {
                // A null result hides the whole panel instead of showing partial text.
                if(info!=null){//查询到本机外网ip信息
                    localIpLayout.setVisibility(View.VISIBLE);
                    localIpText.setText(info.ip);
                    localAddressText.setText(info.address);
                    localIspText.setText("运营商:"+info.isp);
                }else{
                    localIpLayout.setVisibility(View.GONE);
                }

            }

            @Override
            protected void onPreExecute() {

            }
        }.execute();
    }

    /**
     * ip信息存入数据库
     */
    private void saveIpAddress(IPAddress ipAddress) {
        ipAddress.creat_time=System.currentTimeMillis()+"";
        Map<String,Object> keywords=new HashMap<>();
        keywords.put("ip",ipAddress.ip);
        long result=dao.insertIfAbsent(ipAddress,keywords);
        if(result==-1){//已存在则更新
            ContentValues values=new ContentValues();
            values.put("creat_time",ipAddress.creat_time);
            //查询失败时保留已存的位置和运营商
            if(!ipAddress.address.equals("未知"))
                values.put("address",ipAddress.address);
            if(!ipAddress.isp.equals("未知"))
                values.put("isp",ipAddress.isp);
            // Updates every row whose ip column equals this ip.
            dao.update(IPAddress.class,values,"ip",ipAddress.ip);
        }
    }


}
