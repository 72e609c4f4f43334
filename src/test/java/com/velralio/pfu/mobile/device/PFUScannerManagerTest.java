/*
 * Tests each job of the manager and its scanners against a ScannerStandIn process on the loopback
 * address that answers as Scanner-A of type 0x0101 and Scanner-B of type 0x0102. setUp starts the
 * process, points the search at it and registers m_receiver for every action in ACTIONS. tearDown
 * terminates the manager, so each test gets a new shared one. The tests check their results by
 * counting broadcasts and log texts, and await pumps the main looper so that those broadcasts
 * arrive.
 */
package com.velralio.pfu.mobile.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs each job of the manager and the scanner against the stand-in in stubs/ on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PFUScannerManagerTest {
	private static final String[] ACTIONS = {PFUNotification.ACTION_PFU_LIST_OF_DEVICES_DID_CHANGE,
			PFUNotification.ACTION_PFU_CONNECTED_DEVICE_DID_CHANGE, PFUNotification.ACTION_PFU_DEVICE_DID_CONNECT,
			PFUNotification.ACTION_PFU_DEVICE_FAIL_TO_CONNECT, PFUNotification.ACTION_PFU_DEVICE_DID_DISCONNECT,
			PFUNotification.ACTION_PFU_LOG_OUTPUT};

	private final List<Intent> m_received = new CopyOnWriteArrayList<>();
	/**
	 * Output lines of ScannerStandIn after the first one, such as "Scanner-A connected", filled in
	 * by a reader thread.
	 */
	private final List<String> m_standInOutput = new CopyOnWriteArrayList<>();
	private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			m_received.add(intent);
		}
	};
	private Process m_standIn;
	private Context m_context;
	private PFUDeviceManager m_manager;

	@Before
	public void setUp() throws Exception {
		// Java runs the source file directly; the relative path needs the working directory of the
		// test run to contain stubs/.
		m_standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScannerStandIn.java", "0",
				"0x0101,Scanner-A,00:80:17:00:00:01,P101", "0x0102,Scanner-B,00:80:17:00:00:02,P102").redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(m_standIn.getInputStream()));
		// The first line ends with the port the process bound: "... on UDP port 50000" gives
		// "50000". readLine blocks until that line is printed, so no search starts before the port
		// is bound.
		String firstLine = output.readLine();
		System.setProperty("pfu.search.port", firstLine.substring(firstLine.lastIndexOf(' ') + 1));
		// Unicast to loopback, where the process listens, instead of the broadcast default.
		System.setProperty("pfu.search.address", "127.0.0.1");
		// Keeps reading the output so the process does not block on a full pipe, and records each
		// line.
		new Thread(() -> output.lines().forEach(m_standInOutput::add)).start();
		m_context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : ACTIONS) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(m_context).registerReceiver(m_receiver, filter);
		m_manager = PFUDeviceManager.getDeviceManagerWithType(PFUScannerManager.class, PFUDeviceManager.PFUSCANSNAP_ALL, m_context);
	}

	@After
	public void tearDown() throws Exception {
		// Terminating drops the shared manager, so the next setUp gets a fresh one with an empty
		// list.
		m_manager.terminatePFUDeviceManager();
		// ERROR is the level that logEntriesLessSevereThanTheLevelAreDropped expects to find at
		// its start.
		m_manager.setLogLevel(PFUDeviceManager.LOG_LEVEL_ERROR);
		LocalBroadcastManager.getInstance(m_context).unregisterReceiver(m_receiver);
		m_standIn.destroy();
		m_standIn.waitFor();
	}

	private void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds 50 ms apart, about five seconds; the looper is idled before each check
		// so that pending broadcasts are counted.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail(what);
	}

	private int count(String action) {
		return (int) m_received.stream().filter(intent -> action.equals(intent.getAction())).count();
	}

	private int countLogs(String text) {
		return (int) m_received.stream().filter(intent -> PFUNotification.ACTION_PFU_LOG_OUTPUT.equals(intent.getAction())
				&& intent.getStringExtra(PFUNotification.EXTRA_DATA_PFU_LOG_OUTPUT).contains(text)).count();
	}

	/**
	 * Scanner-A comes first because the process sends its reply first; the tests that use the
	 * result rely on that order.
	 */
	private PFUDevice searchBoth() throws InterruptedException {
		assertEquals(PFUDeviceError.PFUDEVICEERR_NOERR, m_manager.searchForDevices(PFUDeviceManager.PFUSCANSNAP_ALL).getErrorCode());
		await("two scanners found", () -> m_manager.getDeviceList().size() == 2);
		return m_manager.getDeviceList().get(0);
	}

	@Test
	public void getManagerReturnsSharedInstanceAndNullWithoutFactory() {
		PFUDeviceManager again = PFUDeviceManager.getDeviceManagerWithType(PFUScannerManager.class, 0x0101, m_context);
		assertSame(m_manager, again);
		// Asking again with another type reuses the instance but overwrites its device type.
		assertEquals(0x0101, again.m_nDeviceType);
		assertNull(PFUDeviceManager.getDeviceManagerWithType(PFUDeviceManager.class, 0x0101, m_context));
	}

	@Test
	public void searchListsEachScannerOnce() throws Exception {
		m_manager.setLogLevel(PFUDeviceManager.LOG_LEVEL_DEBUG);
		PFUDevice scanner = searchBoth();
		assertEquals(0x0101, scanner.getDeviceType());
		assertEquals("Scanner-A", scanner.getDeviceName());
		assertEquals("00:80:17:00:00:01", scanner.getMacAddress());
		assertEquals("P101", scanner.getProductID());
		await("list change sent for each", () -> count(PFUNotification.ACTION_PFU_LIST_OF_DEVICES_DID_CHANGE) == 2);
		assertEquals(1, countLogs("Search for devices"));

		// The second search sees the same two MAC addresses, so Found rises to 4 while the list
		// and its change broadcasts stay at 2.
		m_manager.searchForDevices(PFUDeviceManager.PFUSCANSNAP_ALL);
		await("replies to the second search", () -> countLogs("Found") == 4);
		assertEquals(2, m_manager.getDeviceList().size());
		assertEquals(2, count(PFUNotification.ACTION_PFU_LIST_OF_DEVICES_DID_CHANGE));
	}

	@Test
	public void searchKeepsOnlyTheSearchedType() throws Exception {
		m_manager.setLogLevel(PFUDeviceManager.LOG_LEVEL_DEBUG);
		m_manager.searchForDevices(0x0102);
		// Both replies are logged as Found because the logging comes before the type filter, but
		// only Scanner-B is kept.
		await("both replies", () -> countLogs("Found") == 2);
		assertEquals(1, m_manager.getDeviceList().size());
		assertEquals("Scanner-B", m_manager.getDeviceList().get(0).getDeviceName());
	}

	@Test
	public void findDeviceUnicastSearchesOneAddressAndRefusesAnEmptyOne() throws Exception {
		assertEquals(PFUScannerError.PFUDEVICEERR_PARAMERR, m_manager.findDeviceUnicast("").getErrorCode());
		assertEquals(PFUDeviceError.PFUDEVICEERR_NOERR, m_manager.findDeviceUnicast("127.0.0.1").getErrorCode());
		await("two scanners found", () -> m_manager.getDeviceList().size() == 2);
		// At the default ERROR level, only the refused call's entry is sent, not the INFO entries
		// of the search.
		assertEquals(1, countLogs("No IP address"));
	}

	@Test
	public void logEntriesLessSevereThanTheLevelAreDropped() throws Exception {
		assertEquals(PFUDeviceManager.LOG_LEVEL_ERROR, m_manager.getLogLevel());
		searchBoth();
		// Like the empty string, null is refused with an ERROR entry, the only entry at or above
		// the level in this test.
		m_manager.findDeviceUnicast(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count(PFUNotification.ACTION_PFU_LOG_OUTPUT));
		assertEquals(1, countLogs("No IP address"));
	}

	@Test
	public void terminateDisconnectsEmptiesAndDropsTheSharedInstance() throws Exception {
		PFUDevice scanner = searchBoth();
		scanner.connect();
		await("connected", () -> m_manager.getConnectedDevice() == scanner);
		// A new search is left running, so terminate has to end it as well as the connection.
		m_manager.searchForDevices(PFUDeviceManager.PFUSCANSNAP_ALL);
		assertEquals(PFUDeviceError.PFUDEVICEERR_NOERR, m_manager.terminatePFUDeviceManager().getErrorCode());
		// terminate calls disconnect on this thread, so the status is final without waiting.
		assertEquals(PFUDeviceConnectStatus.DEVICE_STATUS_DISCONNECTED, scanner.getConnectionStatus().getStatus());
		assertNull(m_manager.getConnectedDevice());
		// Gives late replies to the ended search time to arrive; addScanner drops them, so the
		// list stays empty.
		Thread.sleep(300);
		assertEquals(0, m_manager.getDeviceList().size());
		PFUDeviceManager old = m_manager;
		m_manager = PFUDeviceManager.getDeviceManagerWithType(PFUScannerManager.class, PFUDeviceManager.PFUSCANSNAP_ALL, m_context);
		assertNotSame(old, m_manager);
	}

	@Test
	public void connectAndDisconnect() throws Exception {
		// INFO lets the "Connected Scanner-A" entry through.
		m_manager.setLogLevel(PFUDeviceManager.LOG_LEVEL_INFO);
		PFUDevice scanner = searchBoth();
		assertEquals(PFUDeviceError.PFUDEVICEERR_NOERR, scanner.connect().getErrorCode());
		// The first call already moved the status to ATTEMPTING_CONNECTION, so the second is
		// refused at once.
		assertEquals(PFUScannerError.PFUDEVICEERR_STATUSERR, scanner.connect().getErrorCode());
		await("connect sent", () -> count(PFUNotification.ACTION_PFU_DEVICE_DID_CONNECT) == 1);
		assertEquals(PFUDeviceConnectStatus.DEVICE_STATUS_CONNECTED, scanner.getConnectionStatus().getStatus());
		assertSame(scanner, m_manager.getConnectedDevice());
		assertEquals(1, count(PFUNotification.ACTION_PFU_CONNECTED_DEVICE_DID_CHANGE));
		assertEquals(1, countLogs("Connected Scanner-A"));
		// ScannerStandIn prints this after accepting the TCP connection, and "closed" once its
		// read sees the stream end.
		await("stand-in accepted", () -> m_standInOutput.contains("Scanner-A connected"));

		assertEquals(PFUDeviceError.PFUDEVICEERR_NOERR, scanner.disconnect().getErrorCode());
		assertEquals(PFUDeviceConnectStatus.DEVICE_STATUS_DISCONNECTED, scanner.getConnectionStatus().getStatus());
		assertNull(m_manager.getConnectedDevice());
		await("disconnect sent", () -> count(PFUNotification.ACTION_PFU_DEVICE_DID_DISCONNECT) == 1);
		assertEquals(2, count(PFUNotification.ACTION_PFU_CONNECTED_DEVICE_DID_CHANGE));
		await("stand-in saw the close", () -> m_standInOutput.contains("Scanner-A closed"));
		assertEquals(PFUScannerError.PFUDEVICEERR_STATUSERR, scanner.disconnect().getErrorCode());
	}

	@Test
	public void failedConnectReportsItsCode() throws Exception {
		PFUDevice scanner = searchBoth();
		// With the process gone, the TCP connect to the port from the reply fails, and
		// openConnection reports that by broadcast.
		m_standIn.destroy();
		m_standIn.waitFor();
		assertEquals(PFUDeviceError.PFUDEVICEERR_NOERR, scanner.connect().getErrorCode());
		await("failure sent", () -> count(PFUNotification.ACTION_PFU_DEVICE_FAIL_TO_CONNECT) == 1);
		Intent failure = m_received.stream().filter(intent -> PFUNotification.ACTION_PFU_DEVICE_FAIL_TO_CONNECT.equals(intent.getAction())).findFirst().get();
		assertEquals(PFUScannerError.PFUDEVICEERR_NETWORKERR, failure.getIntExtra(PFUNotification.EXTRA_DATA_PFU_DEVICE_FAIL_TO_CONNECT, 0));
		assertEquals(PFUDeviceConnectStatus.DEVICE_STATUS_DISCONNECTED, scanner.getConnectionStatus().getStatus());
		assertNull(m_manager.getConnectedDevice());
		// The exception log entry is expected to contain this text exactly once.
		assertEquals(1, countLogs("Throw an Exception"));
	}
}
