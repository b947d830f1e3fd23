package fr.ac6.ide.wise.utils;

import java.io.File;

public class ZipUtils {

	/**
	 * Case-insensitive name check, so "a.ZIP" matches; contents are never opened.
	 */
	public static boolean isZip(File file) {
		// by the file's name
		return file.getName().toLowerCase().endsWith(".zip");
	}

}
