/*
 * Runs repeated single-packet pings to a host the user types or picks, and shows a running log
 * with sent, received, loss and average-delay figures. One Timer thread, started in onCreate,
 * ticks every three seconds. While the idle flag is false, each tick runs the system ping command
 * through pingHost and posts the parsed result to uiHandler, which appends it and recomputes the
 * figures on the main thread. The ping button and the keyboard search action clear old results,
 * set the host and clear idle; tapping again sets idle, and the next tick resets the counter and
 * the status line. Each start also stores the input as history, shown beside a fixed list of
 * suggested hosts.
 */
package com.dralario.passview.browsemode;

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
import com.dralario.netscanner.R;
import com.dralario.passview.activity.BaseActivity;
import com.dralario.passview.adapter.PingResultAdapter;
import com.dralario.passview.adapter.StringListAdapter;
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

/**
 * Pings run on a background Timer thread and post each result to uiHandler. Start and stop only
 * flip the idle flag; the timer runs for the life of the activity and is cancelled in onDestroy.
 */
public class BrowsePingActivity extends BaseActivity {

    /**
     * Results shown in resultRecycler; only the main thread changes it, from uiHandler and the
     * start handlers.
     */
    private List<PermissionInfo2> resultList;
    private PingResultAdapter resultAdapter;
    private EditText hostInput;
    private ImageView clearButton;
    private ImageView stateIcon;
    private TextView stateText, sentText, receivedText, lossText, delayText;
    private RecyclerView hotRecycler, historyRecycler, resultRecycler;
    private LinearLayout headerLayout, pingLayout;
    private Animation loadingAnimation;
    /**
     * Backs the ping history table; its rows, ordered by creat_time and capped at five, feed
     * historyRecycler.
     */
    private DaoManager<PingHistory> historyDao;
    private List<PingHistory> historyList;

    // 计时线程和界面线程共用
    private volatile String currentHost;
    /**
     * True means no pinging; it starts true so ticks do nothing until the user starts a run.
     */
    private volatile boolean idle = true;
    /**
     * Sequence number of the latest ping sent; only the timer thread increments it, and both
     * threads reset it to 0 when a run starts or stops.
     */
    private volatile int pingSeq = 0;
    private int hostIndex = 0, itemIndex = 0;
    /**
     * Created once in startPingTimer; its thread keeps ticking until onDestroy cancels it.
     */
    private Timer pingTimer;
    /**
     * Created in a field initializer while the activity is built on the main thread, so
     * handleMessage runs there. what 1 carries one ping result; what 2, sent on idle ticks, hides
     * the spinner and restores the start text.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    PermissionInfo2 result = (PermissionInfo2) msg.obj;
                    // 如果返回结果大于发送的顺序seq，则忽略
                    if (result.getSequence() <= pingSeq) {
                        resultList.add(result);
                    } else {
                        return;
                    }
                    resultAdapter.notifyDataSetChanged();
                    resultRecycler.scrollToPosition(resultAdapter.getItemCount() - 1);
                    // The sent count is the list size, so every accepted result, whether a reply
                    // or a timeout, counts as one packet sent.
                    sentText.setText(resultList.size() + "个");
                    double totalTime = 0;
                    int num = 0;
                    for (PermissionInfo2 info:resultList){
                        if (info.isSuccess()){
                            num++;
                            // Only received entries are parsed; their title looks like "12.3ms".
                            // Failed entries hold "请求超时" and are skipped by the isSuccess check.
                            totalTime += Double.parseDouble(info.getDelay().replace("ms", ""));
                        }
                    }
                    receivedText.setText("" + num);
                    // Loss is the failed share in percent: with 4 results and 3 received, (4 - 3)
                    // / 4 * 100 = 25.0. The list was just appended to, so the division never sees
                    // zero.
                    double percent = (double) (resultList.size() - num) / resultList.size() * 100.0;
                    // Rounds half up to two places, so 33.333... becomes 33.33.
                    percent = new BigDecimal(percent).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    lossText.setText(percent + "%");
                    // With no successful reply yet, the delay field keeps its previous text
                    // instead of dividing by zero.
                    if (num > 0){
                        // Delays of 10.0 and 20.5 average to 15.25.
                        double averageDelay = totalTime / num;
                        averageDelay = new BigDecimal(averageDelay).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        delayText.setText(averageDelay + "ms");
                    }
                    break;
                case 2:
                    stateIcon.setVisibility(View.GONE);
                    stateIcon.clearAnimation();
                    stateText.setText("开始PING");
                    break;
            }

        }
    };

    /**
     * Fills a wrapping flex layout with one tag per string and builds a fresh adapter on each
     * call, so a later call, as in saveHistory, replaces the earlier tags. Clicking a tag writes a
     * host into hostInput: the four named suggestions map to fixed hostnames, the gateway tag to
     * getGatewayIp(), and any other tag is copied as written.
     */
    private void setupKeywordList(List<String> strings, RecyclerView recycler){

        List<String> allKeywords = new ArrayList<String>();
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recycler.setLayoutManager(layoutManager);
        recycler.setHasFixedSize(true);
        // new一个Adapter绑定列表框并设置点击事件
        StringListAdapter stripAdapter = new StringListAdapter(BrowsePingActivity.this, allKeywords);
        recycler.setAdapter(stripAdapter);

        // 如果tag点击，把tag内容赋值给输入框，并把光标移动到末尾
        stripAdapter.setListener(new StringListAdapter.OnStringClickListener() {
            @Override
            public void onItemClick(String string, int position) {
                //当前点击的tag字符串

                if (string.equals("百度")){
                    hostInput.setText("www.baidu.com");
                }else if (string.equals("新浪")){
                    hostInput.setText("www.sina.com");
                }else if (string.equals("腾讯视频")){
                    hostInput.setText("v.qq.com");
                }else if (string.equals("淘宝")){
                    hostInput.setText("www.taobao.com");
                }else if (string.equals("网关")){
                    hostInput.setText(getGatewayIp());
                }else {
                    hostInput.setText(string);
                }
                // Moves the cursor after the inserted text.
                hostInput.setSelection(hostInput.getText().toString().length());
            }
        });
        // The strings are added after the adapter already holds the list, so notifyDataSetChanged
        // is what makes the tags appear.
        allKeywords.addAll(strings);
        stripAdapter.notifyDataSetChanged();

    }


