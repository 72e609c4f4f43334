package com.velralio.pfu.mobile.device;

/**
 * @brief Abstract class for all PFU device classes
 * 
 */
public abstract class PFUDevice {
	
	/**
	 * Holds one of the PFUDeviceConnectStatus codes. It is package-private, so only code in this
	 * package can change it.
	 */
	int m_connectionStatus = PFUDeviceConnectStatus.DEVICE_STATUS_DISCONNECTED;
	
	/**
	 * Package-private constructor, so only classes in this package can extend PFUDevice. Every
	 * device starts out disconnected.
	 */
	PFUDevice() {
		m_connectionStatus = PFUDeviceConnectStatus.DEVICE_STATUS_DISCONNECTED;
	}

	/**
	 * <p>
	 * Duty     : Get current device type
	 * </p>
	 * @return Device type
	 */
	public abstract int getDeviceType();
	/**
	 * <p>
	 * Duty     : Get current device name
	 * </p>
	 * @return Device name
	 */
	public abstract String getDeviceName();
	/**
	 * <p>
	 * Duty     : Get MAC address
	 * </p>
	 * @return MAC address
	 */
	public abstract String getMacAddress();
	/**
	 * <p>
	 * Duty     : Return current device connection status
	 * </p>
	 * @return Current device connection status
	 * @see PFUDeviceConnectStatus#DEVICE_STATUS_DISCONNECTED
	 * @see PFUDeviceConnectStatus#DEVICE_STATUS_CONNECTED
	 */
	public PFUDeviceConnectStatus getConnectionStatus() {
		// Each call returns a new snapshot. A status object already handed out does not follow
		// later changes to m_connectionStatus.
		return new PFUDeviceConnectStatus(m_connectionStatus);
	}
	/**
	 * <p>
	 * Duty     : Return current device Product ID code
	 * </p>
	 * @return Current device Product ID code
	 */
	public abstract String getProductID();
	/**
	 * <p>
	 * Duty     : Connect current device
	 * </p>
	 * <p>
	 * Return   : 0 or PFUDEVICEERR_NOERR = success
	 *            Non-zero or Non- PFUDEVICEERR_NOERR = failed, detail please refer to PFUDeviceError
	 * </p>
	 * @return PFUDeviceError
	 * @see  PFUDeviceError
	 */
	public abstract PFUDeviceError connect();
	/**
	 * <p>
	 * Duty     : Disconnect current connected device
	 * </p>
	 * <p>
	 * Return   : 0 or PFUDEVICEERR_NOERR = success
	 *            Non-zero or Non- PFUDEVICEERR_NOERR = failed, detail please refer to PFUDeviceError
	 * </p>
	 * @return PFUDeviceError
	 * @see  PFUDeviceError
	 */
	public abstract PFUDeviceError disconnect();
}
