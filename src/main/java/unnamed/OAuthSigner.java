/*
 * Adds an OAuth 1.0 HMAC-SHA1 Authorization header to an Apache HttpRequest. sign merges the body
 * parameters and the URL query with the oauth_* parameters. It builds the signature base string
 * from the method, the base URI and the sorted encoded parameters, signs it with the consumer and
 * token secrets, and writes the header. Tokens can be replaced between calls through setToken and
 * setTokenSecret, and each call draws a new nonce and timestamp.
 */
package unnamed;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicNameValuePair;

/**
 * Helper class for building OAuth signed HTTP Requests
 */
public class OAuthSigner {
	
	private String token;
	private String tokenSecret;
	private String consumerKey;
	private String consumerSecret;
	/**
	 * This static switch is shared by all instances; when true, sign logs the base string, the
	 * signature and the header.
	 */
	private static boolean debugEnabled = false;
	
	public OAuthSigner(String consumerKey, String consumerSecret,
			String oAuthToken, String Secret) {		
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.token = oAuthToken;
		this.tokenSecret = Secret;
	}
	
	/**
	 * Returns the MAC as hex via ByteEncoder.encodeHex. Both the key and the value are turned into
	 * bytes with the platform default charset.
	 */
	private static String hmacSha1(String value, String key) {
		 byte[] result = null;
		try {
	         // get an hmac_sha1 key from the raw key bytes
	         SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
	 
	         // get an hmac_sha1 Mac instance and initialize with the signing key
	         Mac mac = Mac.getInstance("HmacSHA1");
	         mac.init(signingKey);
	 
	         // compute the hmac on input data bytes
	         byte[] rawHmac = mac.doFinal(value.getBytes());
	         result = rawHmac;
		} catch (Exception e) { 			
			AppLog.error("PictureApp", e.getMessage());			
		}
		return ByteEncoder.encodeHex(result);
	}
	
	/**
	 * Whole seconds since the epoch; the division truncates the milliseconds.
	 */
	private static String timestamp() {
	      return Long.toString(System.currentTimeMillis() / 1000);
   }
	
	private static String nonce() {
	      String toRet;
		try {
			// A decimal integer from 0 to 9999999. If SHA1PRNG is unavailable, the percent-encoded
			// SHA-1 hex of a random UUID is used instead.
			toRet = Integer.toString(SecureRandom.getInstance("SHA1PRNG").nextInt(10000000));
		} catch (NoSuchAlgorithmException e) {			
			toRet = percentEncode(sha1((UUID.randomUUID().toString())));
		}
		return  toRet;
   }
	
	
	/**
	 * Encodes a value as defined by OAuth 1.0 This means:
	 * <ul>
	 * <li>A-Z,a-z,0-9,-,.,_,~ should not be encoded</li>
	 * <li>*,+,%7E should be specially handled.</li>
	 * <li>All other so not encode properly, must be %-encoded.</li>
	 * </ul>
	 * 
	 * @param value
	 *            the value to be encoded.
	 * @return the encoded result or <code>null</code> if <code>value</code>is
	 *         <code>null</code>.
	 */
	public static String percentEncode(String value) {
	       // Example: "a b*~" becomes "a+b*%7E" from URLEncoder and then "a%20b%2A~".
	       if (value != null) {
	           try {
	               String encoded = URLEncoder.encode(value, "UTF-8");
	               encoded = encoded.replace("*", "%2A");
	               encoded = encoded.replace("+", "%20");
	               encoded = encoded.replace("%7E", "~");
	               return encoded;
	           } catch (UnsupportedEncodingException e) {
	               e.printStackTrace();
	           }
	       }
	       return null;
	   }
	
	public static String sha1(String value){
		   byte[] result = null;
			try {
		         // get an SHA-1 digest of the value
		         MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		         // A null value yields the digest of empty input instead of failing.
		         if (value != null) sha1.update(value.getBytes());
		         result = sha1.digest();
			} catch (Exception e) { 			
				AppLog.error("PictureApp", e.getMessage());			
			}
			return ByteEncoder.encodeHex(result);
	}
	
	public void setToken(String st) {
		this.token = st;
	}

