/*
 * Measures TCP connect time to port 80 of a host and reports, through PingListener, either an
 * average with a rating or that the network is unavailable. start() posts message 0 to a private
 * HandlerThread named ping. The whole run, from the connectivity check through DNS resolution to
 * four connect attempts, happens on that thread, and the callbacks arrive there too. Runs share
 * ipList, addresses, timeout and pingTimes. The looper handles one message at a time, so repeated
 * start() calls run one after another.
 */
package com.dralario.passview.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PingTester {
    public interface PingListener {
        /**
         * avgTime is in milliseconds; pingResultCode is 1 up to 100 ms, 2 up to 200 ms and 3 above
         * that.
         */
        void onPingResult(long avgTime, int pingResultCode);  // ms
        void onNetworkUnavailable();
    }
    //总尝试连接次数
    private static final int NUM_ATTEMPTS = 4;
    //连接超时
    private int timeout = 6000; // 6 seconds
    //ping的结果
    private final long[] pingTimes = new long[NUM_ATTEMPTS];
    //线程
    private HandlerThread handlerThread;
    //消息队列
    private final Handler handler;
    //要ping的网站
    private String host;
    //ping的结果监听
    private PingListener listener;
    //要ping的网站IP列表
    private List<String> ipList;
    //要ping的网站地址
    private InetAddress[] addresses;

    /**
     * Null when the constructor got a null context; isNetworkAvailable then returns false, and
     * every run reports onNetworkUnavailable.
     */
    private ConnectivityManager connectivityManager;

    /**
     * An empty or null host is replaced by a fixed default host, so runPing always has a name to
     * resolve.
     */
    public PingTester(Context context, String host, PingListener listener) {
        if (TextUtils.isEmpty(host)) {
            this.host = "www.baidu.com";
        } else {
            this.host = host;
        }
        this.listener = listener;
        ipList = new ArrayList<>();
        if (context != null) {
            connectivityManager=(ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) ;
        }
        //消息队列
        handlerThread = new HandlerThread("ping");
        // The thread must be started before its looper is read; getLooper() waits until the looper
        // exists.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            public void handleMessage(Message msg) {
                // Only message 0 starts a run; ipList is cleared first so that index 0 holds the
                // address resolved in this run.
                if (msg.what == 0) {
                    if (ipList != null) {
                        if (ipList != null) {
                            ipList.clear();
                        }
                        runPing();
                    }
                    return;
                }
            }
        } ;
    }

    /**
     * 执行第一个ping，如果成功，则将结果回调出去
     * @return
     * 始终返回false
     */
    private boolean pingFirstAddress() {
        if (addresses == null || ipList == null) {
            return false;
        }
        if (ipList.isEmpty()) {
            return false;
        }
        if (addresses.length > 0) {
            //记录ping的结果
            InetAddress remoteHost = addresses[0];
            // Only the first resolved address is pinged; ipList.get(0) is its text form, added by
            // resolveAndAdd.
            String remoteIp = ipList.get(0);
            pingAndReport(remoteHost, remoteIp);
        }
        return false;
    }

    /**
     * 发送Ping的结果
     * @return
     *发送的ping标志
     */
    private boolean pingAndReport(InetAddress remoteHost, String remoteIp) {
        if (remoteHost == null || remoteIp == null) {
            return false;
        }
        // A TCP connection to port 80 is opened instead of an ICMP echo, so the time measured is
        // the TCP handshake.
        InetSocketAddress socketAddress = new InetSocketAddress(remoteHost, 80);
        int err = 0;
        timeout = 6000;
        for (int i = 0; i < NUM_ATTEMPTS; ++i) {
            measureConnect(socketAddress, i);
            // -1 marks a timeout and -2 another IO error. Each timeout adds 4 s for the later
            // attempts of this run: 6000, 10000, 14000. Two consecutive failures of the same kind
            // stop the run and report onNetworkUnavailable.
            if (pingTimes[i] == -1) {
                // Increase timeout
                timeout += 4000;
                if (i > 0 && pingTimes[i - 1] == -1) {
                    err = -1;
                    break;
                }
            } else if (pingTimes[i] == -2) {
                if (i > 0 && pingTimes[i - 1] == -2) {
                    err = -2;
                    break;
                }
            }
        }
        if (err != 0) {
            if (listener != null) {
                listener.onNetworkUnavailable();
            }
            return false;
        }
        long totalTime = 0;
        int successCount = 0;
        // Only attempts with a time of zero or more count: 40, -1, 60, 80 gives (40 + 60 + 80) / 3
        // = 60 ms, which is code 1.
        for (int i = 0; i < NUM_ATTEMPTS; ++i) {
            if (pingTimes[i] >= 0) {
                totalTime += pingTimes[i];
                ++successCount;
            }
        }
        // Alternating failures such as -1, -2, -1, -2 leave successCount at 0 and report
        // onNetworkUnavailable.
        if (successCount > 0 && listener != null) {
            int avgTime = (int) (totalTime / successCount);
            // The average is truncated by integer division; 150 ms gives code 2 and 250 ms gives
            // code 3.
            int pingResultCode = avgTime <= 100 ? 1 : avgTime <= 200 ? 2 : 3;
            listener.onPingResult(avgTime, pingResultCode);
        } else if (listener != null) {
            listener.onNetworkUnavailable();
        }
        // Returns true once a result has been reported, even when that result was
        // onNetworkUnavailable.
        return true;
    }
    private void measureConnect(InetSocketAddress socketAddress, int i) {
        long start;
        // A new socket is made for each attempt and closed in finally, whatever the outcome.
        Socket socket = new Socket();
        try {
            // Wall-clock milliseconds from before connect to after it; a timeout stores -1 and any
            // other IOException stores -2, the codes that pingAndReport checks.
            start = System.currentTimeMillis();
            socket.connect(socketAddress, timeout);
            long connectTime = System.currentTimeMillis();
            pingTimes[i] = connectTime - start;
        }
        catch (SocketTimeoutException e) {
            pingTimes[i] = -1;
            e.printStackTrace();
        }
        catch (IOException e) {
            pingTimes[i] = -2;
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns a map with remoteInet, the resolved addresses or null, and useTime, the lookup time
     * in ms as a string; useTime is also set when the lookup fails with UnknownHostException.
     */
    private Map<String, Object> resolveHost(String host) {
        InetAddress[] rstAddresses = null;
        long start = 0;
        String useTime = null;
        Map<String, Object> rstMap = new HashMap<>();
        try {
            start = System.currentTimeMillis();
            rstAddresses = InetAddress.getAllByName(host);
            useTime = rstAddresses != null ? "" + (System.currentTimeMillis() - start) : null;
        } catch (UnknownHostException e) {
            useTime = "" + (System.currentTimeMillis() - start);
            e.printStackTrace();
        } finally {
            rstMap.put("remoteInet", rstAddresses);
            rstMap.put("useTime", useTime);
        }
        return rstMap;
    }



    /**
     * Checks only that some network is active and available, not that the host can be reached.
     */
    private Boolean isNetworkAvailable() {
        if ( connectivityManager==null) {
            return false ;
        } else {
            NetworkInfo networkInfo= connectivityManager.getActiveNetworkInfo();
            return networkInfo !=null&& networkInfo.isAvailable();
        }
    }

    /**
     * 解析并获得host
     */
    private boolean resolveAndAdd(String host) {
        //获得host解析的结果
        Map<String, Object> rstMap = resolveHost(host);
        String useTime = (String) rstMap.get("useTime");
        addresses = (InetAddress[]) rstMap.get("remoteInet");
        //再次尝试重新获得
        if (addresses != null && ipList != null && addresses.length > 0) {
            if (!TextUtils.isEmpty(addresses[0].getHostAddress())) {
                ipList.add(addresses[0].getHostAddress());
            } else {
                return false;
            }
        } else if (Integer.parseInt(useTime) > 10 * 1000) {
            rstMap = resolveHost(host);
            addresses = (InetAddress[]) rstMap.get("remoteInet");
            if (addresses != null && ipList != null && addresses.length > 0) {
                if (!TextUtils.isEmpty(addresses[0].getHostAddress())) {
                    ipList.add(addresses[0].getHostAddress());
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 真正的开始ping
     */
    private void runPing() {
        //没有要ping的网站
        if (TextUtils.isEmpty(host)) {
            return;
        }
        //获得本地的网络状态
        if(isNetworkAvailable()) {
            // A host that does not resolve reports onNetworkUnavailable; pingFirstAddress then
            // does nothing, as ipList is empty.
            if (!resolveAndAdd(host) && listener != null) {
                listener.onNetworkUnavailable();
            }
            //有网络连接，直接ping
            pingFirstAddress();
        }else {
            //没有网络连接，返回
            if (listener != null) {
                listener.onNetworkUnavailable();
            }
        }
    }

    public void start() {
        if (handler != null) {
            // Only queues message 0; the ping itself runs on the ping thread, so start() returns
            // at once.
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Ends the "ping" thread after the run in progress; start() does nothing after this.
     */
    public void quit() {
        handlerThread.quit();
    }
}
