/*
 * Shows the saved Wi-Fi password backups from the database in a swipe-to-refresh list, newest
 * first, and lets the user act on one entry through dialogs. Tapping a row opens the action
 * dialog, which leads to a QR code dialog built for a chosen type, a clipboard copy, or a delete
 * confirmation that removes the entry from both the database and the in-memory list. Each dialog
 * field holds at most one live dialog: it is dismissed and replaced before a new one is built, and
 * any left open are dismissed in onDestroy. The current QR image is kept in qrBitmap until the
 * save or cancel button recycles it.
 */
package com.dralario.passview.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.dralario.netscanner.R;
import com.dralario.passview.adapter.PwdBackupAdapter;
import com.dralario.passview.ads.DeviceUtils;
import com.dralario.passview.database.DaoManager;
import com.dralario.passview.entity.PasswordBackup;
import com.dralario.passview.myview.ListDividerDecoration;
import com.dralario.passview.myview.MyLayoutManager;
import com.dralario.passview.net.DesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PwdBackupActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{

    private SwipeRefreshLayout refreshLayout;

    private PwdBackupAdapter adapter;
    private Context context;
    private DaoManager<PasswordBackup> database;    // 数据库
    /**
     * The same list instance is passed to the adapter in onCreate and is never reassigned. Every
     * change mutates it in place and is followed by notifyDataSetChanged.
     */
    private List<PasswordBackup> passwords;
    private RecyclerView recyclerView;

    /**
     * Made visible when the list has no entries and hidden otherwise.
     */
    private LinearLayout emptyLayout;
    private Dialog qrDialog;
    private Dialog deleteDialog;

    private Dialog actionDialog;
    /**
     * Shared between createQrDialog and its save and cancel listeners. Both listeners recycle it
     * and set it to null, so the image lives only as long as its dialog.
     */
    private Bitmap qrBitmap;

    /**
     * Dismisses any earlier QR dialog so only one exists. The show call relies on createQrDialog
     * having assigned a new qrDialog.
     */
    private void showQrDialog(PasswordBackup pwd, int type)
    {
        if (qrDialog != null)
        {
            qrDialog.dismiss();
            qrDialog = null;
        }
        createQrDialog(pwd, type);
        qrDialog.show();
    }

    // 从数据库获取密码，最新的排在前面
    private void loadPasswords() {
        // The spinner starts on the UI thread before the query, so it also shows on the first load
        // from onCreate, not only after a swipe.
        new AsyncTask<Object, List<PasswordBackup>, List<PasswordBackup>>() {
            @Override
            protected List<PasswordBackup> doInBackground(Object... voids) {
                // The query runs off the UI thread. The index loop reverses the order, so rows [A,
                // B, C] become [C, B, A].
                List<PasswordBackup> list = database.queryAll(PasswordBackup.class);
                List<PasswordBackup> newList = new ArrayList<>();
                for (int i = list.size() - 1; i >= 0; i --)
                {
                    newList.add(list.get(i));
                }
                return newList;
            }

            @Override
            protected void onPostExecute(List<PasswordBackup> list) {
                // The new rows are swapped into the existing list instance on the UI thread. The
                // spinner then stops, and the empty view is toggled from the new count.
                passwords.clear();
                adapter.notifyDataSetChanged();
                passwords.addAll(list);
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
                if (list == null || list.size() < 1)
                {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onPreExecute() {
                refreshLayout.setRefreshing(true);
            }
        }.execute();
    }


    /**
     * Builds the confirmation dialog but does not show it, so the caller must call show. The
     * dialog width is set to the full display width.
     */
    private void showDeleteDialog(final PasswordBackup pwd)
    {
        deleteDialog = new Dialog(context, R.style.MyDailog);
        deleteDialog.setContentView(R.layout.alert_delete);
        Display d = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = deleteDialog.getWindow()
                .getAttributes();
        p.width = d.getWidth();

        deleteDialog.getWindow().setAttributes(p); // 设置生效

        TextView tvWarn = (TextView) deleteDialog.findViewById(R.id.tv_warn);
        tvWarn.setText("确定要删除该条备份吗？");
        TextView tvYes = (TextView) deleteDialog.findViewById(R.id.tv_yes);
        TextView tvNo = (TextView) deleteDialog.findViewById(R.id.tv_cancle);
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                // The entry is deleted from the database first and then from the list with
                // remove(Object), which matches by equals. When the last entry goes, the empty
                // view appears.
                database.delete(pwd);
                passwords.remove(pwd);
                adapter.notifyDataSetChanged();
                if (passwords.isEmpty()) emptyLayout.setVisibility(View.VISIBLE);
                Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
    }


    /**
     * Builds the per-entry menu without showing it. Types map as follows: layout_defaultQrCode
     * gives 1, tv_hwQrCode gives 2, and both tv_xmQrCode and tv_mzQrCode give 3. Every option
     * dismisses the menu.
     */
    private void showActionDialog(final PasswordBackup pwd)
    {
        actionDialog = new Dialog(context, R.style.MyDailog);
        actionDialog.setContentView(R.layout.alert_pwdbackup_process);
        TextView tv_wifiName =  (TextView) actionDialog.findViewById(R.id.tv_wifi_name);
        LinearLayout layout_defaultQrCode = (LinearLayout) actionDialog.findViewById(R.id.layout_defaultQrCode);
        TextView tv_hwQrCode = (TextView) actionDialog.findViewById(R.id.tv_hwQrCode);
        TextView tv_xmQrCode = (TextView) actionDialog.findViewById(R.id.tv_xmQrCode);
        TextView tv_mzQrCode = (TextView) actionDialog.findViewById(R.id.tv_mzQrCode);
        TextView tv_delete = (TextView) actionDialog.findViewById(R.id.tv_delete);
        TextView tv_cancle = (TextView) actionDialog.findViewById(R.id.tv_cancle);
        TextView tv_copyPwd = (TextView) actionDialog.findViewById(R.id.tv_copyPwd);

        tv_wifiName.setText(pwd.ssid);
        layout_defaultQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQrDialog(pwd, 1);
                actionDialog.dismiss();
            }
        });
        tv_hwQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQrDialog(pwd, 2);
                actionDialog.dismiss();
            }
        });
        tv_xmQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQrDialog(pwd, 3);
                actionDialog.dismiss();
            }
        });
        tv_mzQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQrDialog(pwd, 3);
                actionDialog.dismiss();
            }
        });

        tv_copyPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.copyToClipboard(pwd.password, context);
                Toast.makeText(context, "复制密码成功", Toast.LENGTH_LONG).show();
                actionDialog.dismiss();
            }
        });

        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDialog.dismiss();
                // showDeleteDialog overwrites deleteDialog, so any earlier one is dismissed first
                // to keep a single instance.
                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                    deleteDialog = null;
                }
                showDeleteDialog(pwd);
                deleteDialog.show();
            }
        });
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDialog.dismiss();
            }
        });
    }

    /**
     * Builds the QR dialog without showing it, and assigns both qrDialog and qrBitmap for the
     * listeners below.
     */
    private void createQrDialog(final PasswordBackup pwd, int type) {
        qrDialog = new Dialog(this, R.style.MyDailog);
        qrDialog.setContentView(R.layout.alert_qrcode);
        TextView tvSave = (TextView) qrDialog.findViewById(R.id.tv_save);
        TextView tvCancle = (TextView) qrDialog.findViewById(R.id.tv_cancle);
        TextView tvTip = (TextView) qrDialog.findViewById(R.id.tv_tip);
        ImageView imgQr = (ImageView) qrDialog.findViewById(R.id.img_qrcode);
        // Two payload layouts in WIFI: form. With encryptType WPA, ssid Home and password 1234,
        // huaweiText is WIFI:T:WPA;S:Home;P:1234;; and xiaomiText is WIFI:T:WPA;P:"1234";S:Home;
        // with the password quoted and placed before the ssid.
        String huaweiText = "WIFI:T:"+ pwd.encryptType +";S:"+ pwd.ssid +";P:"+ pwd.password + ";;";
        String xiaomiText = "WIFI:T:"+ pwd.encryptType +";P:\""+ pwd.password +"\";S:"+ pwd.ssid +";";

        // 加密生成新二维码内容
        String encryptedText = null;
        // The type 1 payload is xiaomiText encrypted with DesUtil and prefixed with
        // passview-WiFi:. The key itself comes from decryptFromBase64. If either call throws,
        // encryptedText stays null.
        try {
            String key = DesUtil.decryptFromBase64("YOUR_KEY", "uJBkczcvLOrAeMdpk+AK3A");
            encryptedText = "passview-WiFi:" + DesUtil.encrypt(key, xiaomiText);
        }catch (Exception e)
        {

        }

        // Chooses the payload by type: 1 gives encryptedText, 2 gives huaweiText, 3 gives
        // xiaomiText, and any other value gives null.
        String qrcode = huaweiText;
        if (type == 1) // 默认二维码
        {
            qrcode = encryptedText;
        } else if(type != 2) {
            qrcode = type == 3 ? xiaomiText : null;
        }
        // Renders a 500 by 500 image. A null result sets the failure tip and the launcher icon.
        // For a non-null image, a tip is set only for types 1 to 3.
        Bitmap mBitmap = CodeUtils.createImage(qrcode, 500, 500, null);
        qrBitmap = mBitmap;
        if (mBitmap != null) {
            imgQr.setImageBitmap(mBitmap);
            if (type == 1) {
                tvTip.setText("需要用WiFi密码查看进行扫码连接");
            } else if (type == 2) {
                tvTip.setText("仅供华为手机扫码连接");
            } else if (type == 3){
                tvTip.setText("供小米或者魅族手机扫码连接");
            }
        }
        else
        {
            tvTip.setText("生成二维码图片失败");
            imgQr.setImageResource(R.drawable.ic_launcher);
        }

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes a quality 100 JPEG named by the current time in milliseconds into the
                // folder from getPicturePath. The media scanner broadcast makes the new file
                // visible to gallery apps.
                qrDialog.dismiss();
                if (qrBitmap != null) {
                    try {
                        String picPath = DeviceUtils.getPicturePath();
                        File file = new File(picPath + System.currentTimeMillis() + ".jpg");
                        FileOutputStream out = new FileOutputStream(file);
                        qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();

                        Uri uri = Uri.fromFile(file);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        Toast.makeText(PwdBackupActivity.this, "保存成功", Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Toast.makeText(PwdBackupActivity.this, "保存失败", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(PwdBackupActivity.this, "生成二维码图片失败无法保存", Toast.LENGTH_LONG).show();
                }
                // The bitmap is recycled whether saving succeeded, failed or was skipped, because
                // the dialog is already dismissed.
                if (qrBitmap != null) {
                    qrBitmap.recycle();
                    qrBitmap = null;
                }
            }
        });
        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling frees the bitmap the same way the save button does.
                qrDialog.dismiss();
                if (qrBitmap != null) {
                    qrBitmap.recycle();
                    qrBitmap = null;
                }
            }
        });

    }



    /**
     * Views, the list and the adapter must all exist before loadPasswords runs, because its
     * onPostExecute uses passwords, adapter, refreshLayout and emptyLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwdbackup);
        database = new DaoManager<>(this);
        emptyLayout = (LinearLayout)findViewById(R.id.layout_desc);
        // The dialogs and toasts use this activity as their context.
        context = this;
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srlayout_swipe_refresh);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        refreshLayout.setColorSchemeResources(R.color.colorRed, R.color.colorYellow, R.color.colorGreen);
        refreshLayout.setOnRefreshListener(this);

        setupTitleBar("密码管理");
        passwords = new ArrayList<>();
        adapter = new PwdBackupAdapter(this, passwords);
        recyclerView.setAdapter(adapter);

        MyLayoutManager manager = new MyLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new ListDividerDecoration(this, LinearLayoutManager.VERTICAL, 1, getResources().getColor(R.color.default_line_fg)));

        // showActionDialog only builds the menu, so it is shown here straight after.
        adapter.setOnItemClickListener(new PwdBackupAdapter.PwdBackupClickListener() {
            @Override
            public void onItemClick(PasswordBackup pwd) {
                showActionDialog(pwd);
                actionDialog.show();
            }
        });
        // The adapter's delete callback builds and shows the type 1 QR dialog directly. Unlike
        // showQrDialog, it does not first dismiss an earlier qrDialog.
        adapter.setOnDeleteClickListener(new PwdBackupAdapter.PwdBackupDeleteListener() {
            @Override
            public void onDeleteClick(PasswordBackup pwd) {
                createQrDialog(pwd, 1);
                qrDialog.show();
            }
        });

        loadPasswords();
        // Picks the banner unit from adType. Any value other than 1 or 2 loads no banner.
        if(MyApplication.getInstance().adType == 2)
            loadBanner("YOUR_AD_UNIT_ID_2");
        else if(MyApplication.getInstance().adType == 1)
            loadBanner("YOUR_AD_UNIT_ID_1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any dialogs still open, in the order QR, delete, action, and clears their
        // references.
        if (qrDialog != null)
        {
            qrDialog.dismiss();
            qrDialog = null;
        }
        if (deleteDialog != null)
        {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (actionDialog != null)
        {
            actionDialog.dismiss();
            actionDialog = null;
        }
    }

    /**
     * A swipe reloads the whole list from the database.
     */
    @Override
    public void onRefresh() {
        loadPasswords();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
