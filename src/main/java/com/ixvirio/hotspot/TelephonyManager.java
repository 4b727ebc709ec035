/*
 * Wraps the platform telephony service through reflection so the app can ask for the line number,
 * device id, operator names, SIM state, roaming state, phone type and SIM operator code without
 * binding to them at compile time. The constructor resolves the class and the "phone" system
 * service once; every getter then looks up its method by name on each call, invokes it on the
 * stored service object, and swallows failures by returning null or false. Most getters log their
 * result through Hotspot.hotspotLog. getLine1Number falls back to getDeviceId, so one call may log
 * twice.
 */
package com.ixvirio.hotspot;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** 
 * This class is used to perform reflection on the Android android.telephony.TelephonyManager
 * class.
 */
public class TelephonyManager {

    /**
     * Log tag passed to every Hotspot.hotspotLog call in this class.
     */
    private final static String TAG = "com.ixvirio.hotspot.TelephonyManager"; //$NON-NLS-1$

	/**
     * The Class that allows us to perform reflection on TelephonyManager class.
     */
    private Class<?> mClass = null;
    
    /** The system TelephonyManager object */
    private Object mTelephonyManager = null;

    /**
     * Only ClassNotFoundException escapes; any other failure from getSystemService is dropped,
     * leaving mTelephonyManager null so every getter returns its default (null or false) without
     * touching mClass.
     */
    public TelephonyManager(Context context) throws ClassNotFoundException {
        try {
            mClass = Class.forName("android.telephony.TelephonyManager"); //$NON-NLS-1$
            mTelephonyManager = context.getSystemService("phone");     //$NON-NLS-1$
        } catch(ClassNotFoundException e) {
            throw e;
        } catch(Exception e) {}
    }  

    /**
     * Returns the line number, or if that is null or empty, the device id prefixed with "I"
     * (device id "12345" gives "I12345"). If the device id is also null it returns null. If it is
     * empty it returns that empty string unprefixed. An exception leaves whatever was assigned
     * before it.
     */
    public String getLine1Number() {
    	String result = null;
        if (mTelephonyManager != null) {
            try {
                Method getLine1Number = mClass.getMethod("getLine1Number");    //$NON-NLS-1$
                result = (String) getLine1Number.invoke(mTelephonyManager);
                
                //if the result is empty, use IMEI
                if(result == null || result.length() == 0){
                	// This nested call logs the raw device id on its own before the prefixed value
                	// is logged below.
                	result = getDeviceId();
                	if(result != null && result.length() > 0){
                		//prepend I to indicate that it comes from IMEI
                		result = "I" + result; //$NON-NLS-1$
                	}
                }
            } catch(Exception e) { 
            } 
        }
        Hotspot.hotspotLog(TAG, "line 1 number = "+result); //$NON-NLS-1$
        return result;
    }

    /**
     * Returns the raw value of getDeviceId, or null if the service is missing or the reflective
     * call fails.
     */
    public String getDeviceId() {
    	String result = null;
        if (mTelephonyManager != null) {
            try {
                Method getDeviceId = mClass.getMethod("getDeviceId");    //$NON-NLS-1$
                result = (String) getDeviceId.invoke(mTelephonyManager);
            } catch(Exception e) { 
            } 
        }
        Hotspot.hotspotLog(TAG, "device id = "+result); //$NON-NLS-1$
        return result;
    }
    
    /**
     * Builds "simName/networkName [simOperator/networkOperator]", for example "A/B [1/2]". A null
     * part becomes the text "null" through string concatenation. If a later lookup throws, the
     * partly built string is returned, such as "A/B" when getSimOperator fails.
     */
    public String getNetworkOperatorName() {
    	String result = null;
        if (mTelephonyManager != null) {
            try {
                Method getSimOperatorName = mClass.getMethod("getSimOperatorName");    //$NON-NLS-1$
                result = (String) getSimOperatorName.invoke(mTelephonyManager);
                Method getNetworkOperatorName = mClass.getMethod("getNetworkOperatorName");    //$NON-NLS-1$
                result += ("/" + getNetworkOperatorName.invoke(mTelephonyManager)); //$NON-NLS-1$
                Method getSimOperator = mClass.getMethod("getSimOperator");    //$NON-NLS-1$
                result += (" [" + getSimOperator.invoke(mTelephonyManager)); //$NON-NLS-1$
                Method getNetworkOperator = mClass.getMethod("getNetworkOperator");    //$NON-NLS-1$
                result += ("/" + getNetworkOperator.invoke(mTelephonyManager)); //$NON-NLS-1$
                result += "]"; //$NON-NLS-1$
            } catch (Exception e) { 
            } 
        }
        Hotspot.hotspotLog(TAG, "operator name = "+result); //$NON-NLS-1$
        return result;
    }
    
