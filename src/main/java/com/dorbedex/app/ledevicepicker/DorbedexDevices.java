/*
 * Immutable record of one scanned device (name, address, signal strength and the platform
 * BluetoothDevice) that can be passed between Android components as a Parcel. writeToParcel and
 * the Parcel constructor must keep the same field order, because a Parcel carries no field names.
 */
package com.dorbedex.app.ledevicepicker;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class DorbedexDevices implements Parcelable {
    public final String name;
    public final String deviceAddress;
    public final int rssi;
    public final BluetoothDevice bluetoothDevice;
    /**
     * Android looks up this public static CREATOR by name to rebuild instances; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Creator<DorbedexDevices> CREATOR = new Creator<DorbedexDevices>() {
        @Override
        public DorbedexDevices createFromParcel(Parcel in) {
            return new DorbedexDevices(in);
        }

        @Override
        public DorbedexDevices[] newArray(int size) {
            return new DorbedexDevices[size];
        }
    };

    public DorbedexDevices(String name,String deviceAddress,int rssi, BluetoothDevice bluetoothDevice) {
        this.name = name;
        this.deviceAddress = deviceAddress;
        this.rssi = rssi;
        this.bluetoothDevice = bluetoothDevice;
    }

    protected DorbedexDevices(Parcel in) {
        name = in.readString();
        deviceAddress = in.readString();
        rssi = in.readInt();
        // The class loader is needed so the nested Parcelable can be instantiated on the reading
        // side.
        bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero declares that the written contents include no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(deviceAddress);
        parcel.writeInt(rssi);
        parcel.writeParcelable(bluetoothDevice, i);
    }

    public String getName() {
        return name;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public static Creator<DorbedexDevices> getCREATOR() {
        return CREATOR;
    }
}
