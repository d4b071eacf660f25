/*
 * Hosts the main screen: a three-tab bottom bar that switches between fragments kept inside one
 * frame, a Wi-Fi on/off switch, and a QR scan entry point. Scanning runs as a chain of messages
 * through messageHandler. It asks for permissions, starts the camera or gallery activity, and
 * sends the result back through onActivityResult into handleScanResult. That method parses Wi-Fi
 * QR text, keeps new networks in the PasswordBackup table, and shows the result dialog built by
 * showWifiDialog. QrCodeReceiver receives the same kind of data or error notices as broadcasts.
 * Other classes reach this screen through the static activityHandler.
 */
package com.dralario.passview.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.dralario.netscanner.R;
import com.dralario.passview.ads.DeviceUtils;
import com.dralario.passview.ads.WifiHelper;
import com.dralario.passview.database.DaoManager;
import com.dralario.passview.entity.ErrorInfo;
import com.dralario.passview.entity.PasswordBackup;
import com.dralario.passview.fragment.NetManagerFragment;
import com.dralario.passview.fragment.SettingsFragment;
import com.dralario.passview.fragment.ToolFragment;
import com.dralario.passview.fragment.WifiListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The main screen. BaseActivity provides permission requests and warning dialogs, and
 * MyApplication keeps the activity list and handles app exit.
 */
public class MainActivity extends BaseActivity {

  private TextView wifiText;
  private TextView toolText;
  private TextView setText;

  private LinearLayout wifiLayout;
  private LinearLayout setLayout;
  private LinearLayout toolLayout;

  private ImageView wifiIcon;
  private ImageView setIcon;
  private ImageView toolIcon;
  private ImageView scanButton;
  private Button refreshButton;
  private CheckBox wifiSwitch;

  /**
   * Holds the tab pages in tab order, so an index in this list is the same as the position given
   * to TabClickListener and selectTab.
   */
  private List<Fragment> fragments;

  /** 扫描结果展示窗 */
  private Dialog scanResultDialog;

  private Dialog secondDialog;
  private Dialog exitDialog;

  /**
   * Holds this activity, so anonymous listeners and dialogs can use it as a Context.
   */
  private Context context;

  /** 接收二维码相关广播 */
  private QrCodeReceiver qrReceiver;

  /**
   * The rotating animation that message 5 runs on refreshButton and message 6 clears.
   */
  private Animation loadingAnimation;

  /**
   * True between messages 5 and 6, while refreshButton shows the loading animation.
   */
  private boolean refreshing = false;
  private boolean exiting = false;

  /**
   * Static entry point that onCreate sets to messageHandler, so fragments, dialogs and the
   * receiver can post the numeric codes handled below.
   */
  public static Handler activityHandler;
  /**
   * The private "my_config" preferences. Keys read or written here are has_market, versionTooLow
   * and versionTooLowTip, all through configEditor.
   */
  private SharedPreferences configPreferences;
  private SharedPreferences.Editor configEditor;

  /**
   * Created in onCreate before initViews, which reads the current Wi-Fi state from it to set the
   * switch.
   */
  private WifiHelper wifiHelper;

  /**
   * Requested by messages 1110 and 1112 before the camera or gallery is opened.
   */
  private String[] storagePermissions =
      new String[] {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
      };

  /**
   * Holds the same three permissions as storagePermissions, so the check for message 1111 passes
   * only when storage and camera access are all granted.
   */
  private String[] cameraPermissions =
      new String[] {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
      };

