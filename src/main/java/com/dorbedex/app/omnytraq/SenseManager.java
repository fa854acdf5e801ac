package com.dorbedex.app.omnytraq;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection to the ring: connects to the picked device over GATT, subscribes to the ring's
 * data characteristic and passes events to the registered handlers: EVENT_CONNECTED (the ring's
 * service found, with the device as the message's obj), EVENT_DISCONNECTED,
 * EVENT_DEVICE_UNSUPPORTED (no ring service), and EVENT_DATA with each packet
 * the ring sends as the message's obj.
 */
public class SenseManager {

    private static final String TAG = "OMNYTRAQ.SenseManager";
    public static final int EVENT_CONNECTED = 10;
    public static final int EVENT_DISCONNECTED = 11;
    public static final int EVENT_DEVICE_UNSUPPORTED = 12;
    public static final int EVENT_DATA = 13;

    public static final UUID RING_SERVICE = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
    public static final UUID RING_DATA = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static SenseManager senseManager;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private Context context;
    private BluetoothDevice device;
    private BluetoothGatt gatt;

    public static synchronized SenseManager getInstance() {
        if (senseManager == null) {
            senseManager = new SenseManager();
        }
        return senseManager;
    }

    /** The application context that GATT connections are made from; the home screen sets it at start. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Connects to the device, dropping the connection to any earlier one. */
    public synchronized void setDevice(BluetoothDevice device) {
        if (gatt != null) {
            gatt.close();
        }
        this.device = device;
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** A device is picked and Bluetooth is on, so its events will arrive. */
    public boolean isConnectedAndAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return device != null && gatt != null && adapter != null && adapter.isEnabled();
    }

    public void registerEventCallbackHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void unregisterEventCallbackHandler(Handler handler) {
        handlers.remove(handler);
    }

    private void sendEvent(int what, Object obj) {
        for (Handler handler : handlers) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendEvent(EVENT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(RING_SERVICE);
            BluetoothGattCharacteristic data = service == null ? null : service.getCharacteristic(RING_DATA);
            if (data == null) {
                Log.w(TAG, "Not a ring: " + gatt.getDevice().getAddress());
                sendEvent(EVENT_DEVICE_UNSUPPORTED, null);
                return;
            }
            sendEvent(EVENT_CONNECTED, gatt.getDevice());
            gatt.setCharacteristicNotification(data, true);
            BluetoothGattDescriptor config = data.getDescriptor(CLIENT_CONFIG);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
            BluetoothGattService info = gatt.getService(DEVICE_INFORMATION);
            if (info != null && info.getCharacteristic(FIRMWARE_REVISION) != null) {
                gatt.readCharacteristic(info.getCharacteristic(FIRMWARE_REVISION));
            }
        }

        /** The ring reports its firmware version through the standard device information service. */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && FIRMWARE_REVISION.equals(characteristic.getUuid())) {
                Settings.setFirmwareVersion(characteristic.getStringValue(0));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (RING_DATA.equals(characteristic.getUuid())) {
                sendEvent(EVENT_DATA, characteristic.getValue().clone());
            }
        }
    };
}
