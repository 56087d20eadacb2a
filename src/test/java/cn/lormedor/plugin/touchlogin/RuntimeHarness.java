package cn.lormedor.plugin.touchlogin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import fingerservice.FingerprintService;
import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the runtime's part: the service stand-in on a free port, a device with one finger enrolled,
 * one PGTouchLogin, and a page that keeps each callback JSUtil hands it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RuntimeHarness {
	FingerprintService service;
	ShadowFingerprintManager sensor;
	IWebview webview;
	PGTouchLogin plugin;
	final List<String> callbacks = new ArrayList<>();
	private Object prompt;

	@Before
	public void startRuntime() throws Exception {
		service = new FingerprintService(0);
		String address = "http://localhost:" + service.port();
		GlobalConfig.HttpURL = address + FingerprintService.PATH + "?code=";
		GlobalConfig.LoginHurl = address + FingerprintService.LOGIN_PATH + "?code=";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		webview = new IWebview() {
			@Override
			public Activity getActivity() {
				return activity;
			}

			@Override
			public void evalJS(String js) {
				callbacks.add(js);
			}
		};
		plugin = new PGTouchLogin();
	}

	@After
	public void stopRuntime() {
		service.stop();
	}

	/** Calls a page method by name, as the runtime does: the callback id first, then args. */
	Object invoke(String method, String... args) throws Exception {
		JSONArray array = new JSONArray().put("callback" + callbacks.size());
		for (String arg : args) {
			array.put(arg);
		}
		return PGTouchLogin.class.getMethod(method, IWebview.class, JSONArray.class).invoke(plugin, webview, array);
	}

	/** The prompt the fingerprint library waits on, or null. */
	FingerprintManager.AuthenticationCallback prompt() {
		return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
	}

	/** Touches each new prompt once until a callback reaches the page, and returns what it holds. */
	JSONObject touchUntilCallback(int seen, boolean recognised) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; callbacks.size() == seen;) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no callback reached the page");
			}
			Object pending = prompt();
			if (pending != null && pending != prompt) {
				prompt = pending;
				if (recognised) {
					sensor.authenticationSucceeds();
				} else {
					sensor.authenticationFails();
				}
			}
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String js = callbacks.get(callbacks.size() - 1);
		return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
	}

	/** A page call with every prompt answered by a recognised finger; returns the page's answer. */
	JSONObject call(String method, String... args) throws Exception {
		int seen = callbacks.size();
		invoke(method, args);
		return touchUntilCallback(seen, true);
	}
}
