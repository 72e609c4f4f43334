/*
 * Error codes that the scanner manager and its scanners add to PFUDeviceError; each object carries
 * one code, read back with getErrorCode().
 */
package com.velralio.pfu.mobile.device;

/**
 * <p>
 * Class        : PFUScannerError
 * </p>
 * <p>
 * Duty         : Error returned by PFUScannerManager and PFUScanner
 * </p>
 */
public class PFUScannerError extends PFUDeviceError {
	/**
	 * @brief A parameter, such as an IP address, is missing or invalid.
	 */
	public static final int PFUDEVICEERR_PARAMERR = 0x0001;
	/**
	 * @brief A network socket could not be opened, used or connected.
	 */
	public static final int PFUDEVICEERR_NETWORKERR = 0x0002;
	/**
	 * @brief The device is not in the connection status that the operation needs.
	 */
	public static final int PFUDEVICEERR_STATUSERR = 0x0003;

	/**
	 * Package-private, so only this package creates these errors.
	 */
	PFUScannerError(int errorCode) {
		super(errorCode);
	}
}
