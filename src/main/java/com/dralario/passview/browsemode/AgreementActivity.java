/*
 * Shows a modal consent dialog whose text carries tappable, tinted links to the user agreement and
 * privacy policy pages, each opened in WebViewActivity. Accepting stores two flags in the
 * "my_config" preferences, starts SplashActivity and closes this screen; cancelling only closes
 * the dialog. The preferences, editor and dialog fields are set by showAgreementDialog and read by
 * its click listeners and by onDestroy, so that method must run before those listeners can fire.
 * showTitle wires a header whose back row also finishes the activity.
 */
package com.dralario.passview.browsemode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.SplashActivity;
import com.dralario.passview.activity.WebViewActivity;

public class AgreementActivity extends FragmentActivity {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Dialog dialog;

    /**
     * Expects a content view that already holds layout_back and tv_title; without them
     * findViewById returns null and the calls below throw.
     */
    public void showTitle(String title) {
        LinearLayout backLayout = findViewById(R.id.layout_back);
        TextView tvTitle = findViewById(R.id.tv_title);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvTitle.setText(title);
    }

    public  void showAgreementDialog(String agreement) {
        preferences = getSharedPreferences("my_config",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
        // Each call builds a new dialog and overwrites the field, so onDestroy only dismisses the
        // most recent one.
        dialog = new Dialog(this, R.style.MyDailog);
        dialog.setContentView(R.layout.alert_getinfo);
        TextView tv_yes = dialog.findViewById(R.id.tv_yes);
        TextView tv_cancel = dialog.findViewById(R.id.tv_cancle);
        TextView tv_tip = dialog.findViewById(R.id.tv_tip);
        TextView tv_tip1 = dialog.findViewById(R.id.tv_tip1);
        TextView tv_xy = dialog.findViewById(R.id.tv_xy);
        tv_xy.setText("个人信息获取提示");
        tv_yes.setText("同意");
        tv_cancel.setText("取消");

        // replaceAll takes a regular expression, but this pattern has no special characters, so
        // every literal occurrence is swapped for the app name.
        String sumStr = agreement.replaceAll("WiFi密码查看", getString(R.string.app_name));

        SpannableStringBuilder ssb = new SpannableStringBuilder(sumStr);

        ClickableSpan privacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AgreementActivity.this, WebViewActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "http://docs.example/PassView/privacy.html");
                startActivity(intent);
            }
        };
        ClickableSpan agreementClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AgreementActivity.this, WebViewActivity.class);
                intent.putExtra("title", "用户协议");
                intent.putExtra("url", "http://docs.example/WiFiCheck/protocol.html");
                startActivity(intent);
            }
        };
        // Both phrases must appear in sumStr: indexOf returns -1 for a missing one, and a span
        // from -1 to 3 makes setSpan throw. Each phrase is four characters long, hence the +4; a
        // phrase found at index 10 is spanned over 10 to 14.
        ssb.setSpan(agreementClickableSpan, sumStr.indexOf("用户协议"), sumStr.indexOf("用户协议") + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(privacyClickableSpan, sumStr.indexOf("隐私政策"), sumStr.indexOf("隐私政策")+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Two separate colour span objects are needed, because setting the same object again on
        // one builder moves its range instead of adding a second one.
        ForegroundColorSpan agreementColor = new ForegroundColorSpan(getResources().getColor(R.color.title_bg));
        ForegroundColorSpan privacyColor = new ForegroundColorSpan(getResources().getColor(R.color.title_bg));
        ssb.setSpan(agreementColor, sumStr.indexOf("用户协议"),sumStr.indexOf("用户协议") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(privacyColor, sumStr.indexOf("隐私政策"),sumStr.indexOf("隐私政策") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the links are
        // coloured but do nothing.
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
                // commit writes synchronously, so both flags are stored before SplashActivity is
                // started.
                editor.putBoolean("agree_agreement", true);
                editor.putBoolean("is_browse_mode", false);
                editor.commit();
                Intent intent = new Intent(AgreementActivity.this, SplashActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // The back key and outside taps cannot close it; only the two buttons do.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the dialog here keeps its window from outliving the destroyed activity.
        if(dialog!=null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
