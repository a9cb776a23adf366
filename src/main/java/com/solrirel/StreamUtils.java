/*
 * Copies one stream into another in 1 KB chunks until end of stream, leaving both open and
 * stopping quietly on any exception.
 */
package com.solrirel;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	public static void copy(InputStream src, OutputStream dest) {
		try {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = src.read(buffer, 0, buffer.length)) != -1) {
				dest.write(buffer, 0, read);
			}
		} catch (Exception e) {
		}
	}
}
