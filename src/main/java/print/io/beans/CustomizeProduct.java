/*
 * Models a product design as a list of Space objects plus a template Space, built from a server
 * build option, from saved JSON or from a Parcel. Editing helpers act on those spaces: copying
 * photos into a new layout, finding the largest photo size needed, counting layers and quantities,
 * and keeping quantities within a maximum. clone goes through a Parcel round trip, so the copy
 * carries whatever Space's parcel form holds. stripBitmaps drops the in-memory bitmaps of all
 * layers.
 */
package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.Layer.LayerType;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.producttemplate.Space;
import print.io.beans.producttemplate.SpaceResponse;
import print.io.piopublic.Dimension;

/**
 * The design being customized: the spaces (pages, sides, or one per print for list products) of
 * the chosen build option, a template space to clone new spaces from, and the preview image of
 * the finished design. Parcelable and JSON forms carry the same fields.
 */
public class CustomizeProduct implements Parcelable, Cloneable {
	private String templateName;
	private List<Space> spaces;
	/**
	 * A separate Space built from the first build-option space, so edits to spaces.get(0) do not
	 * reach it.
	 */
	private Space spaceTemplate;
	private String productPreviewBitmapUrl;


	public CustomizeProduct(ProductBuildOption buildOption) {
		templateName = buildOption.getName();
		spaces = new ArrayList<Space>();
		for (SpaceResponse spaceResponse : buildOption.getSpaceResponses()) {
			spaces.add(new Space(spaceResponse));
		}
		// With no space responses, the template stays null.
		if (!buildOption.getSpaceResponses().isEmpty()) {
			spaceTemplate = new Space(buildOption.getSpaceResponses().get(0));
		}
	}


	public CustomizeProduct(JSONObject json) {
		// Missing keys give null here, unlike optString's default empty string.
		templateName = json.optString("TemplateName", null);
		productPreviewBitmapUrl = json.optString("ProductPreviewBitmapUrl", null);
		spaces = new ArrayList<Space>();
		JSONArray spacesJSON = json.optJSONArray("Spaces");
		if (spacesJSON != null) {
			for (int i=0; i<spacesJSON.length(); i++) {
				spaces.add(new Space(spacesJSON.optJSONObject(i)));
			}
		}
		JSONObject templateJSON = json.optJSONObject("SpaceTemplate");
		if (templateJSON != null) {
			spaceTemplate = new Space(templateJSON);
		}
	}


	private CustomizeProduct(Parcel parcel) {
		// Must read in the same order as written in writeToParcel
		templateName = parcel.readString();
		productPreviewBitmapUrl = parcel.readString();
		spaces = parcel.createTypedArrayList(Space.CREATOR);
		// readParcelable returns null when writeParcelable was given null, so a missing template
		// survives the round trip.
		spaceTemplate = parcel.readParcelable(Space.class.getClassLoader());
	}


	@Override
	public Object clone() throws CloneNotSupportedException {
		// The Parcel round trip gives a copy whose spaces are new objects, not shared with this
		// design.
		Parcel parcel = Parcel.obtain();
		try {
			writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return new CustomizeProduct(parcel);
		} finally {
			// The parcel goes back to the pool even if writing or reading throws.
			parcel.recycle();
		}
	}


