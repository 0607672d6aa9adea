/*
 * Wraps a PhotoData with the extra state kept for a selected photo, and moves it three ways: built
 * from a picked photo, saved and restored through toJson and the JSONObject constructor, and
 * passed between components in a Parcel. The id derived from the image URL is the photo's
 * identity: equals and hashCode use only that id, so two objects for the same URL match in sets
 * and lists. Width and height may change later, while originalWidth and originalHeight keep the
 * values given at construction.
 */
package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.piopublic.PhotoData;

/**
 * A selected photo as the SDK keeps it: where it comes from (image URL, photo source service id),
 * its unique id (names the local copy <uniqueId>.jpg), the URL it was uploaded to, its original
 * and current size, its index in the selection and its local thumbnail.
 */
public class GenericPhoto extends PhotoData implements Parcelable {

	/**
	 * JSON keys shared by toJson and the JSONObject constructor; renaming one here changes both
	 * sides, and photos already saved under the old key then read back with defaults.
	 */
	private static final String JSON_IMAGE_URL = "imageUrl";
	private static final String JSON_THUMBNAIL_URL = "thumbnailUrl";
	private static final String JSON_WIDTH = "width";
	private static final String JSON_HEIGHT = "height";
	private static final String JSON_INDEX_OF_PHOTO = "indexOfPhoto";
	private static final String JSON_UNIQUE_ID = "uniqueId";
	private static final String JSON_UPLOADED_IMAGE_URL = "uploadedImageUrl";
	private static final String JSON_ORIGINAL_WIDTH = "originalWidth";
	private static final String JSON_ORIGINAL_HEIGHT = "originalHeight";
	private static final String JSON_LOCAL_THUMBNAIL_URL = "localThumbnailUrl";
	private static final String JSON_SERVICE = "service";
	private static final String JSON_PUBLIC_URL = "imageUrlPubliclyAccessible";

	private int uniqueId;
	private String uploadedImageUrl;
	private int originalWidth;
	private int originalHeight;
	private String localThumbnailUrl;
	private int service;
	private boolean imageUrlPubliclyAccessible;

	/**
	 * The given size is copied into originalWidth and originalHeight, so later size changes keep
	 * the starting values, and uniqueId is derived from imageUrl so the same URL always yields the
	 * same id.
	 */
	public GenericPhoto(String imageUrl, String thumbnailUrl, int width, int height, boolean imageUrlPubliclyAccessible, int service,
			int indexOfPhoto) {
		super(imageUrl, thumbnailUrl, width, height);
		this.originalWidth = width;
		this.originalHeight = height;
		this.imageUrlPubliclyAccessible = imageUrlPubliclyAccessible;
		this.service = service;
		this.indexOfPhoto = indexOfPhoto;
		this.uniqueId = createUniqueId(imageUrl);
	}

	/**
	 * A photo picked from a photo source; web (http/https) URLs count as publicly accessible.
	 */
	public GenericPhoto(PhotoData photo, int service, int indexOfPhoto) {
		// isWebUrl must be static because it runs inside the this(...) call, before the object
		// exists; a null or non-http image URL counts as not publicly accessible.
		this(photo.getImageUrl(), photo.getThumbnailUrl(), photo.getWidth(), photo.getHeight(), isWebUrl(photo.getImageUrl()), service,
				indexOfPhoto);
	}