	public void sign(HttpRequest request, List<NameValuePair> postValues) {
		Comparator<NameValuePair> comp = new Comparator<NameValuePair>() {
			public int compare(NameValuePair pair1, NameValuePair pair2) {
				return pair1.getName().compareTo(pair2.getName());
			}
		};
		// The caller's list is sorted in place and then receives the query parameters, so this
		// call changes it.
		if (postValues != null) {
			Collections.sort(postValues, comp);
		}else	postValues = new ArrayList<NameValuePair>();
		Uri oUri   = Uri.parse(request.getRequestLine().getUri());
	    String query = oUri.getQuery();
		
		if(query!=null){
			query = query.replaceAll("(\\r|\\n)", "");
			String[] qparams   = query.split("&");
			for(String qp : qparams){
				// Query pairs without '=' are skipped. The limit of 2 keeps any further '=' inside
				// the value, so "a=b=c" gives the name a and the value "b=c".
				String[] nameValue = qp.split("=",2);
				if(nameValue.length==2)
				postValues.add(new BasicNameValuePair(nameValue[0], nameValue[1]));
			}
		}
		
		List<NameValuePair> oauthList = new ArrayList<NameValuePair>();
		oauthList.add(new BasicNameValuePair("oauth_consumer_key", consumerKey));
		oauthList.add(new BasicNameValuePair("oauth_nonce", nonce()));
		oauthList.add(new BasicNameValuePair("oauth_signature_method",
				"HMAC-SHA1"));
		oauthList.add(new BasicNameValuePair("oauth_timestamp", timestamp()));
		// With no token, oauth_token is left out of both the signature and the header.
		if(token!=null) oauthList.add(new BasicNameValuePair("oauth_token", token));
		oauthList.add(new BasicNameValuePair("oauth_version", "1.0"));
		Collections.sort(oauthList, comp);
		
		// Build the signature
		
		List<NameValuePair> dummyPostValues = new ArrayList<NameValuePair>();
		if (postValues != null) {
			for (NameValuePair pair : postValues) {
				dummyPostValues.add(new BasicNameValuePair(percentEncode(pair.getName()), percentEncode(pair.getValue())));
			}
		}
		for (NameValuePair pair : oauthList) {
			dummyPostValues.add(new BasicNameValuePair(percentEncode(pair.getName()), percentEncode(pair.getValue())));
		}
		// Names and values are already encoded, so ordering is by encoded name only.
		// Collections.sort is stable, so equal names keep their insertion order: body, then query,
		// then oauth entries.
		Collections.sort(dummyPostValues, comp);
		StringBuilder postBuilder = new StringBuilder();

		for (NameValuePair pair : dummyPostValues) {
			postBuilder.append("&");
			postBuilder.append(pair.getName());
			postBuilder.append("=");
			postBuilder.append(pair.getValue());
		}
		// The list always holds at least the five oauth entries, so there is always a leading '&'
		// to delete.
		postBuilder.deleteCharAt(0);

		String params = postBuilder.toString();
		// Any request that is neither HttpPost nor HttpPut is signed as GET.
		ApiRequest.Method httpMethod = ApiRequest.Method.GET;
		if (request instanceof HttpPost)
			httpMethod = ApiRequest.Method.POST;
		else if (request instanceof HttpPut)
			httpMethod = ApiRequest.Method.PUT;

		StringBuilder signatureBuilder = new StringBuilder();
		switch (httpMethod) {
		case GET:
			signatureBuilder.append("GET&");
			break;
		case POST:
			signatureBuilder.append("POST&");
			break;
		case PUT:
			signatureBuilder.append("PUT&");
			break;
		default:
			break;
		}
		String modUri       = oUri.toString();
		// Only the part before the first '?' is signed as the base URI. It is percent-encoded as a
		// whole, so ':' and '/' become %3A and %2F.
		modUri              = modUri.split("\\?", 2)[0];
		modUri              = percentEncode(modUri);
		signatureBuilder.append(modUri);
		signatureBuilder.append("&");
		// The already-encoded parameter string is encoded again, so a "%20" in a value appears as
		// "%2520" in the base string, and '=' and '&' are escaped too.
		signatureBuilder.append(Uri.encode(params));
		String signatureBase = signatureBuilder.toString();
		if(debugEnabled) AppLog.debug("***Signature base string***\n"+signatureBase);
		// The key is the encoded consumer secret, then '&', then the encoded token secret. With a
		// null token secret the key ends at the '&'.
		String signingKey = Uri.encode(consumerSecret) + '&';

		if (tokenSecret != null) {
			signingKey += Uri.encode(tokenSecret);
		}
		
		String signature = percentEncode(hmacSha1(signatureBuilder.toString(),
				signingKey));
		if(debugEnabled) AppLog.debug("***Signature:" + signature);

		// oauth_signature is appended after sorting, so it is always the last header entry.
		Collections.sort(oauthList, comp);
		oauthList.add(new BasicNameValuePair("oauth_signature", signature));
		StringBuilder authStringBuilder = new StringBuilder();
		authStringBuilder.append("OAuth ");
		for(NameValuePair pair : oauthList){
			authStringBuilder.append(pair.getName());
			authStringBuilder.append("=\"");
			authStringBuilder.append(pair.getValue());
			authStringBuilder.append("\", ");
		}
		// These two deletions drop the trailing ", " after the last entry, leaving e.g. OAuth
		// oauth_consumer_key="k", ..., oauth_signature="s".
		authStringBuilder.deleteCharAt(authStringBuilder.length()-1);
		authStringBuilder.deleteCharAt(authStringBuilder.length()-1);
		if(debugEnabled) AppLog.debug("***Authorization header***\n"+authStringBuilder.toString());
		request.addHeader("Authorization", authStringBuilder.toString());
		if(debugEnabled) AppLog.debug("***OAuth signing done***");
	}

	public void setTokenSecret(String st) {
		this.tokenSecret = st;
	}

}
