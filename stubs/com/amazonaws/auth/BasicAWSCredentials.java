// Stand-in for the AWS SDK's com.amazonaws.auth.BasicAWSCredentials (the S3 service can't be had here).
package com.amazonaws.auth;

public class BasicAWSCredentials {

	private final String accessKey;
	private final String secretKey;

	public BasicAWSCredentials(String accessKey, String secretKey) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	public String getAWSAccessKeyId() {
		return accessKey;
	}
}
