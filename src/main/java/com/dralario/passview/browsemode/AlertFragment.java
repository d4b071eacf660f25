/*
 * Fragment base that hosts two dialogs: a consent dialog with user agreement and privacy policy
 * links, and a reusable warning dialog with an optional "don't show again" row. Both keep their
 * state in the "my_config" preferences through the preferences and editor fields, which each show
 * method reassigns; saveUnShowAgain uses whichever editor was set last, so a show call must come
 * first. The public checked field is loaded per flag by showWarnDialog, flipped by the opt-out row
 * and written back by saveUnShowAgain. open wires a view to start another activity, and onDestroy
 * closes any dialog still held.
 */
package com.dralario.passview.browsemode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.SplashActivity;
import com.dralario.passview.activity.WebViewActivity;

public class AlertFragment extends Fragment {
    private Dialog dialog;
    private Dialog warnDialog;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * True means the user opted out of the warning for the current flag; it keeps its value
     * between showWarnDialog calls until reloaded there.
     */
    public boolean checked = false;

    public void dismissWarnDialog() {
        if (warnDialog != null) {
            warnDialog.dismiss();
        }
    }

    /**
     * Writes only a true value: with a null flag or checked false nothing is stored, so unticking
     * never clears an earlier opt-out. The editor must already be set by a show method, or this
     * throws.
     */
    public void saveUnShowAgain(String flag) {
        if (flag != null) {
            // 保存选中状态
            if (checked) {
                editor.putBoolean(flag, checked);
                editor.commit();
            }
        }
    }

