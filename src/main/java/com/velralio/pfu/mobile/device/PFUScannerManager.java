/*
 * Finds scanners by sending one UDP request and collecting the replies for a fixed time, and hands
 * out one shared manager. searchForDevices and findDeviceUnicast both go through search(), which
 * ends any earlier search, sends the request and leaves readReplies on a background thread. Each
 * reply goes to addScanner, which builds a PFUScanner and lists it unless it is filtered out.
 * m_searchSocket marks the current search, so replies read for an ended search are dropped.
 * Scanners call back into sendBroadcast and m_connectedDevice.
 */
package com.velralio.pfu.mobile.device;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>
 * Class        : PFUScannerManager
 * </p>
 * <p>
 * Duty         : Searches for networked scanners over UDP and keeps the list of those found.
 *                A search request goes to the address and port of the system properties
 *                pfu.search.address and pfu.search.port; each scanner replies with one datagram
 *                of the lines type, name, MAC address, product ID and TCP port.
 * </p>
 */
public class PFUScannerManager extends PFUDeviceManager {
	private static final String TAG = "PFUScannerManager";
	private static final String SEARCH_REQUEST = "PFU_SEARCH";
	private static final int DEFAULT_SEARCH_PORT = 53220;
	private static final int SEARCH_MILLIS = 3000;

	private static PFUScannerManager m_sharedManager = null;
	/**
	 * Copy-on-write, so callers of getDeviceList can iterate while addScanner adds entries from
	 * the reply thread.
	 */
	private final List<PFUDevice> m_deviceList = new CopyOnWriteArrayList<>();
	private Context m_appContext = null;
	/**
	 * Null when no search runs; addScanner compares it by identity.
	 */
	private DatagramSocket m_searchSocket = null;

	PFUScannerManager() {
	}

	/**
	 * <p>
	 * Duty     : Get the shared manager, made on first use; called by getDeviceManagerWithType
	 * </p>
	 * @param deviceType device type
	 * @param appContext application context
	 * @return Shared PFUScannerManager
	 */
	public static synchronized PFUDeviceManager getDeviceManager(int deviceType, Context appContext) {
		if (m_sharedManager == null) {
			m_sharedManager = new PFUScannerManager();
		}
		// Each call overwrites the device type and context of the existing manager, so the values
		// of the latest caller win.
		m_sharedManager.m_nDeviceType = deviceType;
		m_sharedManager.setAppContext(appContext);
		return m_sharedManager;
	}

	@Override
	void setAppContext(Context appContext) {
		m_appContext = appContext;
		PFULog.setContext(appContext);
	}

	@Override
	public PFUDeviceError searchForDevices(int searchType) {
		// Without the property, the request goes to the broadcast address, which is why search
		// enables broadcast on its socket.
		String strAddress = System.getProperty("pfu.search.address", "255.255.255.255");
		PFULog.getInstance().addLog(TAG, "Search for devices of type " + searchType + " at " + strAddress, PFULog.LOG_LEVEL_INFO);
		return search(strAddress, searchType);
	}

	@Override
	public PFUDeviceError findDeviceUnicast(String strIPAddr) {
		if (strIPAddr == null || strIPAddr.isEmpty()) {
			PFULog.getInstance().addLog(TAG, "No IP address to search at", PFULog.LOG_LEVEL_ERROR);
			return new PFUScannerError(PFUScannerError.PFUDEVICEERR_PARAMERR);
		}
		PFULog.getInstance().addLog(TAG, "Search for devices at " + strIPAddr, PFULog.LOG_LEVEL_INFO);
		return search(strIPAddr, PFUDeviceManager.PFUSCANSNAP_ALL);
	}

