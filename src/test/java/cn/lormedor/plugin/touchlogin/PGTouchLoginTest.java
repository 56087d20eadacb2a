/*
 * Drives the touch-login plugin through the harness, one page call at a time, and checks the JSON
 * that each call finally hands the page. The harness gives every test a fresh service, a device
 * with one enrolled finger and one plugin, so each test starts with no device bound. Tests that
 * record callbacks.size() before calling invoke, rather than using call, steer the fingerprint
 * prompts themselves: they touch with an unrecognised finger, raise an error on the prompt, or
 * cancel it.
 */
package cn.lormedor.plugin.touchlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.hardware.fingerprint.FingerprintManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class PGTouchLoginTest extends RuntimeHarness {
	/**
	 * Code and message are joined into one string, so a failure shows both fields at once.
	 */
	private static void assertPage(String code, String message, JSONObject page) throws Exception {
		assertEquals(code + " " + message, page.getString("code") + " " + page.getString("message"));
	}

	@Test
	public void statusAnswersWhetherTheDeviceIsBoundAndOpen() throws Exception {
		assertPage("0", "设备不存在", call("checkStatusForUserID", "demo"));
		call("openForUserID", "demo");
		// Counting the callbacks first lets touchUntilCallback wait for this call's answer and not
		// for open's.
		int seen = callbacks.size();
		// The method's own return value is checked here, apart from what the page is later handed.
		assertEquals("3", invoke("checkStatusForUserID", "demo"));
		assertPage("1", "设备为开启状态", touchUntilCallback(seen, true));
	}

	@Test
	public void openBindsTheDeviceOnce() throws Exception {
		assertPage("1", "设备启用成功", call("openForUserID", "demo"));
		// The second open for the same user finds the key already bound and must be refused.
		assertPage("0", "设备已绑定", call("openForUserID", "demo"));
	}

	@Test
	public void verifyLogsIn() throws Exception {
		call("openForUserID", "demo");
		JSONObject page = call("verifyForUserID", "demo", "phone-1");
		assertPage("1", "设备验证成功", page);
		JSONObject login = page.getJSONObject("loginResult");
		assertEquals("demo phone-1", login.getString("logonId") + " " + login.getString("devId"));
		// A successful login has to carry a non-empty token and no raw fingerResult.
		assertFalse(login.getString("token").isEmpty() || login.has("fingerResult"));
	}

	@Test
	public void closeLeavesTheDeviceClosed() throws Exception {
		call("openForUserID", "demo");
		assertPage("1", "设备停用成功", call("closeForUserID", "demo"));
		assertPage("4", "设备为关闭状态", call("checkStatusForUserID", "demo"));
	}

	@Test
	public void aFingerEnrolledLaterServesTheSamePlugin() throws Exception {
		// One plugin serves both calls, so the enrolled count has to be read again on the second
		// open.
		sensor.setDefaultFingerprints(0);
		assertPage("0", "设备内不存在指纹", call("openForUserID", "demo"));
		sensor.setDefaultFingerprints(1);
		assertPage("1", "设备启用成功", call("openForUserID", "demo"));
	}

	@Test
	public void aFingerNotRecognisedFails() throws Exception {
		int seen = callbacks.size();
		invoke("openForUserID", "demo");
		assertPage("2", "本次刷取指纹操作失败", touchUntilCallback(seen, false));
	}

	@Test
	public void anEmptyUserIdIsRefused() throws Exception {
		assertPage("0", "请求参数错误", call("checkStatusForUserID", ""));
	}

	@Test
	public void serviceFailuresReachThePage() throws Exception {
		// With the service stopped, HttpUrlPost cannot connect and returns "20000", which the page
		// must see as code 9.
		service.stop();
		assertEquals("9", call("checkStatusForUserID", "demo").getString("code"));
		// A second server on a free port answers 200 with JSON that holds no fingerResult. Only
		// HttpURL is pointed at it.
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", exchange -> {
			byte[] body = "{\"error\":\"busy\"}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		GlobalConfig.HttpURL = "http://localhost:" + other.getAddress().getPort() + "/?code=";
		JSONObject page = call("openForUserID", "demo");
		// The server is stopped before the asserts, so a failing assert does not leave it
		// listening.
		other.stop(0);
		assertPage("0", "指纹验证服务启用出现错误", page);
		assertEquals("busy", page.getJSONObject("loginResult").getString("error"));
	}

	@Test
	public void lockoutAndCancelReachThePage() throws Exception {
		int seen = callbacks.size();
		invoke("openForUserID", "demo");
		// The lockout error is raised straight on the pending prompt, without any touch.
		prompt().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked");
		assertPage("2", "刷取指纹操作连续失败API被锁定", touchUntilCallback(seen, true));
		invoke("openForUserID", "demo");
		plugin.fingerprintManager.cancel();
		// Here seen + 1 is passed because the lockout answer already added one callback.
		assertPage("3", "用户取消操作", touchUntilCallback(seen + 1, true));
	}
}
