// Stand-in for the Omnytraq ring (a device, not to be had here): a Bluetooth LE peripheral on
// Robolectric's Bluetooth shadows that shows up in a scan, accepts the app's connection, offers the
// ring's service (or not), and sends packets built from readings in the layout the README gives.
package com.dorbedex.stubs.ring;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.dorbedex.app.omnytraq.SenseManager;
import com.dorbedex.app.omnytraq.SensorDataParser;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Ring {

    /** The firmware version the ring reports through the device information service. */
    public static final String FIRMWARE_VERSION = "1.4.2";
    private static final UUID OTHER_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final boolean hasRingService;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;

    public Ring(String address, String name, boolean hasRingService) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        this.hasRingService = hasRingService;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Shows up in the scans that are running. */
    public void advertise(int rssi) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /** Accepts the connection the app opened last, offering the ring's service when it has one. */
    public void acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(hasRingService ? SenseManager.RING_SERVICE : OTHER_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(SenseManager.RING_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(SenseManager.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattService info = new BluetoothGattService(SenseManager.DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(SenseManager.FIRMWARE_REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        firmware.setValue(FIRMWARE_VERSION);
        info.addCharacteristic(firmware);
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** Notifies the packet on the ring's data characteristic, once the app has subscribed to it. */
    public void send(byte[] packet) {
        BluetoothGattDescriptor config = data.getDescriptor(SenseManager.CLIENT_CONFIG);
        if (Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            data.setValue(packet);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, packet);
        }
    }

    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** A real-time packet with the readings that are not null: steps, SpO2 %, heart rate, temperatures in C. */
    public static byte[] readings(Integer steps, Integer spo2, Integer heartRate, Float ambiTemp, Float bodyTemp) {
        int flags = (steps != null ? SensorDataParser.SENSOR_FLAG_ACCELEROMETER : 0)
                | (spo2 != null ? SensorDataParser.SENSOR_FLAG_SPO2 : 0)
                | (heartRate != null ? SensorDataParser.SENSOR_FLAG_HEART_RATE : 0)
                | (ambiTemp != null ? SensorDataParser.SENSOR_FLAG_AMBI_TEMP : 0)
                | (bodyTemp != null ? SensorDataParser.SENSOR_FLAG_BODY_TEMP : 0);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        twoBytes(packet, flags);
        packet.write(1);
        for (Integer value : new Integer[]{steps, spo2, heartRate,
                ambiTemp == null ? null : Math.round(ambiTemp * 100), bodyTemp == null ? null : Math.round(bodyTemp * 100)}) {
            if (value != null) {
                twoBytes(packet, value);
            }
        }
        return packet.toByteArray();
    }

    /** A real-time HRV packet: the beat count, then a (beats missed, inter-beat interval ms) pair per beat window. */
    public static byte[] hrv(int numBeats, int[] beatsMissed, int[] intervals) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        twoBytes(packet, SensorDataParser.SENSOR_FLAG_DT_BM);
        packet.write(1);
        packet.write(0);
        twoBytes(packet, numBeats);
        packet.write(0);
        packet.write(beatsMissed.length * 4);
        for (int i = 0; i < beatsMissed.length; i++) {
            twoBytes(packet, beatsMissed[i]);
            twoBytes(packet, intervals[i]);
        }
        return packet.toByteArray();
    }

    private static void twoBytes(ByteArrayOutputStream packet, int value) {
        packet.write(value & 255);
        packet.write((value >> 8) & 255);
    }
}
