package cn.lormedor.plugin.touchlogin;

/**
 * Address prefixes of the fingerprint service. Each ends in "?code=": the step code and the
 * fingerprint library's parameters follow. The defaults name the stand-in service on this machine.
 */
public class GlobalConfig {
	// Steps 10, 11, 20, 30, 31 and 60.
	public static String HttpURL = "http://localhost:8090/finger?code=";
	// The login step 21.
	public static String LoginHurl = "http://localhost:8090/login?code=";
}