    /**
     * Is the SIM card absent?
     * @return Return true if SIM card is absent.
     */
    public boolean isSimAbsent() {
        // Every reflective step has its own catch that logs which step failed and returns false.
        // Absence is judged by comparing getSimState() with the SIM_STATE_ABSENT constant read
        // from the class at run time, not a value written into this code.
        boolean result = false;
        if (mTelephonyManager != null) {
        	Method getSimState;
			try {
				getSimState = mClass.getMethod("getSimState");
			} catch (SecurityException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: SecurityException: getMethod"); //$NON-NLS-1$
				return result;
			} catch (NoSuchMethodException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: NoSuchMethodException: getMethod"); //$NON-NLS-1$
				return result;
			}
            int simState = 0;
			try {
				simState = ((Integer) getSimState.invoke(mTelephonyManager)).intValue();
			} catch (IllegalArgumentException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalArgumentException: invoke"); //$NON-NLS-1$
				return result;
			} catch (IllegalAccessException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalAccessException: invoke"); //$NON-NLS-1$
				return result;
			} catch (InvocationTargetException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: InvocationTargetException: invoke"); //$NON-NLS-1$
				return result;
			}
			Field simStateAbsent;
			try {
				simStateAbsent = mClass.getField("SIM_STATE_ABSENT");
			} catch (NoSuchFieldException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: NoSuchFieldException: SIM_STATE_ABSENT"); //$NON-NLS-1$
				return result;
			}
            int simStateAbsentInt = 0;
			try {
				// SIM_STATE_ABSENT is read as a static field, so the object passed to getInt is
				// ignored.
				simStateAbsentInt = simStateAbsent.getInt(mClass);
			} catch (IllegalArgumentException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalArgumentException: getInt"); //$NON-NLS-1$
				return result;
			} catch (IllegalAccessException e) {
				Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalAccessException: getInt"); //$NON-NLS-1$
				return result;
			}
			result = (simState == simStateAbsentInt);
        }
        Hotspot.hotspotLog(TAG, "isSimAbsent = "+result); //$NON-NLS-1$
        return result;
    }
    
    /**
     * Is the network roaming?
     * @return Return true if network is roaming.
     */
    public boolean isNetworkRoaming() {
        // The Boolean result is unboxed on assignment. Any exception, including a null return,
        // leaves the result false.
        boolean result = false;
        if (mTelephonyManager != null) {
            try {
            	Method isNetworkRoaming = mClass.getMethod("isNetworkRoaming");
            	result = (Boolean) isNetworkRoaming.invoke(mTelephonyManager);
			} catch (Exception e) {
			}
        }
        Hotspot.hotspotLog(TAG, "isNetworkRoaming = "+result); //$NON-NLS-1$
        return result;
    }
    
    /**
     * Is the phone GSM?
     * @return Return true if phone is GSM.
     */
    public boolean isPhoneTypeGSM() {
        // Follows the same step-by-step lookup as isSimAbsent, comparing getPhoneType() with the
        // PHONE_TYPE_GSM constant read by reflection. Any failed step logs its stage and returns
        // false.
        boolean result = false;
        if (mTelephonyManager != null) {
        	Method getPhoneType;
			try {
				getPhoneType = mClass.getMethod("getPhoneType");
			} catch (SecurityException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: SecurityException: getMethod"); //$NON-NLS-1$
				return result;
			} catch (NoSuchMethodException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: NoSuchMethodException: getMethod"); //$NON-NLS-1$
				return result;
			}
            int phoneType = 0;
			try {
				phoneType = ((Integer) getPhoneType.invoke(mTelephonyManager)).intValue();
			} catch (IllegalArgumentException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalArgumentException: invoke"); //$NON-NLS-1$
				return result;
			} catch (IllegalAccessException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalAccessException: invoke"); //$NON-NLS-1$
				return result;
			} catch (InvocationTargetException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: InvocationTargetException: invoke"); //$NON-NLS-1$
				return result;
			}
			Field phoneTypeGSM;
			try {
				phoneTypeGSM = mClass.getField("PHONE_TYPE_GSM");
			} catch (NoSuchFieldException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: NoSuchFieldException: PHONE_TYPE_GSM"); //$NON-NLS-1$
				return result;
			}
            int phoneTypeGSMInt = 0;
			try {
				// PHONE_TYPE_GSM is static, so the object argument to getInt is ignored.
				phoneTypeGSMInt = phoneTypeGSM.getInt(mClass);
			} catch (IllegalArgumentException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalArgumentException: getInt"); //$NON-NLS-1$
				return result;
			} catch (IllegalAccessException e) {
				Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalAccessException: getInt"); //$NON-NLS-1$
				return result;
			}
			result = (phoneType == phoneTypeGSMInt);
        }
        Hotspot.hotspotLog(TAG, "isPhoneTypeGSM = "+result); //$NON-NLS-1$
        return result;
    }
 
    /**
     * Returns the unchanged getSimOperator string, or null when the service is missing or the call
     * fails. Unlike the other getters it logs nothing.
     */
    public String getCarrierCode() {
    	String mcc = null;
        if (mTelephonyManager != null) {
            try {
                Method getSimOperator = mClass.getMethod("getSimOperator");    //$NON-NLS-1$
                mcc = (String) getSimOperator.invoke(mTelephonyManager);
            } catch (Exception e) {
            } 
        }
        return mcc;
    }
}