  /**
   * Runs on the main thread and dispatches the scan flow and title-bar state by msg.what. 1110
   * leads to 1111 (camera scan, request code 111), and 1112 leads to 1113 (gallery pick, request
   * code 1114). 5/6 start and stop the refresh animation, and 7/8 set the Wi-Fi switch.
   */
  private Handler messageHandler =
      new Handler() {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          switch (msg.what) {
            // Starts the refresh animation and marks a refresh as running.
            case 5:
              refreshing = true;
              refreshButton.setBackgroundResource(R.drawable.title_refresh);
              refreshButton.startAnimation(loadingAnimation);
              break;
            // Ends the refresh animation and restores the idle refresh icon.
            case 6:
              refreshing = false;
              refreshButton.clearAnimation();
              refreshButton.setBackgroundResource(R.drawable.title_btn_refresh);
              break;
            // Shows Wi-Fi as on without turning Wi-Fi on again.
            case 7:
              // The listener is removed before setChecked, so reflecting an outside state change
              // does not call openWifi or closeWifi. It is then put back, with the same on/off
              // behaviour as the one set in initViews.
              wifiSwitch.setOnCheckedChangeListener(null);
              wifiSwitch.setChecked(true);
              wifiSwitch.setOnCheckedChangeListener(
                  new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                      if (isChecked) {
                        wifiHelper.openWifi();
                      } else {
                        wifiHelper.closeWifi();
                      }
                    }
                  });
              break;
            // Shows Wi-Fi as off in the same way as message 7, again without calling closeWifi.
            case 8:
              wifiSwitch.setOnCheckedChangeListener(null);
              wifiSwitch.setChecked(false);
              wifiSwitch.setOnCheckedChangeListener(
                  new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                      if (isChecked) {
                        wifiHelper.openWifi();
                      } else {
                        wifiHelper.closeWifi();
                      }
                    }
                  });
              break;
            // First step of a camera scan: request permissions with activityHandler and follow-up
            // code 1111.
            case 1110:
              requestPermissions(storagePermissions, activityHandler, 1111, false, false, true);
              break;
            // The permissions are checked again here, so the scanner opens only when every listed
            // permission is granted. Its result comes back to onActivityResult with request code
            // 111.
            case 1111:
              if (hasPermissions(cameraPermissions)) {
                Intent i = new Intent(MainActivity.this, CaptureActivity.class);
                startActivityForResult(i, 111);
              }
              break;
            // First step of scanning from an image file, with follow-up code 1113.
            case 1112:
              requestPermissions(storagePermissions, activityHandler, 1113, false, false, true);
              break;
            // Opens the system image picker wrapped in a chooser. The chosen image comes back
            // under request code 1114.
            case 1113:
              // 从相册中选取
              Intent innerIntent =
                  new Intent(
                      Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
              Intent wrapperIntent = Intent.createChooser(innerIntent, "选择二维码图片");
              startActivityForResult(wrapperIntent, 1114);
              break;
            default:
              break;
          }
        }
      };

  /**
   * Builds the three tab pages in tab order, then shows the first. It needs initViews to have run,
   * because selectTab changes the tab views.
   */
  private void initFragments() {
    fragments = new ArrayList<Fragment>();
    fragments.add(NetManagerFragment.newInstance());
    fragments.add(ToolFragment.newInstance());
    fragments.add(SettingsFragment.newInstance());

    // The first call adds the Wi-Fi tab page to the frame, since no fragment is attached yet.
    showFragment(fragments.get(0));
    selectTab(0);
  }
  /**
   * 根据扫描返回的内容进行处理
   *
   * @param resultString 扫描后返回的字符串
   */
  private void handleScanResult(String resultString) {
    // An empty or null scan result only shows a failure toast, and no dialog appears.
    if (TextUtils.isEmpty(resultString)) {
      Toast.makeText(getApplicationContext(), "扫码失败", Toast.LENGTH_SHORT).show();
    } else {
      PasswordBackup passwordBackup = null;
      // Only text in the Wi-Fi QR format is parsed. Any other text goes straight to the dialog
      // with a null passwordBackup and is shown as plain content.
      if (resultString.startsWith("WIFI:")) {

        DaoManager<PasswordBackup> passDao = new DaoManager<PasswordBackup>(getApplicationContext());
        // The field order of the QR text is chosen by Build.BRAND. For a brand outside these four
        // branches, passwordBackup stays null and the text is shown raw.
        String brand = Build.BRAND;
        if (brand.equalsIgnoreCase("xiaomi") || brand.equalsIgnoreCase("meizu")) {
          // Matches a T, P, S order with the password in quotes. For
          // "WIFI:T:WPA;P:\"abc\";S:Home;", group 1 is "WPA", group 2 is "abc" and group 3 is
          // "Home", which fill encryptType, password and ssid.
          Pattern pattern = Pattern.compile("WIFI:T:(.*);P:\"(.*)\";S:(.*);");
          Matcher matcher = pattern.matcher(resultString);
          if (matcher.find()) {
            passwordBackup = new PasswordBackup();
            passwordBackup.ssid = matcher.group(3);
            passwordBackup.password = matcher.group(2);
            passwordBackup.encryptType = matcher.group(1);
          } else {
            // Fallback for the same T, P, S order when the password has no quotes. For
            // "WIFI:T:WPA;P:abc;S:Home;", the groups are WPA, abc, Home.
            Pattern pattern2 = Pattern.compile("WIFI:T:(.*);P:(.*);S:(.*);");
            Matcher matcher2 = pattern2.matcher(resultString);
            if (matcher2.find()) {
              passwordBackup = new PasswordBackup();
              passwordBackup.ssid = matcher2.group(3);
              passwordBackup.password = matcher2.group(2);
              passwordBackup.encryptType = matcher2.group(1);
            }
          }

        } else if (brand.equalsIgnoreCase("honor") || brand.equalsIgnoreCase("huawei")) {
          // Matches a T, S, P order ending with ";;". For "WIFI:T:WPA;S:Home;P:secret;;", group 2
          // "Home" is the ssid and group 3 "secret" is the password.
          Pattern pattern = Pattern.compile("WIFI:T:(.*);S:(.*);P:(.*);;");
          Matcher matcher = pattern.matcher(resultString);
          if (matcher.find()) {
            passwordBackup = new PasswordBackup();
            passwordBackup.ssid = matcher.group(2);
            passwordBackup.password = matcher.group(3);
            passwordBackup.encryptType = matcher.group(1);
          }
        } else if (brand.equalsIgnoreCase("oppo")) {
          // Matches an S, T, P, H order ending with ";;". Group 1 is the ssid, group 2 the type
          // and group 3 the password. The H field is matched but not stored.
          Pattern pattern = Pattern.compile("WIFI:S:(.*);T:(.*);P:(.*);H:(.*);;");
          Matcher matcher = pattern.matcher(resultString);
          if (matcher.find()) {
            passwordBackup = new PasswordBackup();
            passwordBackup.ssid = matcher.group(1);
            passwordBackup.password = matcher.group(3);
            passwordBackup.encryptType = matcher.group(2);
          } else {
            // Same order as above without the H field. For "WIFI:S:Home;T:WPA;P:secret;;", the
            // ssid is Home, the type WPA and the password secret.
            Pattern pattern2 = Pattern.compile("WIFI:S:(.*);T:(.*);P:(.*);;");
            Matcher matcher2 = pattern2.matcher(resultString);
            if (matcher2.find()) {
              passwordBackup = new PasswordBackup();
              passwordBackup.ssid = matcher2.group(1);
              passwordBackup.password = matcher2.group(3);
              passwordBackup.encryptType = matcher2.group(2);
            }
          }
        } else if (brand.equalsIgnoreCase("vivo")) {
          // Matches a T, S, P, H order. The ssid is group 2 and the password group 3, and H is
          // ignored.
          Pattern pattern = Pattern.compile("WIFI:T:(.*);S:(.*);P:(.*);H:(.*);");
          Matcher matcher = pattern.matcher(resultString);
          if (matcher.find()) {
            passwordBackup = new PasswordBackup();
            passwordBackup.ssid = matcher.group(2);
            passwordBackup.password = matcher.group(3);
            passwordBackup.encryptType = matcher.group(1);
          } else {
            // Fallback without H that needs the closing ";;", with the groups mapped as in the
            // first pattern.
            Pattern pattern2 = Pattern.compile("WIFI:T:(.*);S:(.*);P:(.*);;");
            Matcher matcher2 = pattern2.matcher(resultString);
            if (matcher2.find()) {
              passwordBackup = new PasswordBackup();
              passwordBackup.ssid = matcher2.group(2);
              passwordBackup.password = matcher2.group(3);
              passwordBackup.encryptType = matcher2.group(1);
            }
          }
        }

        // A parsed network is saved only if no stored row has the same ssid, password and type.
        // The dialog text says it was saved in either case.
        if (passwordBackup != null) {
          try {
            boolean isSave = false;
            // The time is stored as a millisecond string and is not part of the duplicate check.
            passwordBackup.time = System.currentTimeMillis() + "";
            // Loads every stored backup and scans it in order. An exception from the query, the
            // compare or the insert is printed and skipped, and the dialog still appears.
            List<PasswordBackup> passBackupList = passDao.queryAll(PasswordBackup.class);
            for (PasswordBackup p : passBackupList) {
              if (p.ssid.equals(passwordBackup.ssid)
                  && p.password.equals(passwordBackup.password)
                  && p.encryptType.equals(passwordBackup.encryptType)) {
                isSave = true;
                break;
              }
            }
            if (!isSave) {
              passDao.insert(passwordBackup);
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      // Each scan builds a new dialog and then shows it. The third argument is true only on this
      // scan path.
      showWifiDialog(passwordBackup, resultString, true);
      scanResultDialog.show();
    }
  }

  /**
   * 选中改变状态
   *
   * @param position 0:wifi 1:工具 2:设置
   */
  private void selectTab(int position) {
    // All three tabs are reset to the normal colour and icon first, so only the chosen position
    // stays highlighted.
    wifiText.setTextColor(getResources().getColor(R.color.content_text));
    toolText.setTextColor(getResources().getColor(R.color.content_text));
    setText.setTextColor(getResources().getColor(R.color.content_text));

    wifiIcon.setBackgroundResource(R.drawable.ic_menu_wifi_normal);
    toolIcon.setBackgroundResource(R.drawable.ic_menu_tool_normal);
    setIcon.setBackgroundResource(R.drawable.ic_menu_set_normal);

    // The Wi-Fi switch stays visible on every tab.
    wifiSwitch.setVisibility(View.VISIBLE);
    // Every tab index used here (0 to 2) differs from 4, so each tab change clears the refresh
    // animation and hides the button.
    if (position != 4) {
      refreshButton.clearAnimation();
      refreshButton.setVisibility(View.GONE);
    }

    // Any position other than 0 to 2 leaves all tabs unhighlighted.
    switch (position) {
      case 0:
        wifiText.setTextColor(getResources().getColor(R.color.title_bg));
        wifiIcon.setBackgroundResource(R.drawable.ic_menu_wifi_selected);
        break;
      case 1:
        toolText.setTextColor(getResources().getColor(R.color.title_bg));
        toolIcon.setBackgroundResource(R.drawable.ic_menu_tool_selected);
        break;

      case 2:
        setText.setTextColor(getResources().getColor(R.color.title_bg));
        setIcon.setBackgroundResource(R.drawable.ic_menu_set_selected);
        break;
    }
  }

  /**
   * Bound to one tab index when initViews creates it. A click shows the fragment at that index in
   * fragments and restyles the bar to match.
   */
  public class TabClickListener implements OnClickListener {
    private int position = 0;

    public TabClickListener(int i) {
      position = i;
    }

    @Override
    public void onClick(View v) {
      showFragment(fragments.get(position));
      selectTab(position);
    }
  }

  /**
   * Each fragment is added to center_frame only the first time it is shown. After that, switching
   * tabs hides every fragment in the list and shows the chosen one, so pages keep their state. The
   * transaction is committed without waiting.
   */
  private void showFragment(Fragment fragment) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    if (!fragment.isAdded()) {
      transaction.add(R.id.center_frame, fragment);
      fragments.add(fragment);
    }
    for (Fragment f : fragments) {
      transaction.hide(f);
    }
    transaction.show(fragment);
    transaction.commit();
  }

  private void showWifiDialog(
      final PasswordBackup passwordBackup, final String resultString, boolean fromScan) {
    // Makes a new dialog and stores it in scanResultDialog, which the click listeners below
    // dismiss. Callers must call show() themselves.
    scanResultDialog = new Dialog(context, R.style.MyDailog);
    scanResultDialog.setContentView(R.layout.alert_scan_result_process);
    LinearLayout connectLayout =
        (LinearLayout) scanResultDialog.findViewById(R.id.layout_connect);
    TextView tv_title = (TextView) scanResultDialog.findViewById(R.id.tv_title);
    TextView content = (TextView) scanResultDialog.findViewById(R.id.tv_result);
    TextView wifiConnectBtn = (TextView) scanResultDialog.findViewById(R.id.tv_connect);
    TextView tvCopy = (TextView) scanResultDialog.findViewById(R.id.tv_copy);
    TextView tvCancel = (TextView) scanResultDialog.findViewById(R.id.tv_cancle);
    LinearLayout upLayout = (LinearLayout) scanResultDialog.findViewById(R.id.layout_up);
    TextView goMarketBtn = (TextView) scanResultDialog.findViewById(R.id.tv_up);

    // With no parsed network, the dialog shows the raw text and its copy button copies that text.
    if (passwordBackup == null) {
      connectLayout.setVisibility(View.GONE);
      upLayout.setVisibility(View.GONE);
      content.setText(resultString);
      tvCopy.setText("复制内容");
      tv_title.setText("扫描结果");
    } else {
      // The rating prompt appears only when MyApplication's needsAgreement is set and has_market
      // has not been stored as true.
      if (MyApplication.getInstance().needsAgreement) {
        if (!configPreferences.getBoolean("has_market", false)) {
          upLayout.setVisibility(View.VISIBLE);
        } else {
          upLayout.setVisibility(View.GONE);
        }
      } else {
        upLayout.setVisibility(View.GONE);
      }

      tv_title.setText("WiFi信息");
      // The connect row is hidden in both branches, so its listener below only fires if the layout
      // shows it in some other way.
      connectLayout.setVisibility(View.GONE);
      content.setText(
          "WiFi名称:"
              + passwordBackup.ssid
              + "\nWiFi密码:"
              + passwordBackup.password
              + "\n加密类型:"
              + passwordBackup.encryptType
              + "\n已将该热点信息保存到密码管理");
      tvCopy.setText("复制密码");
    }

    // Opens the rating page through DeviceUtils, which is given configEditor.
    goMarketBtn.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            DeviceUtils.openMarketRating(context, configEditor);
            scanResultDialog.dismiss();
          }
        });

    // Copies the password when a network was parsed and the whole scanned text otherwise, then
    // closes the dialog.
    tvCopy.setOnClickListener(
        new OnClickListener() {

          @Override
          public void onClick(View v) {
            if (passwordBackup != null) {

              DeviceUtils.copyToClipboard(passwordBackup.password, context);
              Toast.makeText(context, "复制密码成功", Toast.LENGTH_LONG).show();
              scanResultDialog.dismiss();
            } else {
              DeviceUtils.copyToClipboard(resultString, context);
              Toast.makeText(context, "复制内容成功", Toast.LENGTH_LONG).show();
              scanResultDialog.dismiss();
            }
          }
        });
    // Connects only when Wi-Fi is on and the scanned SSID is in the current scan results. It
    // passes the connection on to WifiListFragment as message 9 with the backup as obj, and is
    // skipped if that fragment's uiHandler is null.
    wifiConnectBtn.setOnClickListener(
        new OnClickListener() {

          @Override
          public void onClick(View v) {

            // When Wi-Fi is off, only a toast is shown and no scan is started.
            if (wifiHelper.isWifiEnabled()) {
              wifiHelper.startScan();
              List<ScanResult> scanResults = wifiHelper.getScanResults();
              boolean isNearBy = false;
              // SSIDs are compared exactly and case-sensitively, and empty SSIDs are skipped.
              for (ScanResult result : scanResults) {
                String ssid = result.SSID;
                if (!TextUtils.isEmpty(ssid) && ssid.equals(passwordBackup.ssid)) {
                  isNearBy = true;
                  break;
                }
              }

              if (isNearBy) {

                if (WifiListFragment.uiHandler != null) {
                  Message connectMsg = WifiListFragment.uiHandler.obtainMessage();
                  connectMsg.what = 9;
                  connectMsg.obj = passwordBackup;
                  connectMsg.sendToTarget();
                }

              } else {
                Toast.makeText(context, "附近没有该热点,无法连接", Toast.LENGTH_LONG).show();
              }

            } else {
              Toast.makeText(context, "WiFi处于关闭状态，请开启后再连接", Toast.LENGTH_LONG).show();
            }

            // The dialog closes on every path, whether the connection was handed on or not.
            scanResultDialog.dismiss();
          }
        });

    tvCancel.setOnClickListener(
        new OnClickListener() {

          @Override
          public void onClick(View v) {
            scanResultDialog.dismiss();
          }
        });
  }

  /**
   * Handles the app's QR broadcasts. It receives only while registered, from onCreate until
   * onDestroy, and only from senders that hold the permission given in registerQrReceiver.
   */
  private class QrCodeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts with any other action are ignored.
      if ("com.dralario.passview.qrCodeAction".equals(intent.getAction())) {

        // A pwdBackup extra is checked before errorInfo, so a broadcast with both only shows the
        // Wi-Fi dialog. The text is passed as null, so the copy button uses the password.
        if (intent.getSerializableExtra("pwdBackup") != null) {
          PasswordBackup passwordBackup =
              (PasswordBackup) intent.getSerializableExtra("pwdBackup");
          showWifiDialog(passwordBackup, null, false);
          scanResultDialog.show();
        } else if (intent.getSerializableExtra("errorInfo") != null) {
          ErrorInfo errorInfo = (ErrorInfo) intent.getSerializableExtra("errorInfo");
          // Type 2 shows a warning whose OK button only closes it. Types other than 1 and 2 are
          // ignored.
          if (errorInfo.getType() == 2) {
            OnClickListener okListener =
                new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    dismissAlert();
                  }
                };

            showWarnDialog(errorInfo.getMessage(), "确定", "取消", okListener, null);

          } else if (errorInfo.getType() == 1) {
            // Type 1 first saves a flag and its message under versionTooLow and versionTooLowTip,
            // using a synchronous commit. Its OK button then starts the scan flow again with
            // message 1110.
            configEditor.putBoolean("versionTooLow", true);
            configEditor.putString("versionTooLowTip", errorInfo.getMessage());
            configEditor.commit();
            OnClickListener retryListener =
                new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    if (activityHandler != null) {
                      activityHandler.sendEmptyMessage(1110);
                    }
                    dismissAlert();
                  }
                };

            showWarnDialog(errorInfo.getMessage(), "确定", "取消", retryListener, null);
          }
        }
      }
    }
  }

  /** 初始化控件 */
  private void initViews() {
    // Must run after wifiHelper is created, because the switch's first state is read from it
    // below.
    wifiText = (TextView) findViewById(R.id.tv_wifi);
    toolText = (TextView) findViewById(R.id.tv_tool);
    setText = (TextView) findViewById(R.id.tv_set);

    wifiLayout = (LinearLayout) findViewById(R.id.layout_wifi);
    setLayout = (LinearLayout) findViewById(R.id.layout_set);
    toolLayout = (LinearLayout) findViewById(R.id.layout_tool);

    wifiIcon = (ImageView) findViewById(R.id.img_wifi);
    toolIcon = (ImageView) findViewById(R.id.img_tool);
    setIcon = (ImageView) findViewById(R.id.img_set);

    // The indexes 0, 1 and 2 match the order of the fragments list built in initFragments.
    wifiLayout.setOnClickListener(new TabClickListener(0));
    toolLayout.setOnClickListener(new TabClickListener(1));
    setLayout.setOnClickListener(new TabClickListener(2));

    // Starts hidden. selectTab keeps it hidden, and messages 5 and 6 only change its look.
    refreshButton = (Button) findViewById(R.id.btn_refresh);
    refreshButton.setVisibility(View.GONE);
    refreshButton.setOnClickListener(
        new OnClickListener() {

          @Override
          public void onClick(View v) {
            if (!refreshing) {}
          }
        });

    wifiSwitch = (CheckBox) findViewById(R.id.cbx_switch);
    // The state is set before the listener is attached, so setting it does not turn Wi-Fi on or
    // off.
    wifiSwitch.setChecked(wifiHelper.isWifiEnabled());

    // User taps turn Wi-Fi on or off directly. Messages 7 and 8 swap this listener out while they
    // show changes made elsewhere.
    wifiSwitch.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
              wifiHelper.openWifi();
            } else {
              wifiHelper.closeWifi();
            }
          }
        });

    scanButton = (ImageView) findViewById(R.id.img_scan);

    scanButton.setOnClickListener(
        new OnClickListener() {

          @Override
          public void onClick(View v) {
            // Starts the camera scan chain at 1110 through the instance handler, which is the same
            // one as activityHandler.
            messageHandler.sendEmptyMessage(1110);
          }
        });
  }

  /** 注册二维码广播接收器，只收持有本应用签名权限的发送方的广播 */
  protected void registerQrReceiver() {
    qrReceiver = new QrCodeReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.dralario.passview.qrCodeAction");
    registerReceiver(qrReceiver, intentFilter, "com.dralario.passview.permission.QR_CODE", null);
  }

  /** 显示退出提示框 */
  public void showExitDialog() {

    // A new exit dialog is built on each call and stretched to the full display width.
    exitDialog = new Dialog(this, R.style.MyDailog);
    exitDialog.setContentView(R.layout.alert_exit);
    Display d = getWindowManager().getDefaultDisplay();
    WindowManager.LayoutParams p = exitDialog.getWindow().getAttributes();
    p.width = d.getWidth();
    exitDialog.getWindow().setAttributes(p);
    TextView yes = (TextView) exitDialog.findViewById(R.id.tv_yes);
    TextView no = (TextView) exitDialog.findViewById(R.id.tv_cancle);
    yes.setOnClickListener(
        new OnClickListener() {

          @Override
          public void onClick(View v) {
            exitDialog.dismiss();
            // Confirming closes the dialog and then lets MyApplication end the app.
            MyApplication.getInstance().exitApp();
          }
        });
    no.setOnClickListener(
        new OnClickListener() {

          @Override
          public void onClick(View v) {
            exitDialog.dismiss();
          }
        });
    exitDialog.show();
  }

  /**
   * Results that are not RESULT_OK, such as a cancelled scan or pick, are ignored without any
   * message.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 扫描二维码
    if (resultCode == RESULT_OK) {
      // For the camera scanner, the decoded text is read from the "result_string" extra and goes
      // through the same handling as a gallery image.
      if (requestCode == 111) {
        Bundle bundle = data.getExtras();
        String scanResult = bundle.getString("result_string");
        handleScanResult(scanResult);
      } else if (requestCode == 1114) {
        // 获取选中图片的路径
        Uri uri = data.getData();
        ContentResolver cr = getContentResolver();
        String[] projection = {MediaStore.Images.Media.DATA};
        // Looks up the file path of the chosen image through the MediaStore DATA column. A missing
        // row, a missing column or a null path ends the flow with no message.
        Cursor cursor = cr.query(uri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
          String path = columnIndex < 0 ? null : cursor.getString(columnIndex);
          if (path != null) {
            // Decodes the QR code from the image file. Success goes into the same handleScanResult
            // as a camera scan, and failure shows the same toast.
            CodeUtils.analyzeBitmap(
                path,
                new CodeUtils.AnalyzeCallback() {
                  @Override
                  public void onAnalyzeFailed() {
                    Toast.makeText(getApplicationContext(), "扫码失败", Toast.LENGTH_SHORT).show();
                  }

                  @Override
                  public void onAnalyzeSuccess(Bitmap bitmap, String result) {
                    handleScanResult(result);
                  }
                });
          }
        }
        // The cursor is closed whether or not a path was found.
        if (cursor != null) cursor.close();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // 不恢复旧的Fragment，initFragments每次重新添加三个页面
    super.onCreate(null);
    setContentView(R.layout.activity_main);

    // Stored before any dialog or listener that reads context is built.
    context = this;

    MyApplication.getInstance().addActivity(this);
    loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading);

    // Loaded before initViews, because showWifiDialog and the receiver read and write these
    // preferences.
    configPreferences = getSharedPreferences("my_config", MODE_PRIVATE);
    configEditor = configPreferences.edit();

    // Published before the views exist, so buttons and broadcasts can post scan messages once they
    // are wired.
    activityHandler = messageHandler;

    wifiHelper = new WifiHelper(this);

    // initViews must come before initFragments, because selectTab and the tab listeners use the
    // views it looks up.
    initViews();
    initFragments();

    // Repeats the tab-0 selection that initFragments already made.
    selectTab(0);

    // Registered last, so a broadcast can only arrive once the handler, the preferences and the
    // views are ready.
    registerQrReceiver();
  }

  /**
   * Dismisses any open dialogs so their windows do not outlive the activity, and unregisters the
   * QR receiver that onCreate registered.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (scanResultDialog != null) {
      scanResultDialog.dismiss();
      scanResultDialog = null;
    }

    if (qrReceiver != null) {
      unregisterReceiver(qrReceiver);
    }

    if (secondDialog != null) {
      secondDialog.dismiss();
      secondDialog = null;
    }

    if (exitDialog != null) {
      exitDialog.dismiss();
      exitDialog = null;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back never finishes the activity directly. It opens the exit confirmation, and true is
    // returned so the default back handling does not run.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      showExitDialog();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
}
