/*
 * Stores string-keyed photos in the app's shared preferences as one Gson JSON map under "PHOTOS",
 * and converts them to and from a Bundle of parcelables. loadPhotos returns null rather than an
 * empty bundle when nothing is stored. savePhotos replaces the whole stored map, and clearPhotos
 * removes it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import print.io.beans.GenericPhoto;

public class PhotoStorage {

    public static Bundle loadPhotos(Context context) {
        SharedPreferences preferences = ViewUtils.getAppPreferences(context);
        String photoJSON = preferences.getString("PHOTOS", null);
        Bundle bundle = null;

        HashMap<String, GenericPhoto> map = null;
        // A missing or blank stored value skips parsing, so the method returns null.
        if(StringUtils.isNotBlank(photoJSON)) {
            map = new Gson().fromJson(photoJSON, new TypeToken<HashMap<String, GenericPhoto>>() {}.getType());
        }

        if (map != null) {
            bundle = new Bundle();
            Set<String> keys = map.keySet();
            for (String key : keys) {
                bundle.putParcelable(key, map.get(key));
            }
        }

        return bundle;
    }

    public static void savePhotos(Context context, Bundle bundle) {
        HashMap<String, GenericPhoto> photoMap = new HashMap<String, GenericPhoto>();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            // Each value is read back as a GenericPhoto parcelable under its original key.
            GenericPhoto photo = bundle.getParcelable(key);
            photoMap.put(key, photo);
        }
        SharedPreferences preferences = ViewUtils.getAppPreferences(context);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString("PHOTOS", new Gson().toJson(photoMap)).apply();
    }

    public static void clearPhotos(Context context) {
        SharedPreferences preferences = ViewUtils.getAppPreferences(context);
        preferences.edit().remove("PHOTOS").apply();
    }
}
