/*
 * Shows the password-management screen. onCreate inflates its layout, registers the activity with
 * the application-wide MyApplication instance, and sets a title bar whose back control finishes
 * the activity.
 */
package com.dralario.passview.browsemode;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.MyApplication;

public class BrowsePwdBackupActivity extends FragmentActivity {

    /**
     * Looks up layout_back and tv_title in the current content view, so it must run after
     * setContentView.
     */
    public void setupTitleBar(String title){
        LinearLayout btnBack = (LinearLayout)findViewById(R.id.layout_back);
        TextView titleTV = (TextView)findViewById(R.id.tv_title);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleTV.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwdbackup);
        MyApplication.getInstance().addActivity(this);
        setupTitleBar("密码管理");
    }
}
