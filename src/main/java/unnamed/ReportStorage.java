/*
 * Keeps CrashReport objects as a JSON array in PIOReports.json. addReport reads the list, appends,
 * and rewrites the file; removeReport rewrites it without matching entries. Both hold the class
 * lock across read and write.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportStorage {
	
	public static List<CrashReport> loadReports(Context context) {
		String json;
		synchronized (ReportStorage.class) {
			json = ImageStorage.readTextFile(context, "PIOReports.json");
		}
		if (StringUtils.isNotBlank(json)) {
			// If the array itself fails to parse, null is returned; if a later element fails, the
			// reports read up to that point are returned.
			List<CrashReport> list = null;
			try {
				JSONArray array = new JSONArray(json);
				list = new ArrayList<CrashReport>(1 + array.length());
				for (int i = 0; i < array.length(); ++i) {
					list.add(new CrashReport(array.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return list;
		}
		return null;
	}
	
	private static void saveReports(Context context, List<CrashReport> reports) {
		try {
			JSONArray array = new JSONArray();
			for (CrashReport report : reports) {
				array.put(new JSONObject(report.toJson()));
			}
			ImageStorage.writeTextFile(context, "PIOReports.json", array.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void addReport(Context context, CrashReport report) {
		synchronized (ReportStorage.class) {
			// This runs inside the same lock as loadReports, which works because Java locks are
			// reentrant.
			List<CrashReport> list = loadReports(context);
			if (list == null)
				list = new ArrayList<CrashReport>(1);
			list.add(report);
			saveReports(context, list);
		}
	}
	
	public static void removeReport(Context context, CrashReport report) {
		synchronized (ReportStorage.class) {
			List<CrashReport> list = null;
			String id = report.toJson();
			String json = ImageStorage.readTextFile(context, "PIOReports.json");
			
			if (StringUtils.isNotBlank(json)) {
				try {
					JSONArray array = new JSONArray(json);
					list = new ArrayList<CrashReport>(array.length());
					for (int i = 0; i < array.length(); ++i) {
						// An entry matches only when its text equals the report's toJson exactly,
						// so a difference in key order or formatting keeps the entry.
						if (!id.equals(array.getJSONObject(i).toString()))
							list.add(new CrashReport(array.getJSONObject(i)));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				// Reached only when parsing succeeded, so the stored file is left as it was otherwise.
				saveReports(context, list);
			}
		}
	}
}
