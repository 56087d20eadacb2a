// Stand-in for the fingerprint SDK cn.pelvovik.mdfp, which no registry serves.
package cn.pelvovik.mdfp;

import java.util.Map;

public interface authcallback {
	/** retmap holds "code" and "result". */
	void authresult(Map retmap);
}
