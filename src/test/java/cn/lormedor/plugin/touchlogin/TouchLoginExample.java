package cn.lormedor.plugin.touchlogin;

import org.junit.Test;

import java.util.Arrays;

/**
 * Runs page calls end to end: -Dcalls="method args...; ..." (the callback id is added), with
 * -Dfinger=none for a device without an enrolled finger and -Dfinger=wrong for a finger that is
 * not recognised.
 */
public class TouchLoginExample extends RuntimeHarness {
	@Test
	public void run() throws Exception {
		String finger = System.getProperty("finger", "");
		if (finger.equals("none")) {
			sensor.setDefaultFingerprints(0);
		}
		String calls = System.getProperty("calls",
				"checkStatusForUserID demo; openForUserID demo; verifyForUserID demo phone-1; closeForUserID demo");
		for (String call : calls.split(";")) {
			String[] words = call.trim().split("\\s+");
			int seen = callbacks.size();
			String[] args = Arrays.copyOfRange(words, 1, words.length);
			System.out.println(call.trim() + " returns " + invoke(words[0], args));
			touchUntilCallback(seen, !finger.equals("wrong"));
			System.out.println("  page callback: " + callbacks.get(callbacks.size() - 1));
		}
	}
}
