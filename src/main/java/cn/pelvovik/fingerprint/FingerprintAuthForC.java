/*
 * Declares native entry points that take mode, sign data and an extra message and return strings.
 */
package cn.pelvovik.fingerprint;

public class FingerprintAuthForC {
	public  native String getSendData(String strmode, String strsignData, String pStrExtMsg);
	public  native String getResultData(String strmode, String strsignData, String pStrExtMsg);

	public native String getFingerprintAuthState();

	
}
