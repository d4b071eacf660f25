/*
 * Runs a timed series of security checks for one Wi-Fi network and shows each result as an icon
 * row. onCreate reads the network name from the intent, starts the header frame animation and
 * calls pingBaidu. Each step is an AsyncTask whose onPostExecute marks its own row and then starts
 * the next step, so the steps run strictly one after another: ping, two, three, four, then six.
 * The only state the steps share is allSafe. Any failed step clears it, and checkStepSix reads it
 * to pick the summary text and stop the header animation.
 */
package com.dralario.passview.browsemode;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BrowseWifiCheckerActivity extends AgreementActivity {

    private String wifiName;
    /**
     * Starts true and is only ever set to false, always on the main thread inside an
     * onPostExecute, so one failed step marks the whole check as risky.
     */
    private boolean allSafe = true;
    /**
     * One animation object is shared by every step icon. Each step clears it from its own icon in
     * onPostExecute before the next step starts it on the next icon.
     */
    private Animation loadingAnimation;
    /**
     * Taken from the checking image's background in onCreate, so that background must be an
     * AnimationDrawable or the cast throws ClassCastException.
     */
    private AnimationDrawable checkingAnimation;
    private ImageView checkingImage;
    private TextView wifiNameText;
    private TextView stateText;
    private ImageView stateImage1;
    private ImageView stateImage2;
    private ImageView stateImage3;
    private ImageView stateImage4;
    private ImageView stateImage5;
    private ImageView stateImage6;
    private View viewState5;
    private LinearLayout layoutState5;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);

        MyApplication.getInstance().addActivity(this);
        // The name stays null when the intent has no extras. It is only shown in wifiNameText and
        // no check uses it.
        if(getIntent().getExtras() != null) {
            wifiName = getIntent().getExtras().getString("wifiName");
        }

        showTitle("安全检测");

        checkingImage = findViewById(R.id.img_checking);
        wifiNameText = findViewById(R.id.tv_wifi_name);
        stateText = findViewById(R.id.tv_check_state);
        stateImage1 = findViewById(R.id.img_state_1);
        stateImage2 = findViewById(R.id.img_state_2);
        stateImage3 = findViewById(R.id.img_state_3);
        stateImage4 = findViewById(R.id.img_state_4);
        stateImage5 = findViewById(R.id.img_state_5);
        stateImage6 = findViewById(R.id.img_state_6);
        viewState5 = findViewById(R.id.view_state_5);
        layoutState5 = findViewById(R.id.layout_state_5);

        // Hides the fifth check row and view_state_5, matching the chain, which goes from
        // checkStepFour straight to checkStepSix.
        viewState5.setVisibility(View.GONE);
        layoutState5.setVisibility(View.GONE);

        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading0);
        checkingAnimation = (AnimationDrawable)checkingImage.getBackground();
        // Avoids calling start on an animation that is already running.
        if(!checkingAnimation.isRunning()) {
            checkingAnimation.start();
        }
        wifiNameText.setText(wifiName);

        pingBaidu();
    }

    // First check step: connectivity test by pinging a public host
    private void pingBaidu() {
        // The callbacks follow AsyncTask order. onPreExecute runs on the main thread and spins the
        // first icon, doInBackground runs the ping off the main thread, and onPostExecute returns
        // to the main thread to touch views.
        new AsyncTask<Object, String, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                // Stays true only when the ping process starts and exits with status 0; a non-zero
                // exit or any caught exception sets it to false.
                boolean result = true;

                final String address = "www.baidu.com";
                Runtime runtime = Runtime.getRuntime();
                String line = null;
                Process process = null;
                try {
                    // -c 3 sends three echo requests, and -w 100 gives the whole command a
                    // 100-second deadline.
                    String command = "ping -c 3 -w 100 " + address;
                    process = runtime.exec(command);
                    InputStream stdout = process.getInputStream();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(stdout));
                    StringBuffer buffer = new StringBuffer();
                    // Reading stdout to the end before waitFor keeps the child from blocking on a
                    // full pipe. The text is only logged; success depends on the exit status
                    // alone.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    Log.d("------ping-----", "result content : " + buffer.toString());
                    int status = process.waitFor();
                    // Exit status 0 counts as success. From here on, line holds a status label for
                    // the log in finally rather than output text.
                    if (status == 0) {
                        line = "success";
                    } else {
                        result = false;
                        line = "failed";
                    }
                } catch (IOException e) {
                    result = false;
                    line = "IOException";
                } catch (InterruptedException e) {
                    result = false;
                    line = "InterruptedException";
                } finally {
                    // The null check covers exec itself throwing IOException, when no process was
                    // created. Otherwise the process is destroyed on every path.
                    if (process != null) process.destroy();
                    Log.d("----result---", "result = " + line);
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                stateImage1.clearAnimation();
                if(aBoolean) {
                    stateImage1.setBackgroundResource(R.drawable.icon_success);
                } else {
                    stateImage1.setBackgroundResource(R.drawable.icon_warn);
                    allSafe = false;
                }

                // Chaining from onPostExecute is what keeps the checks in order: step two starts
                // only after the ping result is shown.
                checkStepTwo();
            }

            @Override
            protected void onPreExecute() {
                stateImage1.setVisibility(View.VISIBLE);
                stateImage1.startAnimation(loadingAnimation);
            }
        }.execute();
    }

    /**
     * Steps two, three, four and six have the same shape. Each spins its icon, waits three seconds
     * in the background, returns true, then shows the success icon and starts the next step.
     */
    private void checkStepTwo() {
        new AsyncTask<Object, String, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    // An interrupt only cuts the wait short. It is printed, and the step still
                    // returns true.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                stateImage2.clearAnimation();
                if(aBoolean) {
                    stateImage2.setBackgroundResource(R.drawable.icon_success);
                } else {
                    stateImage2.setBackgroundResource(R.drawable.icon_warn);
                    allSafe = false;
                }

                checkStepThree();
            }

            @Override
            protected void onPreExecute() {
                stateImage2.setVisibility(View.VISIBLE);
                stateImage2.startAnimation(loadingAnimation);
            }
        }.execute();
    }

    private void checkStepThree() {
        new AsyncTask<Object, String, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                stateImage3.clearAnimation();
                if(aBoolean) {
                    stateImage3.setBackgroundResource(R.drawable.icon_success);
                } else {
                    stateImage3.setBackgroundResource(R.drawable.icon_warn);
                    allSafe = false;
                }

                checkStepFour();
            }

            @Override
            protected void onPreExecute() {
                stateImage3.setVisibility(View.VISIBLE);
                stateImage3.startAnimation(loadingAnimation);
            }
        }.execute();
    }

    private void checkStepFour() {
        new AsyncTask<Object, String, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                stateImage4.clearAnimation();
                if(aBoolean) {
                    stateImage4.setBackgroundResource(R.drawable.icon_success);
                } else {
                    stateImage4.setBackgroundResource(R.drawable.icon_warn);
                    allSafe = false;
                }

                // This is the last hand-over; checkStepSix also writes the summary.
                checkStepSix();
            }

            @Override
            protected void onPreExecute() {
                stateImage4.setVisibility(View.VISIBLE);
                stateImage4.startAnimation(loadingAnimation);
            }
        }.execute();
    }

    private void checkStepSix() {
        new AsyncTask<Object, String, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                stateImage6.clearAnimation();
                if(aBoolean) {
                    stateImage6.setBackgroundResource(R.drawable.icon_success);
                } else {
                    stateImage6.setBackgroundResource(R.drawable.icon_warn);
                    allSafe = false;
                }


                // Steps two to six always report true, so allSafe is false here only when the ping
                // failed. For example, ping exiting with status 1 leaves the warning icon on row
                // one and puts the red risk message here.
                if(allSafe) {
                    stateText.setTextColor(getResources().getColor(R.color.real_white));
                    stateText.setText("热点安全,请放心使用");
                } else {
                    stateText.setText("可能存在风险，请谨慎使用");
                    stateText.setTextColor(getResources().getColor(R.color.red));
                }

                // Stopping first and then swapping the background leaves a static end image. After
                // this, checkingAnimation is no longer the image's background.
                checkingAnimation.stop();
                checkingImage.setBackgroundResource(R.drawable.wifi_check_4);
            }

            @Override
            protected void onPreExecute() {
                stateImage6.setVisibility(View.VISIBLE);
                stateImage6.startAnimation(loadingAnimation);
            }
        }.execute();
    }



}
