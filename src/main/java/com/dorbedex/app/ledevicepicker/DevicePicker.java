package com.dorbedex.app.ledevicepicker;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the device picker screen and hands its answer back to the Callback. The Uri names the
 * pick request; the picker screen answers through it.
 */
public class DevicePicker {

    public static final String EXTRA_TITLE = "com.dorbedex.app.ledevicepicker.TITLE";
    public static final String EXTRA_NAME_PREFIX = "com.dorbedex.app.ledevicepicker.NAME_PREFIX";
    public static final String EXTRA_CATEGORY = "com.dorbedex.app.ledevicepicker.CATEGORY";

    private static final Map<Uri, DevicePicker> pending = new HashMap<>();

    private final Context context;
    private final String packageName;
    private final String pickerActivityClassName;
    private final Callback callback;
    private final Uri uri;

    public DevicePicker(Context context, String packageName, String pickerActivityClassName, Callback callback, Uri uri) {
        this.context = context;
        this.packageName = packageName;
        this.pickerActivityClassName = pickerActivityClassName;
        this.callback = callback;
        this.uri = uri;
    }

    /** Makes this picker the one that answers its Uri's requests. */
    public void init() {
        synchronized (pending) {
            pending.put(uri, this);
        }
    }

    /**
     * Opens the picker screen. A null namePrefix lists every device found; a null category gets
     * the title "Devices".
     */
    public void launch(String title, String namePrefix, String category) {
        Intent intent = new Intent(Intent.ACTION_PICK, uri);
        intent.setClassName(packageName, pickerActivityClassName);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_NAME_PREFIX, namePrefix);
        intent.putExtra(EXTRA_CATEGORY, category);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The picker screen's answer to the request named by the Uri: the picked device, or null when none was. */
    static void answer(Uri uri, BluetoothDevice device) {
        DevicePicker picker;
        synchronized (pending) {
            picker = pending.remove(uri);
        }
        if (picker == null) {
            return;
        }
        if (device == null) {
            picker.callback.onDevicePickCancelled();
        } else {
            picker.callback.onDevicePicked(device);
        }
    }

    public interface Callback {
        void onDevicePicked(BluetoothDevice device);

        void onDevicePickCancelled();
    }
}
