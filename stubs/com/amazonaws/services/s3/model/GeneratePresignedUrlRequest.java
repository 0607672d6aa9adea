// Stand-in for the AWS SDK's com.amazonaws.services.s3.model.GeneratePresignedUrlRequest (see AmazonS3Client).
package com.amazonaws.services.s3.model;

import java.util.Date;

public class GeneratePresignedUrlRequest {

	/**
	 * Bucket and key are fixed once built here, unlike the SDK class, which has setters for both.
	 */
	private final String bucketName;
	private final String key;
	private Date expiration;
	private ResponseHeaderOverrides responseHeaders;

	public GeneratePresignedUrlRequest(String bucketName, String key) {
		this.bucketName = bucketName;
		this.key = key;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getKey() {
		return key;
	}

	public Date getExpiration() {
		return expiration;
	}

	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}

	public ResponseHeaderOverrides getResponseHeaders() {
		return responseHeaders;
	}

	public void setResponseHeaders(ResponseHeaderOverrides responseHeaders) {
		this.responseHeaders = responseHeaders;
	}
}
