package cn.lormedor.plugin.touchlogin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储类: the app's SharedPreferences of the given name.
 */
public class SaveObjectUtils {
	private final SharedPreferences preferences;

	public SaveObjectUtils(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
