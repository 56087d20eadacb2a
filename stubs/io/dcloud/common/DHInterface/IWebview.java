// Stand-in for the DCloud HTML5+ runtime, which no registry serves: the page a feature answers.
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface IWebview {
	Activity getActivity();

	void evalJS(String js);
}
