/*
 * Drives the manager as an app would: one receiver prints the log and device broadcasts, then the
 * code searches, lists what was found, and connects and disconnects the first scanner. Nothing
 * else runs the main looper here, so runMainLooper sleeps and idles it in turns, which delivers
 * the broadcasts while waiting for the background threads.
 */
package com.velralio.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velralio.pfu.mobile.device.PFUDevice;
import com.velralio.pfu.mobile.device.PFUDeviceConnectStatus;
import com.velralio.pfu.mobile.device.PFUDeviceManager;
import com.velralio.pfu.mobile.device.PFUNotification;
import com.velralio.pfu.mobile.device.PFUScannerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The library as an app uses it, with Robolectric as the Android host: finds the scanners, connects
 * the first one and disconnects it, printing what it hears. It is run by name (see README.md) against
 * the stand-in in stubs/, with the system properties pfu.search.address and pfu.search.port.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerExample {

	@Test
	public void run() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(PFUNotification.ACTION_PFU_LOG_OUTPUT);
		filter.addAction(PFUNotification.ACTION_PFU_LIST_OF_DEVICES_DID_CHANGE);
		filter.addAction(PFUNotification.ACTION_PFU_DEVICE_DID_CONNECT);
		filter.addAction(PFUNotification.ACTION_PFU_DEVICE_FAIL_TO_CONNECT);
		filter.addAction(PFUNotification.ACTION_PFU_DEVICE_DID_DISCONNECT);
		filter.addAction(PFUNotification.ACTION_PFU_CONNECTED_DEVICE_DID_CHANGE);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				String log = intent.getStringExtra(PFUNotification.EXTRA_DATA_PFU_LOG_OUTPUT);
				// Log broadcasts carry their text in an extra; the other broadcasts are printed by
				// their action.
				System.out.println(log != null ? "log: " + log : "broadcast: " + intent.getAction());
			}
		}, filter);

		PFUDeviceManager manager = PFUDeviceManager.getDeviceManagerWithType(PFUScannerManager.class, PFUDeviceManager.PFUSCANSNAP_ALL, context);
		// DEBUG lets the Found entry of each reply through as a log broadcast.
		manager.setLogLevel(PFUDeviceManager.LOG_LEVEL_DEBUG);
		manager.searchForDevices(PFUDeviceManager.PFUSCANSNAP_ALL);
		// Waits the full 3500 ms, longer than the 3000 ms reply window, so every reply is listed
		// before the list is read.
		runMainLooper(() -> false, 3500);
		for (PFUDevice scanner : manager.getDeviceList()) {
			System.out.printf("scanner: type 0x%04x, name %s, MAC %s, product ID %s%n", scanner.getDeviceType(),
					scanner.getDeviceName(), scanner.getMacAddress(), scanner.getProductID());
		}

		if (!manager.getDeviceList().isEmpty()) {
			PFUDevice scanner = manager.getDeviceList().get(0);
			scanner.connect();
			// Stops once the status leaves ATTEMPTING_CONNECTION; the 6000 ms limit is above the
			// 5000 ms connect timeout, so a failed attempt also ends within it.
			runMainLooper(() -> scanner.getConnectionStatus().getStatus() != PFUDeviceConnectStatus.DEVICE_STATUS_ATTEMPTING_CONNECTION, 6000);
			PFUDevice connected = manager.getConnectedDevice();
			System.out.printf("status 0x%x, connected device %s%n", scanner.getConnectionStatus().getStatus(),
					connected == null ? null : connected.getDeviceName());
			// disconnect finishes on this thread; the short wait only delivers its broadcasts.
			scanner.disconnect();
			runMainLooper(() -> false, 200);
			System.out.printf("status 0x%x%n", scanner.getConnectionStatus().getStatus());
		}
		manager.terminatePFUDeviceManager();
	}

	// Delivers the broadcasts on the main thread until done or the time is up
	private static void runMainLooper(BooleanSupplier done, long millis) throws InterruptedException {
		long endMillis = System.currentTimeMillis() + millis;
		// The do-while idles at least once, even when done is already true.
		do {
			Thread.sleep(50);
			// LocalBroadcastManager hands broadcasts to the main looper, which under Robolectric
			// this thread must idle, or no receiver runs.
			shadowOf(Looper.getMainLooper()).idle();
		} while (!done.getAsBoolean() && System.currentTimeMillis() < endMillis);
	}
}
