package com.velralio.pfu.mobile.device;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;

/**
 * <p>
 * Class        : Abstracts the search for PFU devices and the communication with them
 *                through a fixed interface.
 * </p>
 */
public abstract class PFUDeviceManager {
	
	public static final int PFUDEVICETYPE_UNKNOW = 0x0000;
	/**
	 * Both this and PFUDEVICETYPE_UNKNOW equal 0x0000, so the two cannot be told apart by value.
	 */
	public static final int PFUSCANSNAP_ALL = 0x0000;
	
	PFUDevice m_connectedDevice = null;
	int m_nDeviceType = PFUDeviceManager.PFUDEVICETYPE_UNKNOW;

	/**
	 * These mirror the levels of the package-private PFULog, so applications can pass them to
	 * setLogLevel.
	 */
	public static final int LOG_LEVEL_NOLOG = PFULog.LOG_LEVEL_NOLOG;
	public static final int LOG_LEVEL_ERROR = PFULog.LOG_LEVEL_ERROR;
	public static final int LOG_LEVEL_INFO = PFULog.LOG_LEVEL_INFO;
	public static final int LOG_LEVEL_DEBUG = PFULog.LOG_LEVEL_DEBUG;

	/**
	 * <p>
	 * Duty     : To get PFUDeviceManager ,other application must instantiate PFUDeviceManager
	 * </p>
     * <p>
     * Return   : Created PFUDeviceManager instance object or null
     * </p>
     * @param mgrClass class whose static getDeviceManager(int, Context) is called
     * @param deviceType device type
     * @param appContext application context
     * @return PFUDeviceManager instance object
     */
    static public PFUDeviceManager getDeviceManagerWithType(Class<? extends PFUDeviceManager> mgrClass, int deviceType, Context appContext) {
    	PFUDeviceManager sharedDeviceManager = null;
		try {
			// The class must declare a public static getDeviceManager(int, Context). invoke is
			// called with a null receiver, so an instance method throws NullPointerException here.
			Method getManagerMethod = mgrClass.getMethod("getDeviceManager", new Class[]{int.class, Context.class});
			sharedDeviceManager = (PFUDeviceManager) getManagerMethod.invoke(null, deviceType, appContext);
		} catch (Exception e) {
			// A missing method, an exception thrown inside it, or a return value that is not a
			// PFUDeviceManager all end here. The error is only printed to standard error, so
			// callers must check for null.
			System.err.println(e);
		}
		
    	return sharedDeviceManager;
    }
   
    /**
     * <p>
     * Duty     : Start to search the PFU device
     * </p>
     * <p>
     * Return   : 0 or PFUDEVICEERR_NOERR = success
     *            Non-zero or Non- PFUDEVICEERR_NOERR = failed, detail please refer to PFUDeviceError
     * </p>
     * @param searchType detect type
     * @return PFUDeviceError
     */
	public abstract PFUDeviceError searchForDevices(int searchType);


    /**
     * <p>
     * Duty     : Search the PFU Device at the given ip address
     * </p>
     * @return Return PFUDeviceError#PFUDEVICEERR_NOERR if there is no issue 
     */
	public abstract PFUDeviceError findDeviceUnicast(String strIPAddr);
	
    /**
     * <p>
     * Duty     : To get the all PFU devices
     * </p>
     * <p>
     * Return   : Return the device list
     * </p>
     * @return PFUDevice list
     */
	public abstract List<PFUDevice> getDeviceList();

    /**
     * <p>
     * Duty     : To get current PFUDevice instance, if it  does not connect to any device,
     *          the return value is null.
     * </p>
     * <p>
     * Return   : Connected/Set device
     * </p>
     * @return m_connectedDevice
     * @see #m_connectedDevice
     */
	public PFUDevice getConnectedDevice() {
		// This is null until a device has been connected or set.
		return m_connectedDevice;
	}

	/**
	 * A package-private abstract method cannot be implemented outside this package, so every
	 * concrete manager must live here.
	 */
	abstract void setAppContext(Context appContext);
    /**
     * <p>
     * Duty     : To get PFU log information level. 
     * </p>
     * @return LOG_LEVEL_
     */
	public int getLogLevel() {
		// The level is held by the single shared PFULog, so it is the same for every manager.
		return PFULog.getInstance().getLogLevel();
	}

	/**
	 * <p>
	 * Duty     : To set PFU log information level. Values outside LOG_LEVEL_NOLOG..LOG_LEVEL_DEBUG are ignored.
	 * </p>
	 * @param level
	 * <br>LOG_LEVEL_NOLOG: No Log information will be outputted
	 * <br>LOG_LEVEL_ERROR: level - 1 (Default Log level)
	 * <br>LOG_LEVEL_INFO: level - 2
	 * <br>LOG_LEVEL_DEBUG: level - 3
	 */
	public void setLogLevel(int level) {
		// Out-of-range values are dropped by PFULog, which keeps the previous level.
		PFULog.getInstance().setLogLevel(level);
	}
	
    /**
     * <p> 
     * Duty     : Terminates PFUDeviceManager and releases all allocated resources.
     * </p>
     * <p>
     * Return   : 0 or PFUDEVICEERR_NOERR = success
     *            Non-zero or Non- PFUDEVICEERR_NOERR = failed, detail please refer to PFUDeviceError
     * </p>
     * @return PFUDeviceError
     * @see    PFUDeviceError
     */
	public abstract PFUDeviceError terminatePFUDeviceManager();
	
}
