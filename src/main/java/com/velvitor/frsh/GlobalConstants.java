/*
 * Holds the server base URL that request paths are appended to, and a version string.
 */
package com.velvitor.frsh;

public class GlobalConstants {
	
	public static final String DOMAIN  = "https://grocer.example/";
	public static final String APP_VERSION  = "33";

}
