/*
 * Hashes a file's whole contents, read into memory at once, with MD5 and returns the lowercase hex
 * digest.
 */
package fr.ac6.ide.wise.utils;

import fr.ac6.ide.wise.exttools.ExttoolsPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class MD5Utils {

	public static String hash(File file) {
		// lowercase hex digest, as md5sum prints it
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return HexFormat.of().formatHex(md5.digest(Files.readAllBytes(file.toPath())));
		} catch (IOException | NoSuchAlgorithmException e) {
			ExttoolsPlugin.log(e);
			// Errors are logged, and callers must handle a null result instead of an exception.
			return null;
		}
	}

}
