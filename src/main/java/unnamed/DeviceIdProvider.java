/*
 * Returns a random UUID that is created the first time it is asked for, kept in app preferences
 * under "USER_ID", and reused after that.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceIdProvider {
	
	public static String getUserId(Context context)
	{
		SharedPreferences prefs = ViewUtils.getAppPreferences(context);
		String id = prefs.getString("USER_ID", null);
		if (StringUtils.isEmpty(id))
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString("USER_ID", id).apply();
		}
		return id;
	}
}
