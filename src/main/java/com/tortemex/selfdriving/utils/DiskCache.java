/*
 * Opens streams on files named by a key inside one directory, which is given once through open.
 * Both getters check the key first, then build the path from the directory, a separator and the
 * key. The caller owns the returned stream and must close it, and reading a key with no file
 * throws FileNotFoundException.
 */
package com.tortemex.selfdriving.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Disk cache that lets you stream data into and read data out of files
 * named by key in a directory.
 */
public class DiskCache {

	private final File directory;

	public static DiskCache open(File directory) {
		return new DiskCache(directory);
	}

	private DiskCache(File dir) {
		directory = dir;
	}

	/**
	 * FileOutputStream creates the file or truncates an existing one, and the directory itself
	 * must already exist.
	 */
	public OutputStream getCacheOutputStream(String shakey) throws IOException {
		OutputStream os;
		validateKey(shakey);
		if (this.directory == null) {
			throw new IOException("getCacheOutputStream directory null");
		} else {
			final String path = this.directory.getPath() + File.separator
					+ shakey;
			File theFile = new File(path);
			os = new FileOutputStream(theFile);
		}
		return os;
	}

	public InputStream getCacheInputStream(String shakey) throws IOException {
		InputStream is;
		validateKey(shakey);
		if (this.directory == null) {
			throw new IOException("getCacheOutputStream directory null");
		} else {
			final String path = this.directory.getPath() + File.separator
					+ shakey;
			File theFile = new File(path);
			is = new FileInputStream(theFile);
		}
		return is;

	}
	
	/**
	 * A null key throws NullPointerException from contains. Only spaces, line feeds and carriage
	 * returns are rejected.
	 */
	private void validateKey(String key) {
		if (key.contains(" ") || key.contains("\n") || key.contains("\r")) {
			throw new IllegalArgumentException(
					"keys must not contain spaces or newlines: \"" + key + "\"");
		}
	}
}
