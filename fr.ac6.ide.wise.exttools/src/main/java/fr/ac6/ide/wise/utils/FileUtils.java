/*
 * Deletes a file or a whole directory tree. It walks the tree and deletes the paths in reverse
 * sorted order, so each entry goes before its parent.
 */
package fr.ac6.ide.wise.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileUtils {

	public static void delete(Path path) throws IOException {
		// delete the children before their folder
		try (Stream<Path> paths = Files.walk(path)) {
			// For example, dir, dir/sub and dir/sub/f sort in reverse to dir/sub/f, dir/sub, dir.
			for (Path p : paths.sorted(Comparator.reverseOrder()).toArray(Path[]::new))
				Files.delete(p);
		}
	}

	public static void delete(File file) throws IOException {
		delete(file.toPath());
	}

}
