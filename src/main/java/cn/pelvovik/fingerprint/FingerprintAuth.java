/*
 * Bridges callers to Nativefp. Requests and responses go through setCallauthBack or
 * setCalldataBack, which store the caller's code and getauthcallback, then hand work to Nativefp.
 * Results come back through getSendData, getReceiveData or authresult, and are forwarded to the
 * stored callback. The stored code is sent back in place of the one Nativefp reports.
 */
package cn.pelvovik.fingerprint;

import android.content.Context;
import android.os.Build;

import cn.pelvovik.mdfp.Nativefp;
import cn.pelvovik.mdfp.authcallback;

import java.util.Map;

public class FingerprintAuth implements authcallback, FingerCallbcak {

	Context context;
	Nativefp nativeFp;
	String authCode;
	String recode;
	String result;
	/**
	 * Set by setCallauthBack or setCalldataBack. One of these must run before any result arrives,
	 * or forwarding dereferences null.
	 */
	getauthcallback callBack;
	static  boolean verify=true;

	public FingerprintAuth(Context context) {

		this.context = context;
		// This object is passed in as the constructor's second argument and again through
		// setauthcallback, so Nativefp can reach both callback interfaces.
		nativeFp = new Nativefp(this.context, this);
		nativeFp.setauthcallback(this);
	}
	final String strtestname = "randmo123456";
	final String strtestmsg = "01234567890123456789012345678901";

	private void initFingerprintAuth() {
	}

	public void setCallauthBack(String code, String authCode,getauthcallback callBack) {
		this.authCode = authCode;
		this.recode = code;
		this.callBack = callBack;
		// Only codes 10, 20, 30, 60, 11, 21 and 31 reach sendRequest. Any other code is stored but
		// sends nothing.
		if(code.equals("10") || code.equals("20") ||code.equals("30")||code.equals("60")  ){
			nativeFp.sendRequest(code, authCode);
		}else if(code.equals("11") || code.equals("21") ||code.equals("31")){
			nativeFp.sendRequest(code, authCode);
		}
	}
	public void setCalldataBack(String code, String result,getauthcallback callBack) {
		this.result = result;
		this.recode = code;
		this.callBack = callBack;
		nativeFp.parseRespond(recode, result);

	}
	@Override
	public void getSendData(String code, String result) {
		// Reports recode from the last request, not the code argument.
		callBack.getauthresult(recode,result);
	}

	@Override
	public void getReceiveData(String code, String result) {
		callBack.getdataresult(recode,result);
		
	}

	public void setTitleText(String Title)
	{
		// An empty title leaves the current title unchanged.
		if((!Title.equals("")) && (!Title.equals(null)))
		{
			nativeFp.Title = Title;
		}
	}

	public void register() {
		nativeFp.register(strtestname);
	}

	public int unregister(String strname) {
		return nativeFp.unregister(strname);
	}

	public void cancel() {
		nativeFp.cancelauth();
	}

	public String getFingerprintinfo() {
		String strauthinfo="-1";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Below Android M the result stays "-1". Otherwise it is the numeric status for the
			// fixed test name, as text.
			strauthinfo=String.valueOf(nativeFp.fpauthstatus(strtestname));
		}
		return strauthinfo;
	}

	@Override
	public void authresult(Map retmap) {

		String strsign = (String) retmap.get("result");
		// Removes CR and LF, so a value such as "7\n" matches "7" below.
		strsign = strsign.replaceAll("\r|\n", "");
		String code = (String) retmap.get("code");
		// For this code, the cleaned result goes back to Nativefp. The stored callback is not
		// called.
		if (code.equals("268435458")) {
			nativeFp.setSignData(strsign, code);

		} else if (code.equals("268435459")) {
			if(strsign.equals("7")){
				callBack.getauthresult(recode, "0x10000073");
			}else{
				callBack.getauthresult(recode, "0x10000053");
			}
		} else if (code.equals("268435457")) {
			callBack.getauthresult(recode, "0x10000001");
		}else {
			callBack.getauthresult(recode, "0x10000000");
		}
	}
}
