/*
 * All pen state is static and shared by every shadow instance: the service reset() builds, the
 * queue of ff06 packets, the set of subscribed characteristics, and the last GATT handed a
 * callback, which notifyPen targets. The test sets and reads values with hold, value and
 * addHistory, while BleTransfer reaches the same characteristics through the GATT. Its connection
 * and descriptor-write completions are posted to the main Looper, so they happen only when that
 * Looper runs.
 */
package com.solbevio.bletransfer.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the BLE injection pen, a device that can't be had here. It plays the pen behind
 * Robolectric's BluetoothGatt (this shadow is named in robolectric.properties): service ff00 with
 * characteristics ff01-ff0b, each with the 0x2902 descriptor. A read answers with the value the pen
 * holds (ff06: the next history packet it was given), a write is kept, and a bind request (0x02 on
 * ff05) is answered with a notification on ff09 carrying the reply that ff09 holds. Notifications
 * go out only on a characteristic whose 0x2902 descriptor was turned on. As on a device, a
 * descriptor write completes later, and another asked before it completes is refused. There is one
 * pen: reset() builds it before a connection.
 */
@Implements(BluetoothGatt.class)
public class ShadowPenGatt extends ShadowBluetoothGatt {
	private static final int ALL = BluetoothGattCharacteristic.PROPERTY_READ
			| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
	private static final int READ_WRITE = BluetoothGattCharacteristic.PERMISSION_READ
			| BluetoothGattCharacteristic.PERMISSION_WRITE;

	private static BluetoothGattService service;
	private static final Queue<byte[]> history = new ArrayDeque<>();
	private static final Set<UUID> subscribed = new HashSet<>();
	private static ShadowPenGatt connected;

	@RealObject private BluetoothGatt gatt;
	private boolean writingDescriptor;

	public static UUID uuid(int id) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
	}

	/** A new pen; one that is not supported offers only a battery service (0x180f), no ff00. */
	public static void reset(boolean supported) {
		service = new BluetoothGattService(uuid(supported ? 0xff00 : 0x180f),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (int id = 0xff01; supported && id <= 0xff0b; id++) {
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id), ALL, READ_WRITE);
			characteristic.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), READ_WRITE));
			service.addCharacteristic(characteristic);
		}
		history.clear();
		subscribed.clear();
		connected = null;
	}

	public static BluetoothGattCharacteristic characteristic(int id) {
		return service.getCharacteristic(uuid(id));
	}

	public static void hold(int id, byte... value) {
		characteristic(id).setValue(value);
	}

	public static byte[] value(int id) {
		return characteristic(id).getValue();
	}

	/** Whether the pen has notifications on characteristic id turned on. */
	public static boolean subscribed(int id) {
		return subscribed.contains(uuid(id));
	}

	/** Queues one ff06 packet; each read of ff06 hands out the next. */
	public static void addHistory(byte... packet) {
		history.add(packet);
	}

	/** The pen notifies the connected GATT of value on characteristic id, if its CCCD is on. */
	public static void notifyPen(int id, byte... value) {
		BluetoothGattCharacteristic characteristic = characteristic(id);
		characteristic.setValue(value);
		if (subscribed(id)) {
			connected.getGattCallback().onCharacteristicChanged(connected.gatt, characteristic, value);
		}
	}

	/** connectGatt hands the callback here: the pen answers once connectGatt has returned. */
	@Override
	public void setGattCallback(BluetoothGattCallback callback) {
		super.setGattCallback(callback);
		connected = this;
		addDiscoverableService(service);
		for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
			allowCharacteristicNotification(characteristic);
		}
		new Handler(Looper.getMainLooper()).post(() -> connect());
	}

	@Implementation(minSdk = 26)
	@Override
	protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
		if (writingDescriptor) {
			return false;
		}
		writingDescriptor = true;
		byte[] value = descriptor.getValue();
		new Handler(Looper.getMainLooper()).post(() -> {
			writingDescriptor = false;
			if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
				subscribed.add(descriptor.getCharacteristic().getUuid());
			}
			getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
		});
		return true;
	}

	@Override
	public boolean readIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (uuid(0xff06).equals(characteristic.getUuid()) && !history.isEmpty()) {
			characteristic.setValue(history.poll());
		}
		return super.readIncomingCharacteristic(characteristic);
	}

	@Override
	public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
		boolean written = super.writeIncomingCharacteristic(characteristic);
		if (uuid(0xff05).equals(characteristic.getUuid()) && Arrays.equals(new byte[] {0x02}, characteristic.getValue())) {
			notifyPen(0xff09, value(0xff09));
		}
		return written;
	}
}
