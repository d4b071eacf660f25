/*
 * Routes the launcher to the next screen when it finishes: the saved agreement flag in my_config
 * picks the full main screen or browse mode.
 */
package com.dralario.passview.activity;

import android.content.Intent;

import com.dralario.passview.browsemode.BrowseMainActivity;

/**
 * The launcher: the cold-start splash of ResumeActivity (remote config, splash ad), which then
 * opens MainActivity once the user has agreed (my_config agree_agreement), else browse mode.
 */
public class SplashActivity extends ResumeActivity {

    @Override
    public void finish() {
        // Guards against a second finish() call starting the next screen twice.
        if (!isFinishing()) {
            boolean agreed = getSharedPreferences("my_config", MODE_PRIVATE).getBoolean("agree_agreement", false);
            startActivity(new Intent(this, agreed ? MainActivity.class : BrowseMainActivity.class));
        }
        super.finish();
    }
}
