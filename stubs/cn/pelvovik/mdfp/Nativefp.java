/*
 * Stand-in for the fingerprint SDK cn.pelvovik.mdfp, a vendor's native library over the fingerprint
 * sensor that no registry serves. It asks Android's FingerprintManager for the finger and signs with
 * an EC key held in memory in place of the device key store.
 */
package cn.pelvovik.mdfp;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import cn.pelvovik.fingerprint.FingerCallbcak;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Nativefp {
	// The device key store: it outlives every Nativefp.
	private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

	public String Title;
	private final Context context;
	private final FingerCallbcak dataCallback;
	private authcallback authCallback;
	private String name;
	private String code;
	private String authCode;
	private String challenge = "";
	private CancellationSignal cancel;

	public Nativefp(Context context, FingerCallbcak dataCallback) {
		this.context = context;
		this.dataCallback = dataCallback;
	}

	public void setauthcallback(authcallback authCallback) {
		this.authCallback = authCallback;
	}

	/** 0 no FingerprintManager, 1 no hardware, 2 no finger enrolled, 4 no key under name, else 3. */
	public int fpauthstatus(String name) {
		this.name = name;
		FingerprintManager manager = context.getSystemService(FingerprintManager.class);
		if (manager == null) {
			return 0;
		} else if (!manager.isHardwareDetected()) {
			return 1;
		} else if (!manager.hasEnrolledFingerprints()) {
			return 2;
		}
		return KEYS.containsKey(name) ? 3 : 4;
	}

	public void register(String name) {
		try {
			KEYS.put(name, KeyPairGenerator.getInstance("EC").generateKeyPair());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public int unregister(String name) {
		return KEYS.remove(name) != null ? 1 : 0;
	}

	public void sendRequest(String code, String authCode) {
		this.code = code;
		this.authCode = authCode;
		cancel = new CancellationSignal();
		context.getSystemService(FingerprintManager.class).authenticate(null, cancel, 0,
				new FingerprintManager.AuthenticationCallback() {
					@Override
					public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
						answer("268435458", sign(code + authCode + challenge));
					}

					@Override
					public void onAuthenticationFailed() {
						answer("268435457", "");
					}

					@Override
					public void onAuthenticationError(int error, CharSequence message) {
						answer("268435459", String.valueOf(error));
					}
				}, null);
	}

	public void setSignData(String sign, String code) {
		String key = Base64.getEncoder().encodeToString(KEYS.get(name).getPublic().getEncoded());
		dataCallback.getSendData(this.code,
				"&user=" + encode(authCode) + "&key=" + encode(key) + "&sign=" + encode(sign));
	}

	/** respond is the service's fingerResult: {"data": {...}}, with a challenge or a result code. */
	public void parseRespond(String code, String respond) {
		try {
			JSONObject data = new JSONObject(respond).getJSONObject("data");
			challenge = data.optString("challenge", challenge);
		} catch (JSONException e) {
			respond = "0x10000005";
		}
		dataCallback.getReceiveData(code, respond);
	}

	public void cancelauth() {
		if (cancel != null) {
			cancel.cancel();
		}
		answer("268435459", "5");
	}

	private void answer(String code, String result) {
		Map<String, String> retmap = new HashMap<>();
		retmap.put("code", code);
		retmap.put("result", result);
		authCallback.authresult(retmap);
	}

	private String sign(String text) {
		try {
			Signature signature = Signature.getInstance("SHA256withECDSA");
			signature.initSign(KEYS.get(name).getPrivate());
			signature.update(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
