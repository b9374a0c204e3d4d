/*
 * Measures a folder by adding up the lengths of every file below it, turns a byte count into a
 * short text with a unit, and deletes a folder's contents depth first, with or without the folder
 * itself.
 */
package com.tortemex.selfdriving.utils;

import java.io.File;
import java.math.BigDecimal;

/**
 * The size of a cache folder, as a number and as text, and its removal.
 */
public class CacheUtils {

	public static long getFolderSize(File file) throws Exception {
		long size = 0;
		File[] children = file.listFiles();
		// listFiles gives null when the path is not a folder or cannot be read, so a plain file
		// counts as its own length and a missing path as 0.
		if (children == null) {
			return file.length();
		}
		for (File child : children) {
			size += child.isDirectory() ? getFolderSize(child) : child.length();
		}
		return size;
	}

	/** The size in Byte, KB, MB, GB or TB; zero is "0.0Byte". */
	public static String getFormatSize(double size) {
		String[] units = { "KB", "MB", "GB", "TB" };
		double kiloByte = size / 1024;
		if (kiloByte < 1) {
			return size + "Byte";
		}
		double value = kiloByte;
		int unit = 0;
		// Each step divides by 1024 up to TB. For example, 5,000,000 bytes is 4882.8 KB, then 4.77
		// MB; a value of 1024 TB or more stays in TB.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[unit];
	}

	/** Deletes what the folder holds, and the folder itself when deleteThisPath is true. */
	public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
		if (filePath == null || filePath.length() == 0) {
			return;
		}
		File file = new File(filePath);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children are always removed with their folders, so the tree empties from the
				// bottom up before this path is handled.
				deleteFolderFile(child.getAbsolutePath(), true);
			}
		}
		if (deleteThisPath) {
			file.delete();
		}
	}
}
