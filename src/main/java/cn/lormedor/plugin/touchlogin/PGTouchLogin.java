/*
 * Bridges a web page's fingerprint-login calls to a device fingerprint helper and a remote HTTP
 * service, and reports each outcome to a JavaScript callback as a JSON object with "code" and
 * "message". Each of the four entry methods records the callback id and user, checks fingerprint
 * support, and then asks FingerprintAuth for authorisation, which answers through getauthresult. A
 * successful authorisation posts to the server on a worker thread, the handler relays the reply,
 * and getdataresult either starts a second round (codes 10→11, 20→21, 30→31) or hands the data to
 * catchResultData. All request state lives in instance fields that every entry call overwrites, so
 * one request is tracked at a time.
 */
package cn.lormedor.plugin.touchlogin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.pelvovik.fingerprint.FingerprintAuth;
import cn.pelvovik.fingerprint.getauthcallback;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGTouchLogin extends StandardFeature implements getauthcallback {
	/**
	 * 页面父容器
	 */
	Context mContext;
	FingerprintAuth fingerprintManager;
	/**
	 * Callback id of the request in progress; every asynchronous step reports to this id.
	 */
	String CallBackID;
	IWebview webView;
	SaveObjectUtils saveLSUtil;// 本地存储类
	SharedPreferences preferences;

	/**
	 * Set by initinfoprint on each entry call; false means the device check failed and the request
	 * ends at once with code "0".
	 */
	Boolean Tag_Finger = true;
	String initTouchResultMsg = "";
	/**
	 * Result object for the current request, recreated by each entry call; later steps add "code",
	 * "message" and sometimes "loginResult" to it.
	 */
	JSONObject retJSONObj;
	String userId;
	String deviceId;

	private static final String LogTag = "TOUCHLOGIN";
	/**
	 * Stage code of the last server reply, read by the handler to decide which error message or
	 * next step applies.
	 */
	String sendCode;
	/**
	 * Raw body of the last server reply; catchResultData and the handler parse it again to build
	 * "loginResult".
	 */
	String strget;
	/**
	 * The "fingerResult" field of the last reply, or null when the reply had none or could not be
	 * parsed.
	 */
	String fingerData;

	//生物识别状态传递
	public String checkStatusForUserID(IWebview pWebview, JSONArray array) {
		CallBackID = array.optString(0);
		userId = array.optString(1);
		mContext = pWebview.getActivity();
		retJSONObj = new JSONObject();
		fingerprintManager = new FingerprintAuth(mContext);
		webView = pWebview;
		saveLSUtil = new SaveObjectUtils(mContext, "LocalSwitch");

		Log.d(LogTag, "查询指纹验证功能状态：[userid=" + userId + "]");

		// The raw support status from the helper is returned to JavaScript synchronously, while
		// the verdict arrives later through the callback.
		String initTouchResult = initinfoprint();

		// Stage "60" starts the status query; other entry methods use "10", "30" or "20" in the
		// same position.
		if (Tag_Finger) {
			fingerprintManager.setCallauthBack("60", userId, this);
		} else {
			setEvaluatePolicyResult("0", initTouchResultMsg);
			JSUtil.execCallback(pWebview, CallBackID, retJSONObj, JSUtil.OK, true);
		}

		return initTouchResult;
	}

	//生物识别启用
	public String openForUserID(IWebview pWebview, JSONArray array) {
		CallBackID = array.optString(0);
		userId = array.optString(1);
		mContext = pWebview.getActivity();
		retJSONObj = new JSONObject();
		fingerprintManager = new FingerprintAuth(mContext);
		webView = pWebview;

		Log.d(LogTag, "开启指纹验证功能：[userid=" + userId + "]");

		initinfoprint();

		if (Tag_Finger) {
			fingerprintManager.setCallauthBack("10", userId, this);
		} else {
			setEvaluatePolicyResult("0", initTouchResultMsg);
			JSUtil.execCallback(pWebview, CallBackID, retJSONObj, JSUtil.OK, true);
		}

		return null;
	}

	//生物识别停用
	public String closeForUserID(IWebview pWebview, JSONArray array) {
		CallBackID = array.optString(0);
		userId = array.optString(1);
		mContext = pWebview.getActivity();
		retJSONObj = new JSONObject();
		fingerprintManager = new FingerprintAuth(mContext);
		webView = pWebview;

		Log.d(LogTag, "关闭指纹验证功能：[userid=" + userId + "]");

		initinfoprint();

		if (Tag_Finger) {
			fingerprintManager.setCallauthBack("30", userId, this);
		} else {
			setEvaluatePolicyResult("0", initTouchResultMsg);
			JSUtil.execCallback(pWebview, CallBackID, retJSONObj, JSUtil.OK, true);
		}

		return null;
	}

	//生物识别验证签名后的结果返回
	public String verifyForUserID(IWebview pWebview, JSONArray array) {
		CallBackID = array.optString(0);
		userId = array.optString(1);
		// Only verification reads a third argument; the device id is sent only in the stage "21"
		// request.
		deviceId = array.optString(2);
		mContext = pWebview.getActivity();
		retJSONObj = new JSONObject();
		fingerprintManager = new FingerprintAuth(mContext);
		webView = pWebview;

		Log.d(LogTag, "验证指纹：[userid=" + userId + "],[deviceId=" + deviceId + "]");

		initinfoprint();

		if (Tag_Finger) {
			fingerprintManager.setCallauthBack("20", userId, this);
		} else {
			setEvaluatePolicyResult("0", initTouchResultMsg);
			JSUtil.execCallback(pWebview, CallBackID, retJSONObj, JSUtil.OK, true);
		}

		return null;
	}

	/**
	 * 判断设备是否支持指纹
	 * 
	 * @return
	 */
	private String initinfoprint() {
		// Reset first because the field keeps the previous call's value. Status "-1", "0", "1" or
		// "2" marks the device unusable, "4" registers before continuing, and any other value
		// passes with no change.
		Tag_Finger = true;
		String printinfo = fingerprintManager.getFingerprintinfo();
		if (printinfo.equals("-1")) {
			initTouchResultMsg = "系统版本低于6.0";
			Tag_Finger = false;
		} else if (printinfo.equals("0")) {
			initTouchResultMsg = "指纹管理为空";
			Tag_Finger = false;
		} else if (printinfo.equals("1")) {
			initTouchResultMsg = "设备不支持指纹功能";
			Tag_Finger = false;
		} else if (printinfo.equals("2")) {
			initTouchResultMsg = "设备内不存在指纹";
			Tag_Finger = false;
		} else if (printinfo.equals("4")) {
			fingerprintManager.register();
		}
		Log.d(LogTag, "设备是否支持指纹功能： [" + (Tag_Finger ? "支持指纹功能" : initTouchResultMsg) + " printinfo:" + printinfo + "]");
		return printinfo;

	}

	/**
	 * Created without a looper, so messages run on the thread that built this object, away from
	 * the network worker that sends them.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(LogTag, "获得指纹验证服务响应后处理开始：[code=" + sendCode + "],[msg=]" + msg.what);
			switch (msg.what) {
			case 30000:
				// A reply holding fingerprint data goes back to the helper for the next stage,
				// whose answer arrives in getdataresult.
				if (fingerData != null) {
					fingerprintManager.setCalldataBack(sendCode, fingerData, PGTouchLogin.this);
				} else {
					// The error message is chosen by stage family: query and verify, enable, or
					// disable. A stage outside these groups adds no code.
					if ("60".equals(sendCode) || "20".equals(sendCode) || "21".equals(sendCode)) {
						setEvaluatePolicyResult("0", "指纹验证服务出现错误");
					} else if ("10".equals(sendCode) || "11".equals(sendCode)) {
						setEvaluatePolicyResult("0", "指纹验证服务启用出现错误");
					} else if ("30".equals(sendCode) || "31".equals(sendCode)) {
						setEvaluatePolicyResult("0", "指纹验证服务关闭出现错误");
					}
					Log.e(LogTag, "服务端返回指纹验证数据位空：[code=" + sendCode + "][fingerData=null]");
					// Even on failure, a server reply that parses as JSON is passed back as
					// "loginResult".
					if (strget != null) {
						JSONObject loginResult;
						try {
							loginResult = new JSONObject(strget);
							retJSONObj.put("loginResult", loginResult);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					JSUtil.execCallback(webView, CallBackID, retJSONObj, JSUtil.OK, true);
				}
				break;
			// Sent by the worker when the reply is "100" or "20000"; reported as code "9".
			case 20000:
				Log.d(LogTag, "获取数据失败，可能没有连接网络：[code=" + sendCode + "],[msg=]" + msg.what);
				setEvaluatePolicyResult("9", "获取数据失败，可能没有连接网络");
				JSUtil.execCallback(webView, CallBackID, retJSONObj, JSUtil.OK, true);
				break;
			}
		};
	};

	private void setEvaluatePolicyResult(String code, String message) {
		// putOpt replaces earlier values, so the last call before a callback decides the reported
		// code and message.
		if (retJSONObj != null) {
			try {
				retJSONObj.putOpt("code", code);
				retJSONObj.putOpt("message", message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 开启获取验证步骤
	 * 
	 * @param code
	 * @param result
	 */
	private void initsenddata(final String code, final String result) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The URL is the base address plus the stage code plus the authorisation result.
				// Stages 11 and 31 append the account, and stage 21 uses the login base address
				// and appends account, logon id and device id.
				if (code.equals("10") || code.equals("20") || code.equals("30")) {
					strget = "100";
					strget = HttpUrlPost.httpurlpost(GlobalConfig.HttpURL + code + result, mContext);
				} else if (code.equals("11") || code.equals("31")) {
					strget = "100";
					strget = HttpUrlPost.httpurlpost(GlobalConfig.HttpURL + code + result + "&acount=" + userId, mContext);
				} else if (code.equals("21")) {
					strget = "100";
					strget = HttpUrlPost.httpurlpost(GlobalConfig.LoginHurl + code + result + "&acount=" + userId + "&logonId=" + userId + "&devId=" + deviceId, mContext);
				} else if (code.equals("60")) {
					strget = "100";
					strget = HttpUrlPost.httpurlpost(GlobalConfig.HttpURL + code + result, mContext);
				}

				// "100" is preset before the request, so a reply of "100" or "20000" counts as
				// having no usable data.
				if (!"100".equals(strget) && !"20000".equals(strget)) {
					// A reply that is not JSON or has no "fingerResult" yields null, which the
					// handler reports as an error.
					fingerData = getOriDataFromJsonStr(strget);
					sendCode = code;
					PGTouchLogin.this.handler.sendEmptyMessage(30000);
				} else {
					fingerData = null;
					PGTouchLogin.this.handler.sendEmptyMessage(20000);
				}
			}
		}).start();
	}

	/**
	 * 获取授权结果
	 */
	@Override
	public void getauthresult(String code, String result) {
		String retMsg = "";
		String retCode = "1";
		// Only these five result strings are errors; 0x10000001 and 0x10000073 give code "2" and
		// cancellation gives "3". Any other string counts as success and is sent to the server as
		// the request payload.
		if (result.equals("0x10000004")) {
			retMsg = "获取编译数据失败";
			retCode = "0";
		} else if (result.equals("0x10000000")) {
			retMsg = "指纹内部错误";
			retCode = "0";
		} else if (result.equals("0x10000001")) {
			retMsg = "本次刷取指纹操作失败";
			retCode = "2";
		} else if (result.equals("0x10000073")) {
			retMsg = "刷取指纹操作连续失败API被锁定";
			retCode = "2";
		} else if (result.equals("0x10000053")) {
			retMsg = "用户取消操作";
			retCode = "3";
		}

		Log.d(LogTag, "获取指纹验证授权结果：[code=" + code + "],[result=" + result + "]," + (retCode.equals("1") ? "授权成功" : "[retMsg=]" + retMsg));
		if (!"1".equals(retCode)) {
			setEvaluatePolicyResult(retCode, retMsg);
			JSUtil.execCallback(webView, CallBackID, retJSONObj, JSUtil.OK, true);
		} else {
			initsenddata(code, result);
		}
	}

	/**
	 * 获取指纹结果
	 */
	@Override
	public void getdataresult(String code, String result) {
		Log.d(LogTag, "获取指纹验证数据结果：[code=" + code + "][result=" + result + "]");

		// 0x10000005 ends the request with "0", whatever the stage.
		if (result.equals("0x10000005")) {
			Log.e(LogTag, "获取指纹验证数据错误,服务端解析数据失败：[code=" + code + "]");
			setEvaluatePolicyResult("0", "解析数据失败");
			JSUtil.execCallback(webView, CallBackID, retJSONObj, JSUtil.OK, true);
		} else if (code.equals("10")) {
			fingerprintManager.setCallauthBack("11", userId, this);
		} else if (code.equals("30")) {
			fingerprintManager.setCallauthBack("31", userId, this);
		} else if (code.equals("20")) {
			fingerprintManager.setCallauthBack("21", userId, this);
		} else if (code.equals("11") || code.equals("31") || code.equals("21") || code.equals("60")) {
			catchResultData(code, result);
		}
	}

	private String getOriDataFromJsonStr(String retFingerService) {
		String fingerData = null;
		if (retFingerService != null) {
			try {
				JSONObject json = new JSONObject(retFingerService);
				// getString throws when the key is missing, so the catch leaves the method
				// returning null.
				String fingerparamStr = json.getString("fingerResult");
				if (fingerparamStr != null) {
					fingerData = fingerparamStr;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return fingerData;
	}

	/**
	 * 解析返回数据，成功失败的判定 --成功返回；本地异常点的返回 --成功返回
	 * 
	 * @param code
	 * @param retFingerService
	 */
	private void catchResultData(String code, String retFingerService) {
		String retCode = "0";
		String retMsg = "其他错误";
		try {
			JSONObject json = new JSONObject(retFingerService);
			// "data" holds a JSON string, so it is parsed a second time.
			JSONObject data = new JSONObject(json.getString("data"));
			String returnCode;
			// The status query reads "retcode"; every other stage reads "code".
			if (code.equals("60")) {
				returnCode = data.getString("retcode");
			} else {
				returnCode = data.getString("code");
			}

			if (returnCode.equals("101003")) {
				// On success the whole server reply is returned without its "fingerResult" field.
				JSONObject loginResult = new JSONObject(strget);
				loginResult.remove("fingerResult");
				retJSONObj.put("loginResult", loginResult);
				retCode = "1";
				retMsg = "设备验证成功";
			} else if (returnCode.equals("102001")) {
				retCode = "0";
				retMsg = "请求参数错误";
			} else if (returnCode.equals("102002")) {
				retCode = "0";
				retMsg = "解密失败";
			} else if (returnCode.equals("102003")) {
				retCode = "0";
				retMsg = "验签数据不正确";
			} else if (returnCode.equals("102004")) {
				retCode = "0";
				retMsg = "签名数据过期";
			} else if (returnCode.equals("102005")) {
				retCode = "0";
				retMsg = "信息保存失败";
			} else if (returnCode.equals("102006")) {
				retCode = "0";
				retMsg = "设备已绑定";
			} else if (returnCode.equals("102007")) {
				retCode = "0";
				retMsg = "设备未启用调用验证错误";
			} else if (returnCode.equals("102008")) {
				retCode = "0";
				retMsg = "设备已锁定 不做验证";
				// For 102008, 102009 and 102010 the local registration for this user is removed,
				// and 102010 is reported as code "4".
				fingerprintManager.unregister(userId);
			} else if (returnCode.equals("102009")) {
				retCode = "0";
				retMsg = "设备不存在";
				fingerprintManager.unregister(userId);
			} else if (returnCode.equals("102010")) {
				retCode = "4";
				retMsg = "设备为关闭状态";
				fingerprintManager.unregister(userId);
			} else if (returnCode.equals("102011")) {
				retCode = "1";
				retMsg = "设备为开启状态";
			} else if (returnCode.equals("101002")) {
				retCode = "1";
				retMsg = "设备启用成功";
			} else if (returnCode.equals("101004")) {
				retCode = "1";
				retMsg = "设备停用成功";
			} else {
				System.out.println("其他错误");
				setEvaluatePolicyResult("0", "其他错误");
			}

			Log.d(LogTag, "获取指纹验证数据结果：[code=" + code + "],[returnCode=" + returnCode + "],[retMsg=" + retMsg + "]");

			setEvaluatePolicyResult(retCode, retMsg);
			JSUtil.execCallback(webView, CallBackID, retJSONObj, JSUtil.OK, true);
			return;
		} catch (JSONException e) {
			Log.e(LogTag, "获取指纹验证数据解析JSON错误：[code=" + code + "],[error=" + e.getMessage() + "]");
			e.printStackTrace();
			// A parse failure anywhere above reports the defaults, code "0" and "其他错误".
			setEvaluatePolicyResult(retCode, retMsg);
			JSUtil.execCallback(webView, CallBackID, retJSONObj, JSUtil.OK, true);
		}
	}
}
