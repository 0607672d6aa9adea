/*
 * Saves and restores a PIOConfig as JSON text through ImageStorage, using either the main state
 * file or the initial-state file. Gson gets an adapter for PhotoSource that writes each such value
 * as an object holding its runtime class name ("type") and its serialized fields ("data"). On
 * reading, the adapter builds that named class again. Load and save both lock on the class, so a
 * read cannot overlap a write. loadConfig returns null when readTextFile gives null.
 */
package unnamed;

import android.content.Context;

import java.lang.reflect.Type;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import print.io.PIOConfig;
import print.io.photosource.PhotoSource;

public class ConfigSerializer {
	
	public static String toJson(PIOConfig config) {
		return new GsonBuilder().registerTypeAdapter(PhotoSource.class, new ConfigTypeAdapter()).create().toJson(config);
	}
	
	public static PIOConfig loadConfig(Context context) {
		return loadConfig(context, false);
	}
	
	public static PIOConfig loadConfig(Context context, boolean initial) {
		synchronized (ConfigSerializer.class) {
			// initial selects the snapshot file; otherwise the current-state file is read.
			String json = ImageStorage.readTextFile(context, initial ? "PIOInitialState.bin" : "PIOState.bin");
			PIOConfig config = null;
			if (json != null)
				config = new GsonBuilder().registerTypeAdapter(PhotoSource.class, new ConfigTypeAdapter()).create()
						.fromJson(json, PIOConfig.class);
			return config;
		}
	}
	
	public static boolean saveConfig(Context context, PIOConfig config) {
		return saveConfig(context, config, false);
	}
	
	public static boolean saveConfig(Context context, PIOConfig config, boolean isInitial) {
		synchronized (ConfigSerializer.class) {
			String configJson = toJson(config);
			// With isInitial set, the same JSON goes to both files, but the result reports only
			// the write of the main file.
			if (isInitial)
				ImageStorage.writeTextFile(context, "PIOInitialState.bin", configJson);
			return ImageStorage.writeTextFile(context, "PIOState.bin", configJson);
		}
	}
	
	static class ConfigTypeAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {
		
		private ConfigTypeAdapter() {
		}
		
		@Override
		public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject wrap = new JsonObject();
			wrap.addProperty("type", src.getClass().getName());
			
			wrap.add("data", context.serialize(src));
			return wrap;
		}
		
		@Override
		public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			JsonObject wrap = (JsonObject) json;
			JsonElement typeElm = getMember(wrap, "type");
			JsonElement data = getMember(wrap, "data");
			// The declared type is replaced by the stored class name, so the concrete subclass is
			// rebuilt rather than the declared type.
			typeOfT = loadClass(typeElm);
			return context.deserialize(data, typeOfT);
		}
		
		private Type loadClass(JsonElement typeElm) {
			try {
				// The stored name must still resolve to a class. If a subclass is renamed, older
				// files fail here with a JsonParseException.
				return Class.forName(typeElm.getAsString());
			} catch (ClassNotFoundException e) {
				throw new JsonParseException(e);
			}
		}
		
		private JsonElement getMember(JsonObject wrap, String name) {
			JsonElement elm = wrap.get(name);
			// A value without a "type" or "data" member cannot be read back as a wrapper, so it
			// fails instead of yielding a partial object.
			if (elm == null)
				throw new JsonParseException("no '" + name + "' member found in what was expected to be an interface wrapper");
			return elm;
		}
	}
}
