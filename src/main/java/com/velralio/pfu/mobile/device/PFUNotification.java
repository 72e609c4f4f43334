package com.velralio.pfu.mobile.device;

/**
 * Action names and extra keys for the broadcasts of this package. Receivers must match these
 * strings exactly.
 */
public interface PFUNotification {
	/**
	* @brief Notification broadcast message representing that the list of devices was changed.
	*/
	public static final String ACTION_PFU_LIST_OF_DEVICES_DID_CHANGE = "com.velralio.pfu.mobile.device.notify.PfuListOfDeviceDidChange.msg";
	
	/**
	* @brief Notification broadcast message representing that the connected device was changed.
	*/
	public static final String ACTION_PFU_CONNECTED_DEVICE_DID_CHANGE = "com.velralio.pfu.mobile.device.notify.PfuConnectedDeviceDidChange.msg";

	/**
	* @brief Notification broadcast message representing that PFU Device has connected
	*/
	public static final String ACTION_PFU_DEVICE_DID_CONNECT = "com.velralio.pfu.mobile.device.notify.PfuDeviceDidConnect.msg";

	/**
	* @brief Notification broadcast message representing that PFU Device attempted to get connected to and failed the connection.
	*/
	public static final String ACTION_PFU_DEVICE_FAIL_TO_CONNECT = "com.velralio.pfu.mobile.device.notify.PfuDeviceFailToConnect.msg";
	/**
	 * Extra key sent along with ACTION_PFU_DEVICE_FAIL_TO_CONNECT.
	 */
	public static final String EXTRA_DATA_PFU_DEVICE_FAIL_TO_CONNECT = "com.velralio.pfu.mobile.device.notify.PfuDeviceFailToConnect.data";

	/**
	* @brief Notification broadcast message representing that PFU Device has been disconnected
	*/
	public static final String ACTION_PFU_DEVICE_DID_DISCONNECT = "com.velralio.pfu.mobile.device.notify.PfuDeviceDidDisconnect.msg";

	/**
	* @brief Notification broadcast message carrying a log entry
	*/
	public static final String ACTION_PFU_LOG_OUTPUT = "com.velralio.pfu.mobile.device.notify.PfuLogOutput.msg";
	/**
	 * Key of the String extra holding the formatted log text. PFULog sends it through
	 * LocalBroadcastManager, so receivers must register there rather than with
	 * Context.registerReceiver.
	 */
	public static final String EXTRA_DATA_PFU_LOG_OUTPUT = "com.velralio.pfu.mobile.device.notify.PfuLogOutput.data";
}
