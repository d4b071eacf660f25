/*
 * Hosts three fragments behind a bottom tab bar and switches between them by hiding all and
 * showing one inside center_frame. initFragments builds the pages in tab order and shows the
 * first. Each tab's TabClickListener passes its index to both showFragment and updateTabs, so list
 * order, listener indices and updateTabs cases must stay aligned. The back key needs two presses
 * within 2000 ms to exit through MyApplication.
 */
package com.dralario.passview.browsemode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralario.netscanner.R;
import com.dralario.passview.activity.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class BrowseMainActivity extends FragmentActivity {
	// 字段
	private long lastBackPressTime;
	private TextView wifiText,toolText,setText;
	private LinearLayout wifiLayout,toolLayout,setLayout;
	private ImageView wifiIcon,toolIcon,setIcon,scanIcon;
	/**
	 * The switch and the scan icon are hidden in this mode.
	 */
	private CheckBox switchBox;
	private List<Fragment> fragments;
	
	// 控件初始化
	private void initViews(){
		wifiText = (TextView) findViewById(R.id.tv_wifi);
		toolText= (TextView) findViewById(R.id.tv_tool);
		setText = (TextView) findViewById(R.id.tv_set);
		wifiLayout = (LinearLayout) findViewById(R.id.layout_wifi);
		setLayout = (LinearLayout) findViewById(R.id.layout_set);
		toolLayout= (LinearLayout) findViewById(R.id.layout_tool);
		wifiIcon = (ImageView) findViewById(R.id.img_wifi);
		toolIcon = (ImageView) findViewById(R.id.img_tool);
		setIcon = (ImageView) findViewById(R.id.img_set);
		wifiLayout.setOnClickListener(new TabClickListener(0));
		toolLayout.setOnClickListener(new TabClickListener(1));
		setLayout.setOnClickListener(new TabClickListener(2));
		switchBox = (CheckBox) findViewById(R.id.cbx_switch);
		switchBox.setVisibility(View.GONE);
		scanIcon= (ImageView) findViewById(R.id.img_scan);
		scanIcon.setVisibility(View.GONE);
		
	}
	
	private void initFragments(){
		fragments=new ArrayList<Fragment>();
		// List position is the tab index: 0 is the wifi tab, 1 the tool tab, 2 the settings tab.
		fragments.add(BrowseNetManagerFragment.newInstance());
		fragments.add(ToolsFragment.newInstance());
		fragments.add(SettingsFragment.newInstance());
		showFragment(fragments.get(0));
		updateTabs(0);
	
	}
	
	
	/**
	 * Each tab gets its own listener holding a fixed index into fragments.
	 */
	public class TabClickListener implements View.OnClickListener{
		private int index=0;
		public TabClickListener(int index){
			this.index=index;
		}
		@Override
		public void onClick(View v) {
			showFragment(fragments.get(index));
			updateTabs(index);
		}
	}
	
	/**
	 * Resets all three tabs to normal, then highlights one; an index outside 0 to 2 leaves every
	 * tab normal.
	 */
	private void updateTabs(int index){
		wifiText.setTextColor(getResources().getColor(R.color.content_text));
		toolText.setTextColor(getResources().getColor(R.color.content_text));
		setText.setTextColor(getResources().getColor(R.color.content_text));
		wifiIcon.setBackgroundResource(R.drawable.ic_menu_wifi_normal);
		toolIcon.setBackgroundResource(R.drawable.ic_menu_tool_normal);
		setIcon.setBackgroundResource(R.drawable.ic_menu_set_normal);
		switch (index) {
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
		default:
			break;
		}
	}

	/**
	 * Adds the fragment to the container only on its first showing, then hides every listed
	 * fragment and shows the target in the same transaction, so only one page is visible after the
	 * commit.
	 */
	private void showFragment(Fragment fragment){
		FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		if(!fragment.isAdded()){
			ft.add(R.id.center_frame, fragment);
			fragments.add(fragment);
		}
		for(Fragment frag:fragments){
			ft.hide(frag);
		}
		ft.show(fragment);
		ft.commit();
		
	}
	
	// 业务方法
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// 不恢复旧的Fragment,initFragments每次重新添加三个页面
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		// Registers this activity with MyApplication, which onKeyDown also calls to exit.
		MyApplication.getInstance().addActivity(this);
		initViews();
		initFragments();
		updateTabs(0);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the last press at 10000 ms, a press at 11500 (1500 ms later) exits, while one
			// at 12500 (2500 ms later) shows the hint again and resets the time to 12500.
			if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次返回键退出", Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				MyApplication.getInstance().exitApp();
			}
			// Consuming the back key stops the default handling from finishing the activity on the
			// first press.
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
