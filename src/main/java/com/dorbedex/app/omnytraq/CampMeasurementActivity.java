/*
 * Runs the registration screen whose Start button launches a Bluetooth device picker and, once a
 * device is chosen, wires sensor events from the shared SenseManager to the screen. onClick builds
 * the UI-thread handler and the picker; the picker then calls back into onDevicePicked or
 * onDevicePickCancelled. onDevicePicked starts a background HandlerThread whose handler uses this
 * activity as its callback, so events first arrive in handleMessage off the main thread.
 * handleMessage relays them as UI codes to UiHandlerCallback, which runs on the main thread.
 * mUiHandler must exist before any event is relayed, which holds because it is created on the
 * click that launches the picker.
 */
package com.dorbedex.app.omnytraq;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dorbedex.app.ledevicepicker.DevicePicker;
import com.dorbedex.app.ledevicepicker.DevicePickerActivity;

public class CampMeasurementActivity extends Activity implements View.OnClickListener,
		DevicePicker.Callback, Handler.Callback {

	private static final String TAG = "OMNYTRAQ.CampMeasurementActivity";
	private static final int COMPLETE_INIT = 800;
	private static final int PROCESS_SENSOR_DATA_ON_UI = 801;
	private static final int PROCESS_BATTERY_STATUS_UI = 802;
	private static final int PROCESS_EVENT_DEVICE_UNSUPPORTED = 803;
	private static final int PROCESS_CONNECTION_STATE_CHANGE_UI = 804;
	private EditText firstName;
	private EditText lastName;
	private EditText age;
	private RadioGroup sex;
	private RadioButton sexValue;
	private Button startMeasurementButton;
	private SenseManager mSenseManager = SenseManager.getInstance();
	private String mDevicePickerTitle;
	private DevicePicker mDevicePicker;
	private HandlerThread mSensorDataEventThread;
	private Handler mSensorDataEventHandler;
	private Handler mUiHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camp_registration);
		startMeasurementButton = (Button) findViewById(R.id.start);
		// When user click Start Measurement
		startMeasurementButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		firstName = (EditText) findViewById(R.id.firstName);
		lastName = (EditText) findViewById(R.id.lastName);
		age = (EditText) findViewById(R.id.age);
		sex = (RadioGroup) findViewById(R.id.radioSex);
		// getCheckedRadioButtonId returns -1 when no option is selected, and looking up that id
		// yields null, so sexValue is null in that case.
		sexValue = (RadioButton) findViewById(sex.getCheckedRadioButtonId());
		// Created here on the main thread, so this handler is bound to the main looper and the
		// Toast in UiHandlerCallback runs on the UI thread.
		mUiHandler = new Handler(new UiHandlerCallback());
		initDevicePicker();
		mDevicePicker.launch(mDevicePickerTitle, null, null);
	}

	/**
	 * Inits the device picker.
	 */
	private void initDevicePicker() {
		mDevicePickerTitle = getString(R.string.title_devicepicker);
		// This activity is passed as the picker callback, so the picker's result comes back
		// through onDevicePicked or onDevicePickCancelled.
		mDevicePicker = new DevicePicker(getApplication().getApplicationContext(),
				"com.dorbedex.app.omnytraq", DevicePickerActivity.class.getName(), this,
				Uri.parse("content://com.dorbedex.app.omnytraq/device/pick"));
		mDevicePicker.init();

	}

	@Override
	public void onDevicePicked(BluetoothDevice device) {
		// A new event thread is started on every pick; the previous pick's thread is quit first.
		if (mSensorDataEventThread != null) {
			// The old handler is unregistered before its thread quits, so the manager stops
			// posting events to a looper that is about to stop.
			mSenseManager.unregisterEventCallbackHandler(mSensorDataEventHandler);
			mSensorDataEventThread.quit();
		}
		mSensorDataEventThread = new HandlerThread("OMNYTRAQEventHandlerThread");
		mSensorDataEventThread.start();
		// The handler runs on the new thread's looper with this activity as its Callback, so
		// handleMessage below runs off the UI thread.
		mSensorDataEventHandler = new Handler(mSensorDataEventThread.getLooper(), this);
		mSenseManager.setDevice(device);
		if (mSenseManager != null) {
			Log.i(TAG, "Device in MA>>" + mSenseManager.getDevice());
			// The handler is registered only if the device is already connected when picked;
			// otherwise no events reach this screen from this pick.
			if (mSenseManager.isConnectedAndAvailable()) {
				mSenseManager.registerEventCallbackHandler(mSensorDataEventHandler);
			}
		}

	}

	@Override
	public void onDevicePickCancelled() {
		Log.d(TAG, "Device Pick cancelled");

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Sense manager events are forwarded to the UI handler
		switch (msg.what) {
			// Connected and disconnected both map to the same UI code, so the UI side sees only
			// that the connection state changed.
			case SenseManager.EVENT_CONNECTED:
				 mUiHandler.sendEmptyMessage(PROCESS_CONNECTION_STATE_CHANGE_UI);
				 break;

			case SenseManager.EVENT_DISCONNECTED:
				 mUiHandler.sendEmptyMessage(PROCESS_CONNECTION_STATE_CHANGE_UI);
				 break;

			case SenseManager.EVENT_DEVICE_UNSUPPORTED:
				mUiHandler.sendEmptyMessage(PROCESS_EVENT_DEVICE_UNSUPPORTED);
				break;
			default:

				break;
		}
		return true;
	}
	
	/**
	 * The Class UiHandlerCallback.
	 */
	private class UiHandlerCallback implements Handler.Callback {

		/**
		 * Only the unsupported-device code produces visible output; the connection-state code
		 * reaches the default branch and is consumed with no action.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case PROCESS_EVENT_DEVICE_UNSUPPORTED:
					Toast.makeText(getApplicationContext(), R.string.error_unsupported_device,
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
			return true;
		}
	}

}