    /**
     * Needs the fragment attached, because getString, getResources and the click handlers go
     * through it and getActivity, while the dialog and preferences use the given context.
     */
    public  void showAgreementDialog(Context context, String agreement) {
        preferences = context.getSharedPreferences("my_config",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
        dialog = new Dialog(context, R.style.MyDailog);
        dialog.setContentView(R.layout.alert_getinfo);
        TextView tv_yes = dialog.findViewById(R.id.tv_yes);
        TextView tv_cancel = dialog.findViewById(R.id.tv_cancle);
        TextView tv_tip = dialog.findViewById(R.id.tv_tip);
        TextView tv_tip1 = dialog.findViewById(R.id.tv_tip1);
        TextView tv_xy = dialog.findViewById(R.id.tv_xy);
        tv_xy.setText("个人信息获取提示");
        tv_yes.setText("同意");
        tv_cancel.setText("取消");
        final String sumStr = agreement.replaceAll("WiFi密码查看", getString(R.string.app_name));
        SpannableStringBuilder ssb = new SpannableStringBuilder(sumStr);
        ClickableSpan privacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "http://docs.example/PassView/privacy.html");
                startActivity(intent);
            }
        };
        ClickableSpan agreementClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", "用户协议");
                intent.putExtra("url", "http://docs.example/WiFiCheck/protocol.html");
                startActivity(intent);
            }
        };
        // Both phrases must be present, since a missing one gives indexOf -1 and setSpan then
        // throws; the +4 is each phrase's length in characters.
        ssb.setSpan(agreementClickableSpan, sumStr.indexOf("用户协议"), sumStr.indexOf("用户协议") + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(privacyClickableSpan, sumStr.indexOf("隐私政策"), sumStr.indexOf("隐私政策")+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan agreementColor = new ForegroundColorSpan(getResources().getColor(R.color.title_bg));
        ForegroundColorSpan privacyColor = new ForegroundColorSpan(getResources().getColor(R.color.title_bg));
        ssb.setSpan(agreementColor, sumStr.indexOf("用户协议"),sumStr.indexOf("用户协议") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(privacyColor, sumStr.indexOf("隐私政策"),sumStr.indexOf("隐私政策") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the spans would be drawn but taps would not reach them.
        tv_tip.setMovementMethod(LinkMovementMethod.getInstance());
        tv_tip.setText(ssb);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                editor.putBoolean("agree_agreement", true);
                editor.putBoolean("is_browse_mode", false);
                // The flags are committed synchronously before SplashActivity starts, and then the
                // host activity itself, not just the dialog, is finished.
                editor.commit();
                Intent intent = new Intent(getActivity(), SplashActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }



    // 显示警告
    /**
   * @param isCancelable 是否点击返回键或dialog外可取消
   * @param flag         需要当前窗口不再提示的标志
  */
    public void showWarnDialog(String msg, String yesButtonText, String cancleButtonText, View.OnClickListener yesListener, View.OnClickListener cancelListener, final String flag, boolean isCancelable) {
        // Each call overwrites warnDialog without closing the previous one, so dismissWarnDialog
        // and onDestroy reach only the latest.
        warnDialog = new Dialog(getActivity(), R.style.MyDailog);
        warnDialog.setContentView(R.layout.alert_warn);
        // 设置非弹窗区域是否可以点击取消
        warnDialog.setCancelable(isCancelable);
        preferences = getActivity().getSharedPreferences("my_config",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
        // Loads the stored opt-out for this flag, which decides below whether the opt-out row is
        // offered.
        checked = preferences.getBoolean(flag, false);
        // 获取屏幕的对象
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // 获取该dialog的参数
        WindowManager.LayoutParams p = warnDialog.getWindow()
                .getAttributes();
        // Stretches the dialog window to the full display width in pixels.
        p.width = display.getWidth();
        warnDialog.getWindow().setAttributes(p);

        final LinearLayout layout_unShowAgain = (LinearLayout) warnDialog.findViewById(R.id.layout_unShowAgain);
        final ImageView checkerImg = (ImageView) warnDialog.findViewById(R.id.img_checker);
        TextView tv_yes = (TextView) warnDialog.findViewById(R.id.tv_yes);
        TextView tv_cancel = (TextView) warnDialog.findViewById(R.id.tv_cancle);
        TextView tv_warn = (TextView) warnDialog.findViewById(R.id.tv_warn);
        final View view_unShowAgain = warnDialog.findViewById(R.id.view_unShowAgain);
        tv_warn.setText(msg);
        tv_yes.setText(yesButtonText);
        tv_cancel.setText(cancleButtonText);
        // The yes listener is used as given; this code does not dismiss the dialog on yes, so the
        // caller's listener has to.
        tv_yes.setOnClickListener(yesListener);
        // With no cancel listener, cancel saves the opt-out and closes; a supplied listener
        // replaces this, so the opt-out is saved only if that listener calls saveUnShowAgain.
        if (cancelListener == null) {
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveUnShowAgain(flag);
                    dismissWarnDialog();
                }
            });
        } else {
            tv_cancel.setOnClickListener(cancelListener);
        }

        // The opt-out row appears only for a non-empty flag that is not yet opted out; otherwise
        // view_unShowAgain takes its place. Flag "x" stored as true hides the row, and a null flag
        // always hides it.
        if (TextUtils.isEmpty(flag) || checked) {
            layout_unShowAgain.setVisibility(View.GONE);
            view_unShowAgain.setVisibility(View.VISIBLE);
        } else {
            view_unShowAgain.setVisibility(View.GONE);
            layout_unShowAgain.setVisibility(View.VISIBLE);
            layout_unShowAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips checked and the tick image together; this listener exists only when
                    // checked started false, so the first tap ticks it.
                    if (checked) {
                        checkerImg.setBackgroundResource(R.drawable.checkbox_empty);
                        checked = false;
                    } else {
                        checkerImg.setBackgroundResource(R.drawable.checkbox_checked);
                        checked = true;
                    }
                }
            });
        }
        warnDialog.show();
    }

    /**
     * Makes the row with this id in rootView open the screen; the full-mode tabs point their rows with it.
     */
    protected void open(View rootView, int id, final Class<?> screen) {
        // The view with this id must exist in rootView, or findViewById returns null and this
        // throws; each tap starts a new instance of screen.
        rootView.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), screen));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both dialogs are closed here, so their windows do not outlive the host.
        if(dialog!=null) {
            dialog.dismiss();
            dialog = null;
        }
        dismissWarnDialog();
    }
}
