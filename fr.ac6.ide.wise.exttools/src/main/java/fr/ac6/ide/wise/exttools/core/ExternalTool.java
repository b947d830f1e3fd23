/*
 * Holds the description of one external tool, filled in through setters, and turns its relative
 * bin and lib entries into absolute paths by prefixing each with the root directory. isUpToDate
 * decides whether the tool still needs installing. A missing root, or a root that is not a
 * directory, means it does. When both a checksum file and an expected sum are set, the file's MD5
 * hash must also match. The root directory must be set before the path getters or isUpToDate are
 * called.
 */
package fr.ac6.ide.wise.exttools.core;

import fr.ac6.ide.wise.utils.MD5Utils;

import java.io.File;
import java.util.Set;

public class ExternalTool implements IExternalTool {

	private String name;
	private String version;
	private String type;
	private File resourceFile;
	private File rootDir;
	/**
	 * File under the root directory whose hash is compared with md5sum; stays null when the
	 * descriptor gave no checksum.
	 */
	private File fileMd5;
	private String md5sum;
	private Set<String> binPathSet;
	private Set<String> libPathSet;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public File getResource() {
		return resourceFile;
	}

	@Override
	public void setResource(File srcFile) {
		this.resourceFile = srcFile;
	}

	@Override
	public File getRootDir() {
		return rootDir;
	}

	@Override
	public void setRootDir(File rootDir) {
		this.rootDir = rootDir;
	}

	@Override
	public File getFileMd5() {
		return fileMd5;
	}

	@Override
	public void setFileMd5(File fileMd5) {
		this.fileMd5 = fileMd5;
	}

	@Override
	public String getMd5() {
		return md5sum;
	}

	@Override
	public void setMd5(String md5sum) {
		this.md5sum = md5sum;
	}

	@Override
	public String[] getBinPaths() {
		// absolute paths
		if (binPathSet == null || binPathSet.size() == 0)
			return null;

		// Array order follows the set's iterator. Example: root /opt/tools/gcc and entry "bin"
		// give "/opt/tools/gcc/bin" on Unix; an empty or null set gives null rather than an empty
		// array.
		String[] binPaths = new String[binPathSet.size()];
		int i = 0;
		for (String binPath : binPathSet) {
			binPaths[i] = getRootDir().getAbsolutePath() + File.separatorChar + binPath;
			i++;
		}

		return binPaths;
	}

	@Override
	public void setBinPaths(Set<String> pathSet) {
		this.binPathSet = pathSet;
	}

	@Override
	public String[] getLibPaths() {
		// absolute paths
		if (libPathSet == null || libPathSet.size() == 0)
			return null;

		String[] libPaths = new String[libPathSet.size()];
		int i = 0;
		for (String libPath : libPathSet) {
			libPaths[i] = getRootDir().getAbsolutePath() + File.separatorChar + libPath;
			i++;
		}

		return libPaths;
	}

	@Override
	public void setLibPaths(Set<String> pathSet) {
		this.libPathSet = pathSet;
	}

	@Override
	public boolean isUpToDate() {

		if (!getRootDir().exists())
			return false;

		if (!getRootDir().isDirectory())
			return false;

		// Without a checksum reference, an existing root directory alone counts as installed.
		if (getFileMd5() == null || getMd5() == null)
			return true;

		String md5sum = MD5Utils.hash(getFileMd5());
		// Exact, case-sensitive string comparison, so the expected sum must be written in the same
		// form MD5Utils.hash returns.
		return ( getMd5().equals(md5sum) );
	}

}
