package com.velralio.pfu.mobile.device;

import java.io.Serializable;

/**
 * <p>
 * Class        : PFUDeviceConnectStatus
 * </p>
 * <p>
 * Duty         : Indicate whether the device is in a connection status
 * 				  status code statement
 * </p>
 */
public class PFUDeviceConnectStatus implements Serializable {
	private static final long serialVersionUID = 8348532494960332271L;
	/**
	 * This initial value is always overwritten, because the constructor below is the only way to
	 * create an instance.
	 */
	private int m_statusCode = PFUDeviceConnectStatus.DEVICE_STATUS_DISCONNECTED;
	/**
	* @brief Disconnected
	*/
	public static final int DEVICE_STATUS_DISCONNECTED = 0x1001;
	/**
	* @brief Disconnecting
	*/
	public static final int DEVICE_STATUS_DISCONNECTING = 0x1002;
	/**
	* @brief Connected
	*/
	public static final int DEVICE_STATUS_CONNECTED = 0x1003;
	/**
	* @brief Attempting to connect
	*/
	public static final int DEVICE_STATUS_ATTEMPTING_CONNECTION = 0x1004;
	
	/**
	 * Callers outside the package can only receive instances. The code is stored as given and is
	 * not checked against the constants above.
	 */
	PFUDeviceConnectStatus(int status) {
		m_statusCode = status;
	}
	/**
     * <p>
     * Duty     : Return device connection status code
     * </p>
     * <p>
     * Return   : Device connection status code
     * </p>
     * @return Connection status code
     */
	public int getStatus() {
		return m_statusCode;
	}
}
