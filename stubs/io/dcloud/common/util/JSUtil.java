// Stand-in for the DCloud HTML5+ runtime, which no registry serves: hands the page its callbacks.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {
	public static final int OK = 1;

	public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status,
			boolean keepCallback) {
		webview.evalJS("callback(" + JSONObject.quote(callbackId) + ", " + status + ", " + message + ", "
				+ keepCallback + ");");
	}
}
