/*
 * Holds one device row: bind copies a DorbedexDevices' name, address and scaled signal strength
 * into the row's views, and a tap on the row reports the address text through
 * OnDeviceSelectListener. The adapter installs that listener right after construction; a tap
 * before then would dereference a null listener.
 */
package com.dorbedex.app.ledevicepicker;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorbedex.app.omnytraq.R;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

public class DorbedexDeviceViewHolder extends ChildViewHolder {

    private static final String TAG = "DeviceViewHolder";
    public OnDeviceSelectListener onDeviceSelectListener;
    private BluetoothDevice bluetoothDevice;
    private TextView tv_device_name;
    private TextView tv_device_address;
    private final ProgressBar device_rssi;

    public DorbedexDeviceViewHolder(View itemView) {
        super(itemView);
        tv_device_name = (TextView) itemView.findViewById(R.id.rv_device_name);
        tv_device_address = (TextView) itemView.findViewById(R.id.rv_device_addr);
        device_rssi = (ProgressBar)itemView.findViewById(R.id.device_rssi);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address is read back from the displayed text rather than from a stored
                // field, so whatever bind last wrote is what gets sent.
                TextView tv = (TextView) view.findViewById(R.id.rv_device_addr);
                String mDeviceAddress = tv.getText().toString();

                onDeviceSelectListener.sendAddress(mDeviceAddress);
                Log.d(TAG, "onClick: Inside");

            }
        });
    }

    public void bind(DorbedexDevices dorbedexDevices) {
        tv_device_name.setText(dorbedexDevices.name);
        tv_device_address.setText(dorbedexDevices.deviceAddress);
        device_rssi.setProgress(normaliseRssi(dorbedexDevices.getRssi()));
        bluetoothDevice = dorbedexDevices.bluetoothDevice;
    }

    public void setOnChildCheckedListener(OnDeviceSelectListener onDeviceSelectListener) {
        this.onDeviceSelectListener = onDeviceSelectListener;
    }

    public interface OnDeviceSelectListener {
        void sendAddress(String address);
    }

    // Maps the RSSI onto a 0..100 progress scale
    private int normaliseRssi(int rssi) {
        // Worked example: rssi -60 gives ((-80)+147)*100/147 = 6700/147 = 45 after integer
        // division. Likewise -127 gives 0 and 20 gives 100, so inputs below -127 come out negative
        // and inputs above 20 exceed 100.
        return (((rssi - 20) + 147) * 100) / 147;
    }


}
