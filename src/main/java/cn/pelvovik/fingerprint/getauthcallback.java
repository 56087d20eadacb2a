/*
 * Receives final auth and data results, each paired with the caller's request code.
 */
package cn.pelvovik.fingerprint;

/**
 * 指纹认证的回调函数接口
 */
public interface getauthcallback {


	public void getauthresult(String resultCode, String authCode);

	public void getdataresult(String resultCode, String authCode);

}
