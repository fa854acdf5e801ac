package com.dorbedex.app.ledevicepicker;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dorbedex.app.omnytraq.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans for Bluetooth LE devices and lists them; the device tapped is handed back to the
 * DevicePicker that opened this screen, and leaving without a pick cancels.
 */
public class DevicePickerActivity extends Activity {

    private final List<DorbedexDevices> devices = new ArrayList<>();
    private DorbedexDeviceAdapter adapter;
    private BluetoothLeScanner scanner;
    private String namePrefix;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_picker);
        setTitle(getIntent().getStringExtra(DevicePicker.EXTRA_TITLE));
        namePrefix = getIntent().getStringExtra(DevicePicker.EXTRA_NAME_PREFIX);
        String category = getIntent().getStringExtra(DevicePicker.EXTRA_CATEGORY);

        adapter = new DorbedexDeviceAdapter(Collections.singletonList(
                new Category(category == null ? "Devices" : category, devices)));
        adapter.setOnDorbedexItemClickListener(new DorbedexDeviceAdapter.onDorbedexItemClickListener() {
            @Override
            public void sendDeviceInfo(String address) {
                for (DorbedexDevices found : devices) {
                    if (found.deviceAddress.equals(address)) {
                        answer(found);
                        return;
                    }
                }
            }
        });
        adapter.onGroupClick(0);
        RecyclerView list = (RecyclerView) findViewById(R.id.rv_devices);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        scanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String name = result.getDevice().getName();
            if (namePrefix != null && (name == null || !name.startsWith(namePrefix))) {
                return;
            }
            String address = result.getDevice().getAddress();
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).deviceAddress.equals(address)) {
                    devices.remove(i);
                    break;
                }
            }
            devices.add(new DorbedexDevices(name == null ? address : name, address, result.getRssi(), result.getDevice()));
            adapter.notifyDataSetChanged();
        }
    };

    private void answer(DorbedexDevices picked) {
        answered = true;
        DevicePicker.answer(getIntent().getData(), picked == null ? null : picked.bluetoothDevice);
        finish();
    }

    @Override
    public void onBackPressed() {
        answer(null);
    }

    @Override
    protected void onDestroy() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        if (!answered) {
            DevicePicker.answer(getIntent().getData(), null);
        }
        super.onDestroy();
    }
}
