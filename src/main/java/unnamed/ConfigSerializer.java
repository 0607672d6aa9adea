package unnamed;

import android.content.Context;

import java.lang.reflect.Type;

import print.io.PIOConfig;
import print.io.photosource.PhotoSource;

public class ConfigSerializer {
	
	public static String toJson(PIOConfig config) {
		return new JsonBuilder().registerTypeAdapter(PhotoSource.class, new ConfigTypeAdapter()).create().toJson(config);
	}
	
	public static PIOConfig loadConfig(Context context) {
		return loadConfig(context, false);
	}
	
	public static PIOConfig loadConfig(Context context, boolean initial) {
		// Locking on the class serializes loads with saves so a read never sees a half-written
		// file.
		synchronized (ConfigSerializer.class) {
			// initial selects the snapshot written by saveConfig(..., true); returns null when the
			// file cannot be read.
			String json = ImageStorage.readTextFile(context, initial ? "PIOInitialState.bin" : "PIOState.bin");
			PIOConfig config = null;
			if (json != null)
				config = new JsonBuilder().registerTypeAdapter(PhotoSource.class, new ConfigTypeAdapter()).create()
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
			// An initial save writes both files; only the PIOState.bin write decides the result.
			if (isInitial)
				ImageStorage.writeTextFile(context, "PIOInitialState.bin", configJson);
			return ImageStorage.writeTextFile(context, "PIOState.bin", configJson);
		}
	}
	
	/**
	 * PhotoSource values are wrapped as {"type": class name, "data": fields} so the concrete
	 * subclass can be rebuilt on load.
	 */
	static class ConfigTypeAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {
		
		private ConfigTypeAdapter() {
		}
		
		@Override
		public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObjectWrapper wrap = new JsonObjectWrapper();
			wrap.addProperty("type", src.getClass().getName());
			
			wrap.add("data", context.serialize(src));
			return wrap;
		}
		
		@Override
		public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			JsonObjectWrapper wrap = (JsonObjectWrapper) json;
			JsonElement typeElm = getMember(wrap, "type");
			JsonElement data = getMember(wrap, "data");
			// The stored class name replaces the declared type; renaming or removing a class makes
			// older saved files fail with JsonParseException.
			typeOfT = loadClass(typeElm);
			return context.deserialize(data, typeOfT);
		}
		
		private Type loadClass(JsonElement typeElm) {
			try {
				return Class.forName(typeElm.getAsString());
			} catch (ClassNotFoundException e) {
				throw new JsonParseException(e);
			}
		}
		
		private JsonElement getMember(JsonObjectWrapper wrap, String name) {
			JsonElement elm = wrap.get(name);
			if (elm == null)
				throw new JsonParseException("no '" + name + "' member found in what was expected to be an interface wrapper");
			return elm;
		}
	}
}
