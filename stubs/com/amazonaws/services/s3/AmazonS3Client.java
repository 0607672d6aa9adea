// Stand-in for the AWS SDK's com.amazonaws.services.s3.AmazonS3Client: the S3 server can't be had and the
// code names no endpoint, so objects are kept in a local folder (system property "pio.s3.dir", else
// <java.io.tmpdir>/pio-s3/<bucket>/<key>) and presigned URLs point at the stored files.
package com.amazonaws.services.s3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;

public class AmazonS3Client {

	private final BasicAWSCredentials credentials;

	public AmazonS3Client(BasicAWSCredentials credentials) {
		this.credentials = credentials;
	}

	private static File getStorageDir() {
		String dir = System.getProperty("pio.s3.dir");
		return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "pio-s3");
	}

	private static File objectFile(String bucket, String key) {
		return new File(new File(getStorageDir(), bucket), key);
	}

	/**
	 * Copies the file to a local file and returns nothing, whereas the SDK uploads to S3 and
	 * returns a PutObjectResult.
	 */
	public void putObject(PutObjectRequest request) {
		File target = objectFile(request.getBucketName(), request.getKey());
		target.getParentFile().mkdirs();
		byte[] buffer = new byte[8192];
		try {
			InputStream in = new FileInputStream(request.getFile());
			try {
				OutputStream out = new FileOutputStream(target);
				try {
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to store object " + request.getKey(), e);
		}
	}

	/**
	 * Gives an unsigned file: URL, whereas the SDK signs a URL on the S3 host.
	 */
	public URL generatePresignedUrl(GeneratePresignedUrlRequest request) {
		File target = objectFile(request.getBucketName(), request.getKey());
		StringBuilder url = new StringBuilder(target.toURI().toString());
		url.append("?AWSAccessKeyId=").append(credentials.getAWSAccessKeyId());
		if (request.getExpiration() != null) {
			url.append("&Expires=").append(request.getExpiration().getTime() / 1000);
		}
		if (request.getResponseHeaders() != null && request.getResponseHeaders().getContentType() != null) {
			url.append("&response-content-type=").append(request.getResponseHeaders().getContentType().replace("/", "%2F"));
		}
		try {
			return new URL(url.toString());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
}
