/*
 * Callback pair for delivering the result of a send request and of a received-data parse.
 */
package cn.pelvovik.fingerprint;

public interface FingerCallbcak {
	public void getSendData(String resultCode, String authCode);

	public void getReceiveData(String resultCode, String authCode);
}
