/*
 * Small static helpers: an RSBException factory, text forms of an HTTP request's headers and
 * request line, an MD5 digest of a byte range, and two writers that blank per-file record files.
 * The digest and record helpers swallow every exception. The digest returns null on failure, and
 * the record writers silently do nothing.
 */
package belvomex.as2ops;

import PelvaLix.As2Util;
import PelvaLix.FileProcessor;

import java.security.MessageDigest;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import belvomex.RSBContext;
import belvomex.RSBException;

class As2Utils {

	public static RSBException createException(String code, String message) {
		return new RSBException(code, message);
	}

	/**
	 * Writes one "name:value\r\n" line per header name; getHeader gives only the first value of a
	 * repeated header.
	 */
	public static String dumpHeaders(final HttpServletRequest request) throws Exception {
		StringBuffer sb = new StringBuffer();
		Enumeration headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String key = (String) headerNames.nextElement();
			sb.append(key + ":" + request.getHeader(key) + "\r\n");
		}
		return sb.toString();
	}

	public static String formatLine(final HttpServletRequest request) {
		return request.getMethod() + " " + request.getRequestURI() + " " + request.getProtocol();
	}

	/**
	 * Returns null when data is null, when off + len runs past the end, or when hashing throws.
	 */
	public static byte[] md5Digest(byte[] data, int off, int len) {
		if (data == null || data.length < off + len)
			return null;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data, off, len);
			return md.digest();
		} catch (Exception e) {
		}

		return null;
	}

	public static void deleteFilenameRecord(RSBContext context, String recordDir, String fileName) {
		try {
			if (context == null || As2Util.isEmpty(fileName) || !As2Util.exists(recordDir) || !As2Util.isDirectory(recordDir))
				return;

			FileProcessor.writeText(context, As2Util.combinePath(recordDir, As2Util.getFileName(context, fileName) + ".filename"), "", false);
		} catch (Exception e) {
		}
	}

	/**
	 * Same rules as deleteFilenameRecord, but for the ".attachment" record.
	 */
	public static void deleteAttachmentRecord(RSBContext context, String recordDir, String fileName) {
		try {
			if (context == null || As2Util.isEmpty(fileName) || !As2Util.exists(recordDir) || !As2Util.isDirectory(recordDir))
				return;

			FileProcessor.writeText(context, As2Util.combinePath(recordDir, As2Util.getFileName(context, fileName) + ".attachment"), "", false);
		} catch (Exception e) {
		}
	}
}
