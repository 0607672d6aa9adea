/*
 * Maps a product type to a class-path resource name and reads that resource as text, so previews
 * can be built from bundled templates.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import print.io.piopublic.ProductType;

/**
 * Product templates bundled with the SDK, in the build-info form ({"Options": [...]}), one per
 * product type: used to render previews without asking the server.
 */
public class TemplateStore {

	/**
	 * The class-path location of a product type's template, or null for no type.
	 */
	public static String getTemplatePath(ProductType type) {
		// Locale.US keeps the lower-casing independent of the device language; for example, a type
		// named CANVAS_WRAPS maps to /templates/canvas_wraps.json.
		return type == null ? null : "/templates/" + type.name().toLowerCase(Locale.US) + ".json";
	}

	/**
	 * The template's JSON text; fails with an IOException when no template is bundled there.
	 */
	public static String readTemplate(String path) throws IOException {
		// A null path and a missing resource both end in the IOException below.
		InputStream in = path == null ? null : TemplateStore.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("No template at " + path);
		}
		// The finally block closes the stream even when reading fails.
		try {
			return StreamUtil.readString(in);
		} finally {
			in.close();
		}
	}
}