	/**
	 * Places the photos of the other design's image layers, page by page and layer by layer, in
	 * this design's image layers. Returns false when there was nothing to copy or some photo found
	 * no layer.
	 */
	public boolean copyImageLayersFrom(CustomizeProduct other) {
		if (other == null) {
			return false;
		}
		boolean copiedAll = true;
		boolean copiedAny = false;
		// Spaces are matched by index, and layers within a space by their order among its image
		// layers. For example, a page with 3 photos copied onto a page with 2 image layers copies
		// two photos, sets copiedAll to false and returns false.
		for (int i=0; i<other.spaces.size(); i++) {
			List<Layer> oldLayers = other.spaces.get(i).getLayers(LayerType.IMAGE);
			// Pages beyond this design's count get an empty list, so their photos count as not
			// copied.
			List<Layer> newLayers = i < spaces.size() ? spaces.get(i).getLayers(LayerType.IMAGE) : new ArrayList<Layer>();
			for (int j=0; j<oldLayers.size(); j++) {
				LayerImageContainer oldContainer = oldLayers.get(j).getContainer();
				// Layers without a photo are skipped and do not make the result false.
				if (oldContainer == null || oldContainer.photoData == null) {
					continue;
				}
				if (j < newLayers.size()) {
					// The bitmap was made for the old layer's size: the new layer reloads it.
					LayerImageContainer container = new LayerImageContainer();
					container.photoData = oldContainer.photoData;
					container.bitmapManagerScale = oldContainer.bitmapManagerScale;
					newLayers.get(j).setContainer(container);
					copiedAny = true;
				} else {
					copiedAll = false;
				}
			}
		}
		// For example, another design with no photos at all returns false, because nothing was
		// copied.
		return copiedAny && copiedAll;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * The largest photo size any image layer asks for, or null when there are no image layers.
	 */
	public Dimension getMinRequiredPhotoDimension() {
		int width = 0;
		int height = 0;
		boolean found = false;
		for (Space space : spaces) {
			for (Layer layer : space.getLayers(LayerType.IMAGE)) {
				// Width and height are maxed separately, so layers of 800x600 and 600x900 give
				// 800x900, which no single layer asked for.
				width = Math.max(width, layer.getMinRequiredPhotoWidth());
				height = Math.max(height, layer.getMinRequiredPhotoHeight());
				found = true;
			}
		}
		return found ? new Dimension(width, height) : null;
	}


	public String getProductPreviewBitmapUrl() {
		return productPreviewBitmapUrl;
	}


	public List<Space> getSpaces() {
		return spaces;
	}


	public Space getSpaceTemplate() {
		return spaceTemplate;
	}


	public String getTemplateName() {
		return templateName;
	}


	/**
	 * Sums over spaces only; the template space is not counted.
	 */
	public int getTotalImageLayersCount() {
		int count = 0;
		for (Space space : spaces) {
			count += space.getImageLayersCount();
		}
		return count;
	}


	public int getTotalQuantity() {
		int total = 0;
		for (Space space : spaces) {
			total += space.getQuantity();
		}
		return total;
	}


	/**
	 * Every space counts at least once; while the total is over max, copies are taken away
	 * from the last spaces first.
	 */
	public void normalizeLayerQuantities(int max) {
		// Low quantities are reset before the total is compared with max, so the trim below starts
		// from the corrected total.
		for (Space space : spaces) {
			if (space.getQuantity() < 1) {
				space.resetQuantity();
			}
		}
		// For example, quantities 3, 2, 4 with max 5 (total 9): the last space loses 3 and drops
		// to 1 (total 6), the middle loses 1 and drops to 1 (total 5), and the loop stops. When
		// max is below the number of spaces, every space ends at 1 and the total stays above max.
		for (int i=spaces.size()-1; i>=0 && getTotalQuantity() > max; i--) {
			Space space = spaces.get(i);
			int excess = Math.min(getTotalQuantity() - max, space.getQuantity() - 1);
			space.decrementQuantityBy(excess);
		}
	}


	public void setProductPreviewBitmapUrl(String productPreviewBitmapUrl) {
		this.productPreviewBitmapUrl = productPreviewBitmapUrl;
	}


	/**
	 * Keeps only the given space (one image per upload).
	 */
	public void setSingleSpace(Space space) {
		// A new list is made, so a list obtained earlier from getSpaces no longer reflects this
		// design.
		spaces = new ArrayList<Space>();
		spaces.add(space);
	}


	/**
	 * Drops the preview bitmaps of all layers; they are rebuilt from the photo files when shown.
	 */
	public void stripBitmaps() {
		// Copied so the template can be included without adding it to spaces.
		List<Space> all = new ArrayList<Space>(spaces);
		if (spaceTemplate != null) {
			all.add(spaceTemplate);
		}
		for (Space space : all) {
			// All layers, not only image ones, are visited, since any layer's container may hold a
			// bitmap.
			for (Layer layer : space.getLayers()) {
				if (layer.getContainer() != null) {
					layer.getContainer().bitmap = null;
				}
			}
		}
	}


	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.putOpt("TemplateName", templateName);
			result.putOpt("ProductPreviewBitmapUrl", productPreviewBitmapUrl);
			JSONArray spacesJSON = new JSONArray();
			for (Space space : spaces) {
				// Spaces are written in order, and the JSON constructor reads them back in the
				// same order.
				spacesJSON.put(space.toJson());
			}
			// Spaces is always written, even when empty, while SpaceTemplate is left out when
			// null.
			result.put("Spaces", spacesJSON);
			if (spaceTemplate != null) {
				result.put("SpaceTemplate", spaceTemplate.toJson());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}


	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Must write in the same order as read in the Parcel constructor
		parcel.writeString(templateName);
		parcel.writeString(productPreviewBitmapUrl);
		parcel.writeTypedList(spaces);
		parcel.writeParcelable(spaceTemplate, flags);
	}


	public static final Parcelable.Creator<CustomizeProduct> CREATOR = new Parcelable.Creator<CustomizeProduct>() {
		@Override
		public CustomizeProduct createFromParcel(Parcel parcel) {
			return new CustomizeProduct(parcel);
		}
		@Override
		public CustomizeProduct[] newArray(int size) {
			return new CustomizeProduct[size];
		}
	};
}
