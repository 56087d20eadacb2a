package cn.pelvovik.fingerprint;

/**
 * Implemented by FingerprintAuth to receive data for the send and receive steps.
 */
public interface FingerCallbcak {
	public void getSendData(String resultcoed, String authcoed);

	public void getReceiveData(String resultcoed, String authcoed);
}