    /**
     * Called on the timer thread. It blocks until ping exits, which takes up to about ten seconds
     * with -w 10. Timer runs its tasks one after another, so later ticks wait for it. Each
     * completed call posts exactly one result message.
     */
    private void pingHost(final String host, final int seq){

        String result = null;
        Runtime runtime = Runtime.getRuntime();

        //构建PermissionInfo2实体
        PermissionInfo2 pingResult = new PermissionInfo2();
        //把当前信息发送的序号设置进去
        pingResult.setSequence(seq);
        pingResult.setHost(host);

        Process process = null;
        try {
            // 使用Linux命令，发送1个数据包，超时时间设置为10秒
            String target = host.trim();
            // A leading dash would be read by ping as an option, so such input takes the
            // IOException path and is reported as a timeout.
            if (target.startsWith("-")) {
                throw new IOException("invalid host: " + host);
            }
            // Passing an argument array runs ping without a shell, so the host stays a single
            // argument.
            process = runtime.exec(new String[]{"ping", "-c", "1", "-w", "10", target});
            InputStream in = process.getInputStream();
            InputStreamReader streamReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(streamReader);
            StringBuffer buffer = new StringBuffer();
            String str;

            while ( (str = reader.readLine()) != null) {
                if (!TextUtils.isEmpty(str)){

                    //解析读取一行的日志信息，正则匹配
                    Pattern pattern = Pattern.compile("(.*)bytes from(.*):(.*)time=(.*)ms");
                    Matcher matcher = pattern.matcher(str);
                    if (matcher.find()) {
                        pingResult.setAddress(matcher.group(2).trim());
                        pingResult.setDelay(matcher.group(4).trim() + "ms");
                    }
                }
            }
            Log.d("------ping-----", "result content : "+buffer.toString());

            // PING的状态
            int status = process.waitFor();
            if (status == 0) {
                result = "success";
            } else {
                result = "failed";
            }
        } catch (IOException e) {
            result = "IOException";
        } catch (InterruptedException e)  {
            result = "InterruptedException";
        } finally {
            // Destroying the process releases it even when reading stopped midway.
            if (process != null) process.destroy();
            Log.d("----result---", "result = "+result);
        }

        // Anything other than success, including the exception markers, is shown as a timeout,
        // with the typed host as the address.
        if(!TextUtils.isEmpty(result) && result.equals("success")){
            pingResult.setSuccess(true);
        }else{
            //如果失败，则认为已超时
            pingResult.setSuccess(false);
            pingResult.setDelay("请求超时");
            pingResult.setAddress(host);
        }

        //与ui界面交互
        Message message = uiHandler.obtainMessage();
        message.what = 1;
        message.obj = pingResult;
        message.sendToTarget();
    }

