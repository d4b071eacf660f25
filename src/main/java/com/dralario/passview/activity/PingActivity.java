/*
 * Runs a repeating single-packet ping against a host that the user types or picks from chips, and
 * shows each reply with running totals for sent, received, loss and average delay. Starting a run,
 * from the ping button or the keyboard search action, saves the input to the history table, clears
 * the result list and sets host, stopped and sequence. A Timer thread started in onCreate pings
 * once per tick while stopped is false. pingHost blocks on the system ping command and posts each
 * result to a main-thread Handler, which drops results from an earlier run by comparing sequence
 * numbers and then recomputes the totals.
 */
package com.dralario.passview.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.qq.e.comm.managers.GDTADManager;
import com.dralario.netscanner.R;
import com.dralario.passview.adapter.PingResultAdapter;
import com.dralario.passview.adapter.StringListAdapter;
import com.dralario.passview.ads.BannerAdHelper;
import com.dralario.passview.database.DaoManager;
import com.dralario.passview.entity.PingHistory;
import com.dralario.passview.entity.PermissionInfo2;
import com.dralario.passview.myview.ListDividerDecoration;
import com.dralario.passview.myview.MyLayoutManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingActivity extends BaseActivity {
    private DaoManager<PingHistory> historyDao;
    private List<PingHistory> historyList;

    private EditText keywordInput;
    private ImageView clearButton;
    private ImageView stateIcon;
    private TextView stateText;
    private Animation loadingAnimation;
    private RecyclerView resultView;
    private RecyclerView hotWordView;
    private RecyclerView historyView;
    private LinearLayout header;
    private LinearLayout pingButton;
    private PingResultAdapter resultAdapter;

    private TextView sendCountText;
    private TextView receiveCountText;
    private TextView lossText;
    private TextView delayText;

    private List<PermissionInfo2> pingResults;

    /**
     * The main thread writes this when a run starts and the Timer thread reads it, which is why it
     * is volatile.
     */
    private volatile String host;
    /**
     * Starts true, so the timer stays idle until the user begins a run. The ping button sets it
     * back to true, and the next timer tick then resets the status UI.
     */
    private volatile boolean stopped = true;
    private int startCount = 0;
    private int failCount = 0;
    /**
     * Number of the latest ping in the current run. Only the Timer thread increments it. The Timer
     * thread resets it to 0 while idle, and the main thread resets it on each new run.
     */
    private volatile int sequence = 0;
    /**
     * Created in startPingTimer and cancelled in onDestroy.
     */
    private Timer timer;

    public static String getGatewayIp() {
        try {
            Process process = Runtime.getRuntime().exec("ip route list table 0");
            BufferedReader bf = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = bf.readLine();
            // Skips every route line until the first one that starts with "default"; any later
            // lines are never read.
            while (line != null && !line.startsWith("default")) {
                line = bf.readLine();
            }
            process.destroy();
            if (line == null) {
                return "0.0.0.0";
            }
            String strArray[] = line.split("\\s+");
            if (strArray.length < 3) {
                return "0.0.0.0";
            }
            // For a line like "default via GW dev wlan0", the tokens are "default", "via", "GW",
            // so index 2 is the gateway.
            return strArray[2];
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return "0.0.0.0";
    }

    /**
     * The no-argument constructor binds this Handler to the looper of the thread that creates the
     * activity, so handleMessage runs on the UI thread. what 1 carries one ping result and what 2
     * restores the idle state.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    PermissionInfo2 pingResult = (PermissionInfo2) msg.obj;
                    // A result numbered above the current counter comes from a run that has since
                    // been reset to 0, so it is dropped rather than mixed into the new run.
                    if (pingResult.getSequence()>sequence) {
                        return;
                    }

                    // pingResults is the same list the result adapter was given, so adding here is
                    // enough to show the row once notified.
                    pingResults.add(pingResult);

                    resultAdapter.notifyDataSetChanged();
                    resultView.scrollToPosition(resultAdapter.getItemCount() - 1);

                    sendCountText.setText(pingResults.size() + "个");

                    // Only successful replies have a numeric "<n>ms" delay. Failed ones hold
                    // the timeout label, so they must stay out of the parse below.
                    double countDelay=0;
                    int countReceive=0;
                    for(PermissionInfo2 item:pingResults){
                        if(item.isSuccess()){
                            countReceive++;
                            countDelay+=Double.parseDouble(item.getDelay().replace("ms",""));
                        }
                    }
                    receiveCountText.setText(countReceive+"");
                    // Loss is the share of unanswered pings, rounded half-up to two places. For
                    // example, 3 sent and 2 received gives 1/3*100 = 33.333..., shown as "33.33%".
                    double percent=(pingResults.size()-countReceive)/(double)pingResults.size()*100;
                    BigDecimal b = new BigDecimal(percent);
                    double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    lossText.setText(f1 +"%");

                    // The average delay only counts successful replies. For example, "12.5ms" and
                    // "20ms" average to 16.25, shown as "16.25ms". With no replies the delay text
                    // is not touched.
                    if(countReceive>0){
                        double delay=countDelay/countReceive;
                        BigDecimal b1 = new BigDecimal(delay);
                        double f2 = b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        delayText.setText(f2 +"ms");
                    }

                    break;

                // The timer posts this on every idle tick, so the icon and label return to the
                // start state within one tick after stopping.
                case 2:
                    stateIcon.setVisibility(View.GONE);
                    stateIcon.clearAnimation();
                    stateText.setText("开始PING");
                    break;
            }
        }

    };

    /**
     * Builds a wrapping row of chips from the given strings and attaches a new
     * FlexboxLayoutManager and StringListAdapter each time, replacing whatever the view had
     * before. Tapping a chip fills the input field; it does not start a ping.
     */
    private void setupChipList(final List<String> searchHistory, RecyclerView flowLayout) {
        List<String> nameList = new ArrayList<>();
        FlexboxLayoutManager manager = new FlexboxLayoutManager(this);
        manager.setFlexDirection(FlexDirection.ROW);//水平方向
        manager.setFlexWrap(FlexWrap.WRAP);  //超出换行
        flowLayout.setLayoutManager(manager);
        flowLayout.setHasFixedSize(true);

        final StringListAdapter adapter = new StringListAdapter(this,nameList);
        flowLayout.setAdapter(adapter);
        adapter.setListener(new StringListAdapter.OnStringClickListener() {
            @Override
            public void onItemClick(String data, int position) {
                // Four fixed labels map to hostnames, the gateway label is resolved when clicked,
                // and any other text, such as a history entry, is copied as is.
                if(data.equals("百度")){
                    keywordInput.setText("www.baidu.com");
                }else if(data.equals("新浪")){
                    keywordInput.setText("www.sina.com");
                }else if(data.equals("腾讯视频")){
                    keywordInput.setText("v.qq.com" );
                }else if(data.equals("淘宝")){
                    keywordInput.setText("www.taobao.com" );
                }else if(data.equals("网关")){
                    // getGatewayIp runs a shell command and reads its output here, synchronously
                    // on the click thread.
                    keywordInput.setText(getGatewayIp() );
                }else {
                    keywordInput.setText(data);
                }
                // Puts the cursor at the end of the inserted text.
                keywordInput.setSelection(keywordInput.getText().toString().length());
            }
        });

        // The strings are copied into the adapter's list after it is attached, so
        // notifyDataSetChanged is needed to show them.
        nameList.addAll(searchHistory);
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs one blocking ping and turns its output into a result tagged with the given sequence.
     * The call lasts until the ping command exits, and every outcome, success or failure, is
     * posted to the handler as a what 1 message.
     */
    private void pingHost(String ipAddress, int sequence) {
        PermissionInfo2 pingResult = new PermissionInfo2();
        pingResult.setSequence(sequence);
        pingResult.setHost(ipAddress);

        String line = "";
        String result = null;
        Process process = null;

        try {
            // "-c 1" sends one packet and "-w 10" gives the command a 10-second deadline, which
            // bounds how long one timer tick can block.
            process = Runtime.getRuntime().exec("ping -c 1 -w 10 " + ipAddress);
            InputStream inputStream = process.getInputStream();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer strB = new StringBuffer();
            while ((line = bufReader.readLine()) != null) {
                if (!TextUtils.isEmpty(line)) {
                    // For a line like "64 bytes from host: icmp_seq=1 ttl=57 time=12.3 ms", group
                    // 2 trims to "host" and group 4 trims "12.3 " to "12.3", which is stored as
                    // "12.3ms".
                    String regex = "(.*)bytes from(.*):(.*)time=(.*)ms";
                    Pattern p = Pattern.compile(regex);
                    Matcher m = p.matcher(line);
                    if(m.find()){
                        pingResult.setAddress(m.group(2).trim());
                        pingResult.setDelay(m.group(4).trim()+"ms");
                    }
                }
            }

            Log.d("------ping-----", "result content : " + strB.toString());

            // Success is decided by the exit status alone: 0 counts as success and anything else
            // as failure.
            int status = process.waitFor();

            if (status == 0) {
                result = "success";
            }
            else {
                result = "failed";
            }
        }
        catch (IOException e) {
            result = "IOException";
        }
        catch (InterruptedException e) {
            result = "InterruptedException";
        }
        finally {
            Log.d("----result---", "result = " + result);
            // The process is destroyed whether the ping succeeded, failed or threw.
            if (process != null) {
                process.destroy();
            }
        }

        if(!TextUtils.isEmpty(result)&&result.equals("success")){
            pingResult.setSuccess(true);
        }else {
            pingResult.setSuccess(false);
            pingResult.setDelay("请求超时");
            pingResult.setAddress(ipAddress);
        }

        // The message comes from handler, so it is delivered on the UI thread even though pingHost
        // runs on the Timer thread.
        Message message = handler.obtainMessage();
        message.what = 1;
        message.obj = pingResult;
        message.sendToTarget();
    }

    /**
     * Records the input with the current time in milliseconds as creat_time, then rebuilds the
     * history chips from the table.
     */
    private void saveHistory(String words){
        PingHistory history=new PingHistory();
        history.input=words;
        history.creat_time=""+System.currentTimeMillis();
        List<PingHistory> list=historyDao.queryAll(PingHistory.class);
        // If the table is empty, the row is inserted directly; otherwise an insert is tried with
        // input as the match key.
        if(list.size()>0){
            Map<String,Object> where=new HashMap<>();
            where.put("input",history.input);
            int num= historyDao.insertIfAbsent(history,where);
            // A return of -1 is treated as "this input already exists", so only that row's
            // creat_time is refreshed instead of adding a duplicate.
            if(num==-1){
                ContentValues values=new ContentValues();
                values.put("creat_time",history.creat_time);
                historyDao.update(PingHistory.class,values,"input",history.input);
            }
        }else {
            historyDao.insert(history);
        }
        // Re-reads the history ordered by creat_time, so the entry just saved or refreshed takes
        // its new position.
        historyList=historyDao.queryOrdered(PingHistory.class,"creat_time",false,5L);

        List<String> nameList = new ArrayList<>();
        for(PingHistory item: historyList){
            nameList.add(item.input);
        }
        setupChipList(nameList,historyView);
    }

    /**
     * Creates the polling timer in the idle state. Each tick either pings once or, when idle,
     * resets sequence and posts the idle message. A new run begins at the next tick, not
     * immediately.
     */
    private void startPingTimer() {
        stopped = true;
        sequence = 0;
        TimerTask task = new TimerTask() {
            public void run() {
                // The Timer thread runs ticks one at a time, so pings in one run never overlap and
                // sequence grows 1, 2, 3 and so on.
                if(!stopped){
                    sequence++;
                    pingHost(host,sequence);
                }else {
                    sequence=0;
                    handler.sendEmptyMessage(2);
                }
            }
        };
        timer = new Timer();
        // First tick after 1 s, then every 3 s, until onDestroy cancels the timer.
        timer.schedule(task, 1000, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer always exists here because onCreate calls startPingTimer.
        timer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping);

        setupTitleBar("PING测试");
        historyDao=new DaoManager<>(this);

        keywordInput=findViewById(R.id.et_keyword);
        clearButton=findViewById(R.id.img_clear);
        stateIcon=findViewById(R.id.img_state);
        stateText=findViewById(R.id.tv_state);
        stateText.setText("开始PING");
        sendCountText=findViewById(R.id.tv_sendCount);
        receiveCountText=findViewById(R.id.tv_recieveCount);
        lossText=findViewById(R.id.tv_losePercent);
        delayText =findViewById(R.id.tv_delayed);
        hotWordView =findViewById(R.id.recyclerview_hot);
        historyView=findViewById(R.id.recyclerview_history);
        header=findViewById(R.id.layout_ping_header);
        pingButton=findViewById(R.id.layout_ping);

        // The statistics header stays hidden until the first run starts.
        header.setVisibility(View.GONE);
        loadingAnimation = AnimationUtils.loadAnimation(this,R.anim.round_loading);
        historyList=new ArrayList<>();
        keywordInput.requestFocus();

        pingResults=new ArrayList<>();
        // The adapter and the handler share pingResults, and the handler only changes it on the UI
        // thread.
        resultAdapter = new PingResultAdapter(this, pingResults);
        resultView=findViewById(R.id.recyclerview);
        resultView.setAdapter(resultAdapter);
        MyLayoutManager layoutManager = new MyLayoutManager(this);
        resultView.setLayoutManager(layoutManager);
        resultView.addItemDecoration(new ListDividerDecoration(this, LinearLayoutManager.VERTICAL, 1, getResources().getColor(R.color.default_line_fg)));
        ((SimpleItemAnimator) resultView.getItemAnimator()).setSupportsChangeAnimations(false);

        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field has text.
                if((s.length()>0)&&!TextUtils.isEmpty(s.toString())){
                    clearButton.setVisibility(View.VISIBLE);
                }else {
                    clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search action starts a new run whether or not one is already
                // running. Resetting sequence makes the handler drop a result that is still in
                // flight from the old run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String input=keywordInput.getText().toString();
                    if (TextUtils.isEmpty(input)) {
                        Toast.makeText(PingActivity.this, "请输入ip或网址", Toast.LENGTH_LONG).show();
                    }else {
                        saveHistory(input);

                        header.setVisibility(View.VISIBLE);
                        stateIcon.setVisibility(View.VISIBLE);
                        stateIcon.startAnimation(loadingAnimation);
                        stateText.setText("正在PING(点我停止)");

                        pingResults.clear();
                        resultAdapter.notifyDataSetChanged();

                        host=input;
                        stopped=false;
                        sequence=0;
                    }

                }
                // Returning false lets the default editor-action handling run as well.
                return false;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keywordInput.setText("");
            }
        });

        pingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button starts a run when idle and stops the current run otherwise.
                if(stopped){
                    String input=keywordInput.getText().toString();
                    if (TextUtils.isEmpty(input)) {
                        Toast.makeText(PingActivity.this, "请输入ip或网址", Toast.LENGTH_LONG).show();
                    }else {
                        saveHistory(input);

                        header.setVisibility(View.VISIBLE);
                        stateIcon.setVisibility(View.VISIBLE);
                        stateIcon.startAnimation(loadingAnimation);
                        stateText.setText("正在PING(点我停止)");

                        pingResults.clear();
                        resultAdapter.notifyDataSetChanged();

                        host=input;
                        stopped=false;
                        // 旧的ping结果不计入新的统计
                        sequence=0;
                    }
                }else {
                    // Stopping only sets the flag. Any ping in progress still finishes and is
                    // shown, and the UI resets on the next idle tick.
                    stopped=true;
                }
            }
        });

        List<String> nameList = new ArrayList<>();
        nameList.add("百度");
        nameList.add("新浪");
        nameList.add("腾讯视频");
        nameList.add("淘宝");
        nameList.add("网关");
        setupChipList(nameList,hotWordView);

        // Previous history is loaded only when the table has rows; otherwise historyList stays the
        // empty list from above.
        List<PingHistory> list=historyDao.queryAll(PingHistory.class);
        if(list.size()>0){
            historyList=historyDao.queryOrdered(PingHistory.class,"creat_time",false,5L);
        }

        List<String> historyNames = new ArrayList<>();
        for(PingHistory item: historyList){
            historyNames.add(item.input);
        }
        setupChipList(historyNames,historyView);

        // Started last, after the views and lists that the timer and handler use have been set up.
        startPingTimer();

        // The banner is set up only when the application shows ads.
        if (MyApplication.getInstance().showAds) {
            GDTADManager.getInstance().initWith(this.getApplicationContext(), "YOUR_GDT_APP_ID");
            bannerContainer = findViewById(R.id.bannerContainer);
            new BannerAdHelper(this, bannerContainer)
                    .loadBanner("YOUR_BANNER_POS_ID")
                    .loadAD();
        }
    }
}
