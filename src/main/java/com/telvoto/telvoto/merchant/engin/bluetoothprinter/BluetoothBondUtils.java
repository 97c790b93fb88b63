/*
 * Invokes a public no-argument createBond, looked up on the given class, on the device and returns
 * its Boolean; failures propagate as the declared exceptions.
 */
package com.telvoto.telvoto.merchant.engin.bluetoothprinter;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.InvocationTargetException;

/** Pairing through the hidden BluetoothDevice.createBond of API 18 and older. */
public class BluetoothBondUtils {
	public static boolean createBond(Class<?> btClass, BluetoothDevice device)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (Boolean) btClass.getMethod("createBond").invoke(device);
	}
}
