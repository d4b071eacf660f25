/*
 * Settings tab whose rows check for updates, open about, user agreement and privacy pages, and
 * share the app, each wired in onCreateView to an activity launch or an action. onCreateView also
 * stores the host as context and reads this package's versionCode, and checkUpdate later uses both
 * fields. checkUpdate fetches an online config on an AsyncTask, picks out latestVersionCode for
 * this package, then either opens the inherited warn dialog with a market link or shows a toast.
 * shareApp sends a fixed text plus the app's share URL through a chooser.
 */
package com.dralario.passview.browsemode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.AboutActivity;
import com.dralario.passview.activity.MyApplication;
import com.dralario.passview.activity.WebViewActivity;
import com.dralario.passview.fragment.BaseFragment;
import com.dralario.passview.net.HttpFetcher;

import org.json.JSONArray;
import org.json.JSONObject;

// 设置页面
public class SettingsFragment extends BaseFragment {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private LinearLayout rootView, updateLayout, goodLayout, aboutLayout, protocolLayout, privacyLayout, shareLayout;
    private TextView versionText;
    /**
     * Installed version, read in onCreateView; it stays 0 if the package lookup fails, and then
     * any positive server value counts as newer.
     */
    private int versionCode;
    /**
     * Kept across checks: a value found by an earlier check still triggers the update dialog even
     * when a later check gets no answer.
     */
    private int latestVersionCode = 0;

    /**
     * Host activity captured in onCreateView; checkUpdate, openAbout and the click handlers use
     * it, so they must not run before the view is created.
     */
    private Context context;


    /**
     * Fetches the online config for this package's latestVersionCode. It offers a market update if
     * that value is newer, otherwise it shows an "up to date" toast, or a "check failed" one when
     * the server gave no answer.
     */
    private void checkUpdate() {
        new AsyncTask<Object, String, String>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Object... params) {
                // The token is the first 8 digits of the current time in ms plus a suffix; for a
                // 13-digit value those 8 digits stay fixed for 100,000 ms, so the token changes
                // about every 100 seconds.
                String token = System.currentTimeMillis()+"";
                token = token.substring(0,8)+"TOKEN_SUFFIX";
                // The package name is sent as appid, and the same name is matched against each
                // config entry below.
                return HttpFetcher.fetchString("http://config.example/Television/index.php?s=/api/onlineconfs&token="+token+"&appid="+context.getPackageName());
            }

            @Override
            protected void onPostExecute(String data) {
                // The screen was left while the check ran: nothing to show it on.
                if (getActivity() == null) return;
                // A null or empty response, or any parse error, leaves latestVersionCode
                // unchanged; with no newer version known, such a check ends in the "check failed"
                // toast, not the "up to date" one.
                boolean answered = false;
                if(!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject respData = new JSONObject(data);
                        int errorCode = respData.getInt("errorCode");
                        // Only errorCode 0 counts as an answer; any other code falls through to
                        // the failure toast unless a newer version is already known.
                        if(errorCode==0) {
                            JSONArray jsonConfs = respData.getJSONObject("data").getJSONArray("onlineconfs");
                            // Every entry is scanned, so if several match this package with key
                            // latestVersionCode, the last one's value wins. An entry lacking appid
                            // or key makes getString throw, which ends the loop with answered
                            // still false.
                            for(int i=0; i<jsonConfs.length(); i++) {
                                JSONObject config = jsonConfs.getJSONObject(i);
                                String appid = config.getString("appid");
                                if(!TextUtils.isEmpty(appid)&&appid.equals(context.getPackageName())) {
                                    if(!TextUtils.isEmpty(config.getString("key"))&&config.getString("key").equals("latestVersionCode")) {
                                        latestVersionCode = config.getInt("value");
                                    }
                                }
                            }
                            answered = true;
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // With installed versionCode 12, a server value of 13 opens the dialog, while a
                // value of 12 with errorCode 0 gives the up-to-date toast.
                if(latestVersionCode>versionCode) {
                    View.OnClickListener updateListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Launch the app market, showing
                            // this application's detail/install page
                            Uri marketUri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                            // NEW_TASK starts the market activity in its own task; if no app
                            // handles market: URIs, startActivity throws
                            // ActivityNotFoundException.
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(marketIntent);
                            dismissWarnDialog();
                        }
                    };
                    View.OnClickListener cancelListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissWarnDialog();
                        }
                    };
                    showWarnDialog("发现最新版，您可以点击“更新”跳转到应用市场进行更新。","更新","取消",updateListener,cancelListener,null,true);

                } else if (!answered) {
                    Toast.makeText(context, "检查更新失败，请稍后再试。", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "已是最新版，无需更新。", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Takes no arguments; the fragment reads all it needs when its view is created.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_set, container, false);
        context = getActivity();
        updateLayout = (LinearLayout) rootView.findViewById(R.id.layout_update);
        goodLayout = (LinearLayout) rootView.findViewById(R.id.layout_good);
        // The rate row is hidden here, so the listener set on it below has no effect while it
        // stays hidden.
        goodLayout.setVisibility(View.GONE);
        aboutLayout = (LinearLayout) rootView.findViewById(R.id.layout_about);
        versionText = (TextView) rootView.findViewById(R.id.tv_curVersion);
        protocolLayout = (LinearLayout) rootView.findViewById(R.id.layout_protocol);
        privacyLayout = (LinearLayout) rootView.findViewById(R.id.layout_privacy);
        shareLayout = (LinearLayout) rootView.findViewById(R.id.layout_share);
        preferences = getActivity().getSharedPreferences("my_config",
                Context.MODE_PRIVATE);
        editor = preferences.edit();

        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            // On NameNotFoundException neither versionCode nor the version text is set, and
            // versionCode keeps its default of 0.
            info = pm.getPackageInfo(context.getPackageName(), 0);
            String appVersion = info.versionName; // 版本名

            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            versionText.setText("当前版本："+appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        goodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch the app market, showing
                // this application's detail/install page
                Uri marketUri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(marketIntent);
            }
        });

        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检测版本
                checkUpdate();
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开关于我们页面
                openAbout();
            }
        });

        protocolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", "用户协议");
                intent.putExtra("url", "http://docs.example/WiFiCheck/protocol.html");
                startActivity(intent);
            }
        });

        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "http://docs.example/PassView/privacy.html");
                startActivity(intent);
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 分享app
                shareApp(MyApplication.getInstance().shareUrl);
            }
        });
        return rootView;
    }

    // 跳转到关于我们界面
    public void openAbout(){
        // Uses the context field, so it must run after onCreateView.
        Intent intent = new Intent(context, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * 分享软件
     * @param shareUrl
     */
    private void shareApp(String shareUrl) {
        // The same message and URL go under four keys; EXTRA_TEXT and EXTRA_SUBJECT are the
        // standard ones, and the other two are plain string keys.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra("sms_body", "我发现了一款非常好用的WiFi密码查看器，WiFi密码都能看哦！" + shareUrl);
        shareIntent.putExtra("Kdescription", "我发现了一款非常好用的WiFi密码查看器，WiFi密码都能看哦！" + shareUrl);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "我发现了一款非常好用的WiFi密码查看器，WiFi密码都能看哦！" + shareUrl);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "我发现了一款非常好用的WiFi密码查看器，WiFi密码都能看哦！" + shareUrl);
        // The chooser is titled with the app name.
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.app_name)));
    }

}
