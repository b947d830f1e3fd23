package fr.ac6.ide.wise.utils;

import java.io.File;

public class TarUtils {

	/**
	 * Case-insensitive name check, so "a.TGZ" matches; contents are never read.
	 */
	public static boolean isTarball(File file) {
		// by the file's name: plain or compressed tar
		return file.getName().toLowerCase().matches(".*\\.(tar|tar\\.gz|tgz|tar\\.bz2|tbz2|tar\\.xz|txz)");
	}

}
