package com.velralio.pfu.mobile.device;

/**
 * <p>
 * Class        : PFUDeviceError
 * </p>
 * <p>
 * Duty         : This is the abstract class for error handling. 
 *                Error detail is implemented by different error child class.
 * </p>
 */
public abstract class PFUDeviceError {

	private int m_errorCode = PFUDEVICEERR_NOERR;
	/**
	 * @brief The operation ended normally. 
	 */
	public static final int PFUDEVICEERR_NOERR = 0;
	/**
	 * @brief The operation has ended with unknown error.
	 */
	public static final int PFUDEVICEERR_UNKNOWERR = 0xffff;/* Unknow error */

	/**
	 * The class is abstract and this constructor is package-private, so only subclasses in this
	 * package set the code. Any int is accepted, and only PFUDEVICEERR_NOERR (0) means success.
	 */
	PFUDeviceError(int ErrorCode) {
		m_errorCode = ErrorCode;
	}
	/**
     * <p>
     * Duty     : Return error code
     * </p>
     * <p>
     * Return   : Error code
     * </p>
     * @return Error code
     */
	public int getErrorCode() {
		return m_errorCode;
	}
}