	/**
	 * Missing keys fall back as follows: strings become null, sizes and service become 0,
	 * indexOfPhoto becomes -1, and the public flag becomes false. A missing id is recomputed from
	 * imageUrl, so JSON without an id still gives the same id as a freshly built photo.
	 */
	public GenericPhoto(JSONObject json) {
		imageUrl = json.optString(JSON_IMAGE_URL, null);
		thumbnailUrl = json.optString(JSON_THUMBNAIL_URL, null);
		width = json.optInt(JSON_WIDTH);
		height = json.optInt(JSON_HEIGHT);
		indexOfPhoto = json.optInt(JSON_INDEX_OF_PHOTO, -1);
		uniqueId = json.optInt(JSON_UNIQUE_ID, createUniqueId(imageUrl));
		uploadedImageUrl = json.optString(JSON_UPLOADED_IMAGE_URL, null);
		originalWidth = json.optInt(JSON_ORIGINAL_WIDTH);
		originalHeight = json.optInt(JSON_ORIGINAL_HEIGHT);
		localThumbnailUrl = json.optString(JSON_LOCAL_THUMBNAIL_URL, null);
		service = json.optInt(JSON_SERVICE);
		imageUrlPubliclyAccessible = json.optBoolean(JSON_PUBLIC_URL);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing either order alone
	 * assigns values to the wrong fields.
	 */
	private GenericPhoto(Parcel in) {
		imageUrl = in.readString();
		thumbnailUrl = in.readString();
		width = in.readInt();
		height = in.readInt();
		indexOfPhoto = in.readInt();
		uniqueId = in.readInt();
		uploadedImageUrl = in.readString();
		originalWidth = in.readInt();
		originalHeight = in.readInt();
		localThumbnailUrl = in.readString();
		service = in.readInt();
		// The flag travels as 1 or 0, and any value other than 1 reads back as false.
		imageUrlPubliclyAccessible = in.readInt() == 1;
	}

	private static boolean isWebUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/**
	 * The same image URL always gives the same non-negative id, so a photo keeps its local file.
	 */
	private static int createUniqueId(String imageUrl) {
		// String.hashCode can be negative, so the mask clears the sign bit. For example, a hash of
		// -5 (0xFFFFFFFB) becomes 0x7FFFFFFB, which is 2147483643. A null URL gives 0.
		return imageUrl == null ? 0 : imageUrl.hashCode() & 0x7fffffff;
	}

	public int getUniqueId() {
		return uniqueId;
	}

	public String getUploadedImageUrl() {
		return uploadedImageUrl;
	}

	public void setUploadedImageUrl(String uploadedImageUrl) {
		this.uploadedImageUrl = uploadedImageUrl;
	}

	public int getOriginalWidth() {
		return originalWidth;
	}

	public void setOriginalWidth(int originalWidth) {
		this.originalWidth = originalWidth;
	}

	public int getOriginalHeight() {
		return originalHeight;
	}

	public void setOriginalHeight(int originalHeight) {
		this.originalHeight = originalHeight;
	}

	public String getLocalThumbnailUrl() {
		return localThumbnailUrl;
	}

	public void setLocalThumbnailUrl(String localThumbnailUrl) {
		this.localThumbnailUrl = localThumbnailUrl;
	}

	public int getService() {
		return service;
	}

	public boolean isImageUrlPubliclyAccessible() {
		return imageUrlPubliclyAccessible;
	}

	/**
	 * putOpt leaves out null strings, and the JSONObject constructor turns those absent keys back
	 * into null. If put throws a JSONException, the keys written before it are still returned.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_IMAGE_URL, imageUrl);
			json.putOpt(JSON_THUMBNAIL_URL, thumbnailUrl);
			json.put(JSON_WIDTH, width);
			json.put(JSON_HEIGHT, height);
			json.put(JSON_INDEX_OF_PHOTO, indexOfPhoto);
			json.put(JSON_UNIQUE_ID, uniqueId);
			json.putOpt(JSON_UPLOADED_IMAGE_URL, uploadedImageUrl);
			json.put(JSON_ORIGINAL_WIDTH, originalWidth);
			json.put(JSON_ORIGINAL_HEIGHT, originalHeight);
			json.putOpt(JSON_LOCAL_THUMBNAIL_URL, localThumbnailUrl);
			json.put(JSON_SERVICE, service);
			json.put(JSON_PUBLIC_URL, imageUrlPubliclyAccessible);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public boolean equals(Object o) {
		// Only uniqueId is compared, which matches hashCode. Two photos with the same image URL
		// but a different index or size are therefore equal.
		return o instanceof GenericPhoto && ((GenericPhoto) o).uniqueId == uniqueId;
	}

	@Override
	public int hashCode() {
		return uniqueId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order must stay in step with the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imageUrl);
		dest.writeString(thumbnailUrl);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(indexOfPhoto);
		dest.writeInt(uniqueId);
		dest.writeString(uploadedImageUrl);
		dest.writeInt(originalWidth);
		dest.writeInt(originalHeight);
		dest.writeString(localThumbnailUrl);
		dest.writeInt(service);
		dest.writeInt(imageUrlPubliclyAccessible ? 1 : 0);
	}

	public static final Parcelable.Creator<GenericPhoto> CREATOR = new Parcelable.Creator<GenericPhoto>() {
		@Override
		public GenericPhoto createFromParcel(Parcel source) {
			return new GenericPhoto(source);
		}

		@Override
		public GenericPhoto[] newArray(int size) {
			return new GenericPhoto[size];
		}
	};
}