    // 保存输入历史
    private void saveHistory(String input){
        // Stamps the input with the current time in milliseconds, stored as a string.
        PingHistory history = new PingHistory();
        history.input = input;
        history.creat_time = "" + System.currentTimeMillis();

        Map<String, Object> where = new HashMap<String, Object>();
        where.put("input",history.input);
        // Inserts only when no row has the same input. On -1, the existing row's creat_time is
        // refreshed instead, which keeps one row per input stamped with its latest use.
        long rowId = historyDao.insertIfAbsent(history, where);
        if (rowId == -1){
            ContentValues values = new ContentValues();
            values.put("creat_time", history.creat_time);
            historyDao.update(PingHistory.class, values ,"input", history.input);
        }

        // Reloads at most five rows ordered by creat_time and rebuilds the history tags from them.
        historyList = historyDao.queryOrdered(PingHistory.class,"creat_time", false ,5);
        List<String> strings = new ArrayList<String>();
        for (PingHistory pingHistory : historyList){
            strings.add(pingHistory.input);
        }
        setupKeywordList(strings, historyRecycler);
    }

    /**
     * Resets idle and the counter, then schedules one task, first after 1 s and then every 3 s.
     * Only onCreate calls it.
     */
    private void startPingTimer(){
        idle = true;
        pingSeq = 0;
        TimerTask pingTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Idle ticks keep resetting pingSeq and re-sending message 2, so after a stop the
                // status line returns to its start text within one period.
                if (!idle){
                    pingSeq ++;
                    pingHost(currentHost, pingSeq);
                }else{
                    pingSeq = 0;
                    uiHandler.sendEmptyMessage(2);
                }
            }
        };
        pingTimer = new Timer();
        pingTimer.schedule(pingTimerTask,1000,3000);   //延迟1000ms后执行，再重复执行间隔3秒

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping);
        setupTitleBar("PING测试");

        historyDao = new DaoManager<>(this);
        //控件获取
        hostInput = (EditText)findViewById(R.id.et_keyword);
        clearButton = (ImageView)findViewById(R.id.img_clear);
        stateIcon = (ImageView)findViewById(R.id.img_state);
        stateText = (TextView)findViewById(R.id.tv_state);
        stateText.setText("开始PING");
        sentText = (TextView)findViewById(R.id.tv_sendCount);
        receivedText = (TextView)findViewById(R.id.tv_recieveCount);
        lossText = (TextView)findViewById(R.id.tv_losePercent);
        delayText = (TextView)findViewById(R.id.tv_delayed);
        hotRecycler = (RecyclerView) findViewById(R.id.recyclerview_hot);
        historyRecycler = (RecyclerView) findViewById(R.id.recyclerview_history);
        headerLayout = (LinearLayout)findViewById(R.id.layout_ping_header);
        pingLayout = (LinearLayout)findViewById(R.id.layout_ping);
        headerLayout.setVisibility(View.GONE);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
        historyList = new ArrayList<PingHistory>();
        hostInput.requestFocus();

        resultList = new ArrayList<PermissionInfo2>();
        resultAdapter =  new PingResultAdapter(BrowsePingActivity.this, resultList);
        resultRecycler = (RecyclerView) findViewById(R.id.recyclerview);
        resultRecycler.setAdapter(resultAdapter);
        MyLayoutManager layoutManager = new MyLayoutManager(BrowsePingActivity.this);
        resultRecycler.setLayoutManager(layoutManager);

        ListDividerDecoration divider =new ListDividerDecoration(
                this,
                LinearLayoutManager.VERTICAL,
                1,
                this.getResources().getColor(R.color.default_line_fg));
        resultRecycler.addItemDecoration(divider);

        SimpleItemAnimator animator = (SimpleItemAnimator) resultRecycler.getItemAnimator();
        animator.setSupportsChangeAnimations(false); // 取消默认的局部刷新动画

        //搜索输入框
        hostInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while there is text.
                if (s.length()>0 && !TextUtils.isEmpty(s.toString())){
                    clearButton.setVisibility(View.VISIBLE);
                }else {
                    clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        hostInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search action starts a run like the ping button does, but without
                // checking idle, so during a run it restarts with the new input.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String input = hostInput.getText().toString();
                    if (TextUtils.isEmpty(input)){
                        Toast.makeText(BrowsePingActivity.this, "请输入ip或网址", Toast.LENGTH_LONG).show();
                    }else{
                        saveHistory(input);
                        headerLayout.setVisibility(View.VISIBLE);
                        stateIcon.setVisibility(View.VISIBLE);
                        stateIcon.startAnimation(loadingAnimation);
                        stateText.setText("正在PING(点我停止)");
                        // 删除原有result
                        resultList.clear();
                        resultAdapter.notifyDataSetChanged();
                        currentHost = input;
                        idle = false;
                        pingSeq = 0;
                    }

                }
                // Returning false lets the editor's default handling of the action continue.
                return false;
            }
        });

        // ping输入框清空按钮
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hostInput.setText("");
            }
        });

        // ping按钮
        pingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same control starts and stops. While idle it starts a run; otherwise it only
                // sets idle, and the timer's next tick completes the stop.
                if (idle){
                    String input = hostInput.getText().toString();
                    if(TextUtils.isEmpty(input)){
                        Toast.makeText(BrowsePingActivity.this, "请输入ip或网址", Toast.LENGTH_LONG).show();
                    }else{
                        saveHistory(input);
                        headerLayout.setVisibility(View.VISIBLE);
                        stateIcon.setVisibility(View.VISIBLE);
                        stateIcon.startAnimation(loadingAnimation);
                        stateText.setText("正在PING(点我停止)");
                        // 删除原有result
                        resultList.clear();
                        resultAdapter.notifyDataSetChanged();
                        currentHost = input;
                        idle = false;
                        // 旧的ping结果不计入新的统计
                        pingSeq = 0;
                    }
                }else{
                    idle = true;
                }
            }
        });

        // PING推荐
        List<String> hotList = new ArrayList<String>();
        hotList.add("百度");
        hotList.add("新浪");
        hotList.add("腾讯视频");
        hotList.add("淘宝");
        hotList.add("网关");
        setupKeywordList(hotList,hotRecycler);

        // 查询历史记录，填充最近5条
        if(historyDao.queryAll(PingHistory.class).size() > 0){
            historyList = historyDao.queryOrdered(PingHistory.class,"creat_time", false ,5);
        }
        List<String> strings = new ArrayList<String>();
        for (PingHistory pingHistory : historyList){
            strings.add(pingHistory.input);
        }
        setupKeywordList(strings, historyRecycler);

        startPingTimer();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer means no new ticks run after the activity is gone.
        pingTimer.cancel();
    }

    /**
     * Reads the routing table with 'ip route list table 0' and returns the third column of the
     * first line starting with 'default'. For 'default via <gw> dev wlan0' the split gives
     * [default, via, <gw>, ...], and index 2 is <gw>. A missing default line (line stays null), a
     * short line or an I/O error all return 0.0.0.0.
     */
    public static String getGatewayIp() {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("ip route list table 0");
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // 默认路由行形如 "default via <网关> ..."，不一定是首行，取第三列
            String line = reader.readLine();
            while (line != null && !line.startsWith("default")) {
                line = reader.readLine();
            }
            return line.split("\\s+")[2];
        } catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
            // 没有默认路由或该行不足三列
            e.printStackTrace();
            return "0.0.0.0";
        } finally {
            // The process is destroyed on every path, including the return from inside the try.
            if (p != null) p.destroy();
        }
    }
}
