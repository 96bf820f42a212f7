/*
 * A plain stand-in for the BtSmartService of CSR's BtSmart library (not served), not the real
 * library: a bound service that links to one BLE device through BluetoothDevice.connectGatt and
 * tells the caller's handler: message 2 when connected, 4 when disconnected.
 */
package com.csr.btsmart;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.UUID;

public class BtSmartService extends Service {
	private final IBinder binder = new LocalBinder();
	private BluetoothGatt gatt;

	public class LocalBinder extends Binder {
		public BtSmartService getService() {
			return BtSmartService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void connectAsClient(BluetoothDevice device, final Handler handler) {
		gatt = device.connectGatt(this, false, new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					handler.sendEmptyMessage(2);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					handler.sendEmptyMessage(4);
				}
			}
		});
	}

	public void disconnect() {
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
	}

	public enum BtSmartUuid {
		HRP_SERVICE("0000180d-0000-1000-8000-00805f9b34fb");

		private final UUID uuid;

		BtSmartUuid(String uuid) {
			this.uuid = UUID.fromString(uuid);
		}

		public UUID getUuid() {
			return uuid;
		}
	}
}
