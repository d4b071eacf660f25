/*
 * Renders DeviceInfo records as item_device rows, choosing a title, a tag line, an icon and two
 * detail lines from whichever device fields are filled. onBindViewHolder first derives a display
 * name from a fallback chain of fields, then picks the icon and tag from osName or from vendor,
 * notes and lastSeen, hands the icon view to an ImageLoader when a bssid is present, and finally
 * decides the title text and tag visibility from the brand and the derived name. Rows are
 * recycled, so every path through that last step sets the tag's visibility explicitly.
 */
package com.dralario.passview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralario.netscanner.R;
import com.dralario.passview.ads.ImageLoader;
import com.dralario.passview.entity.DeviceInfo;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public ImageView moreView;
        public TextView comNameView;
        public TextView tagView;
        public TextView ipView;
        public TextView macView;

        /**
         * The more image is hidden once, when the row is created, so it stays hidden for every
         * device this adapter shows.
         */
        public DeviceViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.img_device);
            comNameView = (TextView) view.findViewById(R.id.tv_device_com);
            tagView = (TextView) view.findViewById(R.id.tv_device_tag);
            ipView = (TextView) view.findViewById(R.id.tv_device_ip);
            macView = (TextView) view.findViewById(R.id.tv_device_mac);
            moreView = (ImageView) view.findViewById(R.id.img_more);
            moreView.setVisibility(View.GONE);
        }
    }

    public interface DeviceClickListener {
        public void onItemClick(DeviceInfo item);
    }

    private Context context;
    private List<DeviceInfo> items;
    private DeviceClickListener listener;
    /**
     * One loader per adapter, shared by all rows whose device has a bssid.
     */
    private ImageLoader imageLoader;

    public DeviceAdapter(Context context, List<DeviceInfo> items) {
        this.context = context;
        this.items = items;
        this.imageLoader = new ImageLoader();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof DeviceViewHolder) {
            if (i >= this.items.size())
                return;
            final DeviceInfo item = items.get(i);
            DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;

            String brand = item.getBrand();
            String brandDetail;
            // Use the first non-empty field as the display name, else the "unknown device" placeholder
            if (!TextUtils.isEmpty(item.getBanner()) || !TextUtils.isEmpty(item.getService())) {
                // Both parts are joined as soon as either one is non-empty, so a banner of X with
                // an empty service gives X/.
                brandDetail = item.getBanner() + "/" + item.getService();
            } else {
                if (!TextUtils.isEmpty(item.getVendor()))
                    brandDetail = item.getVendor();
                else if (!TextUtils.isEmpty(item.getNetmask()))
                    brandDetail = item.getNetmask();
                else if (!TextUtils.isEmpty(item.getHostname()))
                    brandDetail = item.getHostname();
                else
                    brandDetail = "未知设备";
            }
            // The device id fills the mac line and is also passed to the image loader below.
            String mac = item.getDeviceId();

            deviceViewHolder.ipView.setText(item.getModel());
            deviceViewHolder.macView.setText(mac);
            // The two fixed osName labels get fixed icons and use the label itself as the tag
            // text, while a null osName falls through to the general branch.
            if (item.getOsName() != null && item.getOsName().equals("我的路由")) {
                deviceViewHolder.iconView.setImageResource(R.drawable.icon_router);
                deviceViewHolder.tagView.setText(item.getOsName());
            } else if (item.getOsName() != null && item.getOsName().equals("我的手机")) {
                deviceViewHolder.iconView.setImageResource(R.drawable.icon_myphone);
                deviceViewHolder.tagView.setText(item.getOsName());
            } else {
                // Icon choice in order: any vendor gives the computer icon, then a notes value of
                // MediaRenderer in any letter case gives the media icon, then a lastSeen of mobile
                // gives the phone icon, else the unknown icon.
                if (!TextUtils.isEmpty(item.getVendor()))
                    deviceViewHolder.iconView.setImageResource(R.drawable.icon_computer);
                else if (item.getNotes().equalsIgnoreCase("MediaRenderer"))
                    deviceViewHolder.iconView.setImageResource(R.drawable.icon_media);
                else if (item.getLastSeen().equalsIgnoreCase("mobile"))
                    deviceViewHolder.iconView.setImageResource(R.drawable.icon_myphone);
                else
                    deviceViewHolder.iconView.setImageResource(R.drawable.icon_unknow);
                // Tag text prefers firmware, with serial appended after a slash when both are set,
                // then description, then alias; for example firmware 1.2 with serial A7 gives
                // 1.2/A7.
                if (!TextUtils.isEmpty(item.getFirmware())) {
                    String firmware = item.getFirmware();
                    if (!TextUtils.isEmpty(item.getSerial())) {
                        firmware += "/" + item.getSerial();
                    }
                    deviceViewHolder.tagView.setText(firmware);
                } else if (!TextUtils.isEmpty(item.getDescription())) {
                    deviceViewHolder.tagView.setText(item.getDescription());
                } else {
                    deviceViewHolder.tagView.setText(item.getAlias());
                }
            }

            if (!TextUtils.isEmpty(item.getBssid())) {
                // Runs after the fixed drawable has been set, so the loader works on a view that
                // already shows an icon; mac + "" passes the text null when the device id is null.
                imageLoader.display(context, item.getBssid(), deviceViewHolder.iconView, mac + "");
            }

            // For unknown devices without a brand, the tag text moves into the title
            if (brandDetail.equals("未知设备")) {
                // Example: no banner, service, vendor, netmask or hostname, no brand, no
                // description and an alias of printer give the title printer with the tag hidden.
                if (TextUtils.isEmpty(brand)) {
                    deviceViewHolder.tagView.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(item.getDescription())) {
                        deviceViewHolder.comNameView.setText(item.getDescription());
                    } else if (TextUtils.isEmpty(item.getAlias())) {
                        deviceViewHolder.comNameView.setText(brandDetail);
                    } else {
                        deviceViewHolder.comNameView.setText(item.getAlias());
                    }
                } else {
                    // With a brand, the tag chosen earlier is replaced by description or alias, so
                    // firmware text does not appear for a device that fell back to the placeholder
                    // name.
                    deviceViewHolder.tagView.setVisibility(View.VISIBLE);
                    deviceViewHolder.comNameView.setText(brand);
                    if (!TextUtils.isEmpty(item.getDescription())) {
                        deviceViewHolder.tagView.setText(item.getDescription());
                    } else {
                        deviceViewHolder.tagView.setText(item.getAlias());
                    }
                }
            } else {
                // The tag is set back to visible here because a recycled row may have had it
                // hidden by the placeholder branch above.
                if (TextUtils.isEmpty(brand)) {
                    deviceViewHolder.comNameView.setText(brandDetail);
                    deviceViewHolder.tagView.setVisibility(View.VISIBLE);
                } else {
                    // A non-empty brand takes the title over the derived name in both outer
                    // branches.
                    deviceViewHolder.comNameView.setText(brand);
                    deviceViewHolder.tagView.setVisibility(View.VISIBLE);
                }
            }

            // The handler is recreated on each bind so that it reports the device now shown in the
            // row.
            if (this.listener != null) {
                deviceViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(item);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_device, viewGroup, false);
        return new DeviceViewHolder(view);
    }
}
