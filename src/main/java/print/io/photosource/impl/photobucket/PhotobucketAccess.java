/*
 * Gson data holder for a Photobucket access answer; fromJson fills the fields by reflection and
 * the getters only read them. Keys missing from the JSON leave false or null.
 */
package print.io.photosource.impl.photobucket;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * The backend's answer to a Photobucket login or token refresh: the account's API base URL and
 * its OAuth tokens, or an error flag.
 */
public class PhotobucketAccess {

	@SerializedName("HadError")
	private boolean hadError;

	private String username;

	private String base_api_url;

	/**
	 * The JSON key access_token fills acceess_token; without this annotation Gson would look for a
	 * key spelled like the field.
	 */
	@SerializedName("access_token")
	private String acceess_token;

	private String refresh_token;

	public static PhotobucketAccess fromJson(String json) throws JsonParseException {
		return new Gson().fromJson(json, PhotobucketAccess.class);
	}

	public boolean isHadError() {
		return hadError;
	}

	public String getUsername() {
		return username;
	}

	public String getBase_api_url() {
		return base_api_url;
	}

	public String getAcceess_token() {
		return acceess_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}
}