	// Sends the search request and reads the replies on a background thread, ending any earlier search
	private synchronized PFUDeviceError search(String strAddress, int searchType) {
		InetAddress address;
		try {
			// Resolved before stopSearch, so a bad address returns PARAMERR and leaves a search
			// that is running alone.
			address = InetAddress.getByName(strAddress);
		} catch (IOException e) {
			PFULog.getInstance().printExceptionLog(e, PFULog.LOG_LEVEL_ERROR);
			return new PFUScannerError(PFUScannerError.PFUDEVICEERR_PARAMERR);
		}
		// Closing the earlier socket ends its reader thread, and because m_searchSocket changes,
		// any reply that thread still holds is dropped.
		stopSearch();
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			byte[] request = SEARCH_REQUEST.getBytes(StandardCharsets.UTF_8);
			// Integer.getInteger falls back to the default port when the property is unset or not
			// a number; the replies come back to the free local port this socket was bound to.
			socket.send(new DatagramPacket(request, request.length, address, Integer.getInteger("pfu.search.port", DEFAULT_SEARCH_PORT)));
		} catch (IOException e) {
			PFULog.getInstance().printExceptionLog(e, PFULog.LOG_LEVEL_ERROR);
			if (socket != null) {
				socket.close();
			}
			return new PFUScannerError(PFUScannerError.PFUDEVICEERR_NETWORKERR);
		}
		m_searchSocket = socket;
		final DatagramSocket searchSocket = socket;
		new Thread(() -> readReplies(searchSocket, searchType)).start();
		return new PFUScannerError(PFUDeviceError.PFUDEVICEERR_NOERR);
	}

	private void readReplies(DatagramSocket socket, int searchType) {
		byte[] buffer = new byte[1024];
		long endMillis = System.currentTimeMillis() + SEARCH_MILLIS;
		try {
			// leftMillis is above zero inside the loop, which matters because a timeout of 0 would
			// make receive wait without end; for example, 1200 ms after the start, receive waits
			// at most 1800 ms.
			for (long leftMillis; (leftMillis = endMillis - System.currentTimeMillis()) > 0; ) {
				socket.setSoTimeout((int) leftMillis);
				// The buffer is reused; getLength tells how much of it this reply filled, and a
				// longer datagram is cut off at 1024 bytes.
				DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
				socket.receive(reply);
				addScanner(socket, reply, searchType);
			}
		} catch (SocketTimeoutException e) {
			// The search time is over
		} catch (IOException e) {
			// A closed socket means the search was stopped
			if (!socket.isClosed()) {
				PFULog.getInstance().printExceptionLog(e, PFULog.LOG_LEVEL_ERROR);
			}
		} finally {
			socket.close();
		}
	}

	// Adds the scanner of one reply unless its MAC address is listed already or its type is not searched for
	private synchronized void addScanner(DatagramSocket socket, DatagramPacket reply, int searchType) {
		// Replies read for a search that stopSearch ended or that a newer search replaced are
		// ignored, so nothing is added after terminate empties the list.
		if (socket != m_searchSocket) {
			return;
		}
		PFUScanner scanner;
		try {
			// The lines "0x0101", "Scanner-A", a MAC address, "P101" and "40123" give type 257
			// (Integer.decode reads the 0x prefix) and port 40123; fewer than five lines or a bad
			// number throws, and the reply is only logged.
			String[] fields = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).split("\n");
			scanner = new PFUScanner(this, Integer.decode(fields[0]), fields[1], fields[2], fields[3], reply.getAddress(), Integer.parseInt(fields[4]));
		} catch (RuntimeException e) {
			PFULog.getInstance().printExceptionLog(e, PFULog.LOG_LEVEL_ERROR);
			return;
		}
		// This is logged before the type filter, so every well-formed reply shows up as Found.
		PFULog.getInstance().addLog(TAG, "Found " + scanner.getDeviceName() + " " + scanner.getMacAddress() + " at " + reply.getAddress().getHostAddress(), PFULog.LOG_LEVEL_DEBUG);
		if (searchType != PFUDeviceManager.PFUSCANSNAP_ALL && searchType != scanner.getDeviceType()) {
			return;
		}
		// Matching on the MAC address keeps the object that is already listed, with its connection
		// state, when a later search sees the same scanner.
		for (PFUDevice device : m_deviceList) {
			if (device.getMacAddress().equals(scanner.getMacAddress())) {
				return;
			}
		}
		m_deviceList.add(scanner);
		sendBroadcast(new Intent(PFUNotification.ACTION_PFU_LIST_OF_DEVICES_DID_CHANGE));
	}

	private synchronized void stopSearch() {
		if (m_searchSocket != null) {
			m_searchSocket.close();
			m_searchSocket = null;
		}
	}

	void sendBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(m_appContext).sendBroadcast(intent);
	}

	@Override
	public List<PFUDevice> getDeviceList() {
		return m_deviceList;
	}

	@Override
	public PFUDeviceError terminatePFUDeviceManager() {
		if (m_connectedDevice != null) {
			m_connectedDevice.disconnect();
		}
		stopSearch();
		m_deviceList.clear();
		synchronized (PFUScannerManager.class) {
			if (m_sharedManager == this) {
				m_sharedManager = null;
			}
		}
		return new PFUScannerError(PFUDeviceError.PFUDEVICEERR_NOERR);
	}
}
