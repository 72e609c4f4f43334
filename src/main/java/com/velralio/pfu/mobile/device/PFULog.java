/*
 * Holds one process-wide log level and turns log requests at or below that level into local
 * broadcasts with action ACTION_PFU_LOG_OUTPUT, carrying the formatted text in
 * EXTRA_DATA_PFU_LOG_OUTPUT. getInstance creates the shared instance on first use. setContext
 * stores the Context that every broadcast is sent through, so it needs to be set before addLog or
 * printExceptionLog sends anything. addLog stamps each entry with the time and calling location,
 * while printExceptionLog sends an exception's message and stack trace.
 */
package com.velralio.pfu.mobile.device;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;

class PFULog {
	
	public static final int LOG_LEVEL_NOLOG = 0;
	public static final int LOG_LEVEL_ERROR = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_DEBUG = 3;
	
	private static PFULog m_mylog = null;
	/**
	 * Defaults to ERROR, so only level-1 messages pass until setLogLevel changes it.
	 */
	private int m_logLevel = LOG_LEVEL_ERROR;
	private static Context m_appContext = null;

	public static PFULog getInstance() {
		if (m_mylog == null) {
			m_mylog = new PFULog();
			return m_mylog;
		}
		return m_mylog;
	}

	public static void setContext(Context con){
		m_appContext = con;
	}

	public void setLogLevel(int level) {
		// Out-of-range values such as -1 or 4 leave the current level unchanged.
		if ((level < PFULog.LOG_LEVEL_NOLOG) || (level > PFULog.LOG_LEVEL_DEBUG)) {
			return;
		}
		m_logLevel = level;
	}
	
	public int getLogLevel() {
		return m_logLevel;
	}

    /** 
     * <p> 
     * Duty     : Add log information
     * </p> 
     * @param tag Log tag
     * @param log Log information
     * @param logLevel Log message level
     *                 <ul>
     *                 <li>LOG_LEVEL_ERROR</li>
     *                 <li>LOG_LEVEL_INFO</li>
     *                 <li>LOG_LEVEL_DEBUG</li>
     *                 </ul>
     */
	public void addLog(String tag, String log, int logLevel) {
		// A message passes when its level is at most the current level: with INFO (2), ERROR (1)
		// and INFO messages are sent and DEBUG (3) is dropped; with NOLOG (0), every message of
		// level 1 or more is dropped.
		if(logLevel > m_logLevel)
			return;
		broadcastLog(tag,log);
	}
	
    /** 
     * <p> 
     * Duty     : Add log information for catch Exception e, then we print the detail information of Exception e.
     * </p> 
     * @param logLevel Log message level
     *                 <ul>
     *                 <li>LOG_LEVEL_ERROR</li>
     *                 <li>LOG_LEVEL_INFO</li>
     *                 <li>LOG_LEVEL_DEBUG</li>
     *                 </ul>
     */
	public void printExceptionLog(Throwable e, int logLevel) {
		if(logLevel > m_logLevel)
			return;
		if (e==null){
		    return;
		}
        String tempLog = null;
        if (e.getMessage()!=null){
            tempLog = "Throw an Exception : Message " + e.getMessage();
        } else {
            tempLog = "Throw an Exception : ";
        }

        // Each frame is appended on its own line, prefixed with "at ", after the message header.
        StackTraceElement[] trace = e.getStackTrace();
        for (int i=0; i<trace.length; i++){
            tempLog += "\nat "+trace[i].toString();
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(m_appContext);
        Intent intent = new Intent(PFUNotification.ACTION_PFU_LOG_OUTPUT);
        intent.putExtra(PFUNotification.EXTRA_DATA_PFU_LOG_OUTPUT, tempLog);
        localBroadcastManager.sendBroadcast(intent);

	}
	
	// Formats the entry with the calling SDK class, method and line, and broadcasts it
	private void broadcastLog(String tag, String log) {
        String tempLog = null;
        String time = null;
		Date currentTime = new Date();

        try {
        	// If formatting throws, time stays null and the entry shows "null" in its place.
        	SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS");  
        	time = formatter.format(currentTime);
        } catch (Throwable e) {
        }

		String methodName = "";
		String className = "";
		int lineNum = -1;

        // The first frame whose class name contains the package name but not PFULog is taken as
        // the caller; if none matches, the entry shows an empty class and method and line -1.
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
    	for (int i=0; i<stacks.length; i++){
        	if (stacks[i].getClassName().contains("com.velralio.pfu.mobile.device") &&
        			!stacks[i].getClassName().contains("PFULog")){
        		
        		lineNum = stacks[i].getLineNumber();
        		methodName = stacks[i].getMethodName();
        		className = stacks[i].getClassName();
        		break;
        	}
    	}

		// A null or empty tag is left out, giving for example "at Cls.method (time msg)(Line:42)".
		if (tag == null || "".equals(tag)) {
            tempLog = "at "+className + "." +methodName+ " " + "("+time+ " " +log + ")" + "(Line:" + lineNum + ")";
        } else {
            tempLog = "at "+className + "." +methodName+ " " + "("+time+ " "+tag+ " "+log + ")" + "(Line:" + lineNum + ")";
        }
        
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(m_appContext);
        Intent intent = new Intent(PFUNotification.ACTION_PFU_LOG_OUTPUT);
        intent.putExtra(PFUNotification.EXTRA_DATA_PFU_LOG_OUTPUT, tempLog);
        localBroadcastManager.sendBroadcast(intent);
        
	}
}
