/*
 * Checks whether Bluetooth can be used now, showing a short toast when the device has no adapter
 * and otherwise asking the system to turn Bluetooth on.
 */
package com.dorbedex.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dorbedex.app.omnytraq.R;

public class BluetoothEnabler {

	public static final int REQUEST_ENABLE_BT = 100;

	public static boolean checkBluetoothOn(Activity activity) {
		BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		if (bluetoothManager == null
				|| mBluetoothAdapter == null) {
			Toast.makeText(activity, R.string.notifier_bluetooth_unsupported, Toast.LENGTH_SHORT).show();
			return false;
		}

		// A disabled adapter starts the system enable prompt and returns false; the user's answer
		// arrives later in the activity's onActivityResult under REQUEST_ENABLE_BT.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			return false;
		}
		return true;
	}

}
