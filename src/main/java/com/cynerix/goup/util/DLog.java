/*
 * Error logging entry point whose e method accepts a tag and message and discards both.
 */
package com.cynerix.goup.util;

public class DLog {

	
	public static void e(String TAG,String data) {
	}
	
}
