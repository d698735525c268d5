/*
 * The endpoint URLs are static finals joined onto BASE when the class loads; without the property
 * they point at local port 8089, where SdkServer binds.
 */
package com.solbevio.bletransfer;

/**
 * The SDK server's addresses. The base address comes from the system property
 * bletransfer.server, read once when this class loads.
 */
public class UrlPath {

	public static final String BASE = System.getProperty("bletransfer.server", "http://127.0.0.1:8089");

	public static final String sdkAuthcation = BASE + "/sdkAuthcation";  //SDK授权
	public static final String macAuthcation = BASE + "/macAuthcation";  //设备授权
	public static final String deviceActiveUpdload = BASE + "/deviceActiveUpdload";  //上传注入记录
}
