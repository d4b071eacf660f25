/*
 * Builds the settings screen. onCreateView inflates the layout, loads an ad for the configured ad
 * type, shows the installed version and wires rows for rating, update check, about, user
 * agreement, privacy policy and sharing. The update check runs an AsyncTask that fetches the
 * online configuration in the background. Back on the main thread, it compares the advertised
 * latestVersionCode with the installed versionCode and shows either an update dialog through
 * BaseFragment.showWarnDialog or a toast. Both codes are fields, so they carry over between checks
 * within one fragment instance.
 */
package com.dralario.passview.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.dralario.passview.net.HttpFetcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment {
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private Context context;
    private LinearLayout rootView, goodLayout, updateLayout, aboutLayout, shareLayout, protocolLayout, privacyLayout;
    private int versionCode;
    private TextView versionText;
    /**
     * 0 means no newer version is known yet. The value changes only when a reply lists one, and it
     * is kept for later checks.
     */
    private int latestVersionCode = 0;


    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * The value passed as shareUrl is appended to the share text. The same text goes into several
     * extras because different share targets read different keys.
     */
    private void shareApp(final String shareUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra("sms_body", "我发现了一款非常好用的WiFi密码查看器，WiFi密码都能看哦！" + shareUrl);
        intent.putExtra("Kdescription", "我发现了一款非常好用的WiFi密码查看器，WiFi密码都能看哦！" + shareUrl);
        intent.putExtra(Intent.EXTRA_SUBJECT, "我发现了一款非常好用的WiFi密码查看器，WiFi密码都能看哦！" + shareUrl);
        intent.putExtra(Intent.EXTRA_TEXT, "我发现了一款非常好用的WiFi密码查看器，WiFi密码都能看哦！" + shareUrl);
        // Wrapping the intent in a chooser makes the user pick a target each time, with app_name
        // as the chooser title.
        startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.app_name)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(
                R.layout.fragment_set, container, false);
        // The position id follows adType. loadBanner repeats that branch and also requires
        // showAds.
        if (MyApplication.getInstance().adType == 2) {
            loadBanner(rootView, "YOUR_BANNER_AD_POS_ID");
        } else if (MyApplication.getInstance().adType == 1) {
            loadBanner(rootView, "YOUR_NATIVE_AD_POS_ID");
        }

        // Set after the ad load, which does not use it. The click handlers and checkUpdate read
        // this field later.
        context = getActivity();

        updateLayout = (LinearLayout) rootView.findViewById(R.id.layout_update);
        goodLayout = (LinearLayout) rootView.findViewById(R.id.layout_good);
        aboutLayout = (LinearLayout) rootView.findViewById(R.id.layout_about);
        versionText = (TextView) rootView.findViewById(R.id.tv_curVersion);
        protocolLayout = (LinearLayout) rootView.findViewById(R.id.layout_protocol);
        privacyLayout = (LinearLayout) rootView.findViewById(R.id.layout_privacy);
        shareLayout = (LinearLayout) rootView.findViewById(R.id.layout_share);

        preferences = getActivity().getSharedPreferences("my_config", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // Both values come from the same package lookup. If the lookup fails, versionCode stays 0
        // and the version text is not set.
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            versionText.setText("当前版本：" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        goodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: URI asks an installed app store to open this package's page, and
                // FLAG_ACTIVITY_NEW_TASK starts it as its own task.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAbout();
            }
        });

        protocolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement and privacy rows both open WebViewActivity, which receives its
                // title and page address in the title and url extras.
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
                // The share link is read from the application at click time, so a value set after
                // this view was built is still used.
                shareApp(MyApplication.getInstance().shareUrl);
            }
        });
        return rootView;
    }

    public void openAbout() {
        Intent intent = new Intent(context, AboutActivity.class);
        startActivity(intent);
    }

    private void checkUpdate() {
        // Network work stays in doInBackground. The reply is handled in onPostExecute on the main
        // thread, where dialogs and toasts can be shown.
        new AsyncTask<Object, String, String>() {
            @Override
            protected String doInBackground(Object... params) {
                // Token is the first 8 digits of the current time plus a fixed suffix
                String signSrc = (System.currentTimeMillis() + "").substring(0, 8) + "YOUR_TOKEN_SUFFIX";
                // With a 13-digit millisecond count, the 8-digit prefix drops the last 5 digits,
                // so the token changes every 100 seconds. The server is asked for the online
                // configuration of this package.
                String url = "http://api.example/Television/index.php?s=/api/onlineconfs"
                        + "&token=" + signSrc
                        + "&appid=" + context.getPackageName();
                return HttpFetcher.fetchString(url);
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String result) {
                // The screen was left while the check ran: nothing to show it on.
                if (getActivity() == null) return;
                // An empty or unparsable reply still reaches the comparison below, and without a
                // newer version it tells that the check failed. latestVersionCode is a field, so
                // it keeps its previous value, 0 on a first check.
                boolean answered = false;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        // A missing errorCode, like any other parse error, throws into the catch
                        // and leaves answered false.
                        int errorCode = jsonObj.getInt("errorCode");
                        // Only errorCode 0 counts as an answer. Any other code leads to the
                        // failure toast, unless an earlier check already stored a newer version.
                        if (errorCode == 0) {
                            JSONArray dataArray = jsonObj.getJSONObject("data").getJSONArray("onlineconfs");
                            // Entries are matched on this package's appid and the key
                            // latestVersionCode. A later match overwrites an earlier one, and a
                            // list with no match keeps the old value while still counting as
                            // answered.
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);
                                // An entry lacking appid, or a matching entry lacking key or
                                // value, throws and abandons the rest of the list with answered
                                // false. Values read before that entry are kept.
                                String appid = obj.getString("appid");
                                if (!TextUtils.isEmpty(appid) && appid.equals(context.getPackageName())) {
                                    if (!TextUtils.isEmpty(obj.getString("key"))
                                            && obj.getString("key").equals("latestVersionCode")) {
                                        latestVersionCode = obj.getInt("value");
                                    }
                                }
                            }
                            answered = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // For example, with installed versionCode 5, a reply value of 7 shows the update
                // dialog and a value of 5 shows the up-to-date toast. A failed first check shows
                // the failure toast, since 0 is not above 5.
                if (latestVersionCode > versionCode) {
                    View.OnClickListener posListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // getActivity is called when the button is tapped, not when the
                            // listener is made.
                            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            dismissWarnDialog();
                        }
                    };

                    View.OnClickListener negListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissWarnDialog();
                        }
                    };
                    // A null cacheKey hides the "don't show again" row, so this prompt appears on
                    // every check that finds a newer version. Passing true lets back or an outside
                    // tap close it.
                    showWarnDialog("发现最新版，您可以点击“更新”跳转到应用市场进行更新。"
                            , "更新", "取消", posListener, negListener, null, true);
                } else if (!answered) {
                    Toast.makeText(context, "检查更新失败，请稍后再试。", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "已是最新版，无需更新。", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

}
