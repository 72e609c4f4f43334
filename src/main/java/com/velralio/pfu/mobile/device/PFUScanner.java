/*
 * Represents one scanner from a search reply and opens or closes a TCP connection to the address
 * that reply came from, at the port it named. connect() only checks and moves the status, then
 * openConnection() runs on its own thread and reports the outcome by broadcast through the
 * manager, while disconnect() does all its work on the calling thread. The status, m_socket and
 * the manager's m_connectedDevice change together under this object's lock. The status goes from
 * DISCONNECTED to ATTEMPTING_CONNECTION, then to CONNECTED or back to DISCONNECTED, and from
 * CONNECTED through DISCONNECTING back to DISCONNECTED.
 */
package com.velralio.pfu.mobile.device;

import android.content.Intent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * <p>
 * Class        : PFUScanner
 * </p>
 * <p>
 * Duty         : A networked scanner found by PFUScannerManager, reached over TCP at the
 *                address and port of its search reply
 * </p>
 */
public class PFUScanner extends PFUDevice {
	private static final String TAG = "PFUScanner";
	/**
	 * Upper bound for the TCP handshake in openConnection; an attempt that takes longer fails as a
	 * network error.
	 */
	private static final int CONNECT_TIMEOUT_MILLIS = 5000;

	private final PFUScannerManager m_manager;
	private final int m_deviceType;
	private final String m_deviceName;
	private final String m_macAddress;
	private final String m_productID;
	/**
	 * The sender address of the search reply datagram, not a field of the reply text.
	 */
	private final InetAddress m_address;
	private final int m_port;
	/**
	 * Set together with the CONNECTED status in openConnection and cleared again inside
	 * disconnect.
	 */
	private Socket m_socket = null;

	PFUScanner(PFUScannerManager manager, int deviceType, String deviceName, String macAddress, String productID, InetAddress address, int port) {
		m_manager = manager;
		m_deviceType = deviceType;
		m_deviceName = deviceName;
		m_macAddress = macAddress;
		m_productID = productID;
		m_address = address;
		m_port = port;
	}

	@Override
	public int getDeviceType() {
		return m_deviceType;
	}

	@Override
	public String getDeviceName() {
		return m_deviceName;
	}

	@Override
	public String getMacAddress() {
		return m_macAddress;
	}

	@Override
	public String getProductID() {
		return m_productID;
	}

	/**
	 * Starts connecting in the background. The result is sent as ACTION_PFU_DEVICE_DID_CONNECT or
	 * ACTION_PFU_DEVICE_FAIL_TO_CONNECT.
	 */
	@Override
	public synchronized PFUDeviceError connect() {
		if (m_connectionStatus != PFUDeviceConnectStatus.DEVICE_STATUS_DISCONNECTED) {
			PFULog.getInstance().addLog(TAG, "Cannot connect " + m_deviceName + " in status " + m_connectionStatus, PFULog.LOG_LEVEL_ERROR);
			return new PFUScannerError(PFUScannerError.PFUDEVICEERR_STATUSERR);
		}
		// Set before the thread starts, so a second call while the attempt runs gets STATUSERR
		// instead of opening a second socket.
		m_connectionStatus = PFUDeviceConnectStatus.DEVICE_STATUS_ATTEMPTING_CONNECTION;
		new Thread(this::openConnection).start();
		// NOERR only means that the attempt has started.
		return new PFUScannerError(PFUDeviceError.PFUDEVICEERR_NOERR);
	}

	private void openConnection() {
		Socket socket = new Socket();
		// Runs without holding the lock, so the wait of up to 5000 ms blocks no synchronized call
		// on this scanner.
		try {
			socket.connect(new InetSocketAddress(m_address, m_port), CONNECT_TIMEOUT_MILLIS);
		} catch (IOException e) {
			PFULog.getInstance().printExceptionLog(e, PFULog.LOG_LEVEL_ERROR);
			// The status goes back to DISCONNECTED before the broadcast, so a receiver may call
			// connect again at once.
			synchronized (this) {
				m_connectionStatus = PFUDeviceConnectStatus.DEVICE_STATUS_DISCONNECTED;
			}
			Intent intent = new Intent(PFUNotification.ACTION_PFU_DEVICE_FAIL_TO_CONNECT);
			intent.putExtra(PFUNotification.EXTRA_DATA_PFU_DEVICE_FAIL_TO_CONNECT, PFUScannerError.PFUDEVICEERR_NETWORKERR);
			m_manager.sendBroadcast(intent);
			return;
		}
		synchronized (this) {
			m_socket = socket;
			m_connectionStatus = PFUDeviceConnectStatus.DEVICE_STATUS_CONNECTED;
			m_manager.m_connectedDevice = this;
		}
		PFULog.getInstance().addLog(TAG, "Connected " + m_deviceName + " at " + m_address.getHostAddress() + ":" + m_port, PFULog.LOG_LEVEL_INFO);
		m_manager.sendBroadcast(new Intent(PFUNotification.ACTION_PFU_DEVICE_DID_CONNECT));
		m_manager.sendBroadcast(new Intent(PFUNotification.ACTION_PFU_CONNECTED_DEVICE_DID_CHANGE));
	}

	@Override
	public synchronized PFUDeviceError disconnect() {
		if (m_connectionStatus != PFUDeviceConnectStatus.DEVICE_STATUS_CONNECTED) {
			PFULog.getInstance().addLog(TAG, "Cannot disconnect " + m_deviceName + " in status " + m_connectionStatus, PFULog.LOG_LEVEL_ERROR);
			return new PFUScannerError(PFUScannerError.PFUDEVICEERR_STATUSERR);
		}
		m_connectionStatus = PFUDeviceConnectStatus.DEVICE_STATUS_DISCONNECTING;
		// A failed close is only logged; the state is reset anyway, so the scanner does not stay
		// in DISCONNECTING.
		try {
			m_socket.close();
		} catch (IOException e) {
			PFULog.getInstance().printExceptionLog(e, PFULog.LOG_LEVEL_ERROR);
		}
		m_socket = null;
		m_connectionStatus = PFUDeviceConnectStatus.DEVICE_STATUS_DISCONNECTED;
		// Another scanner may be the connected one, so only an entry pointing at this scanner is
		// cleared.
		if (m_manager.m_connectedDevice == this) {
			m_manager.m_connectedDevice = null;
		}
		PFULog.getInstance().addLog(TAG, "Disconnected " + m_deviceName, PFULog.LOG_LEVEL_INFO);
		m_manager.sendBroadcast(new Intent(PFUNotification.ACTION_PFU_DEVICE_DID_DISCONNECT));
		m_manager.sendBroadcast(new Intent(PFUNotification.ACTION_PFU_CONNECTED_DEVICE_DID_CHANGE));
		return new PFUScannerError(PFUDeviceError.PFUDEVICEERR_NOERR);
	}
}
