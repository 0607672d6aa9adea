// Stand-in for the AWS SDK's com.amazonaws.services.s3.model.ResponseHeaderOverrides (see AmazonS3Client).
package com.amazonaws.services.s3.model;

public class ResponseHeaderOverrides {

	private String contentType;

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}
}
