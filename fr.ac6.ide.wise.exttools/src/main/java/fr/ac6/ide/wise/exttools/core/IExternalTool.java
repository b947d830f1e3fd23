/*
 * Describes an external tool: its name, version and type, a bundled resource, an install root, an
 * optional checksum file and expected sum, and bin and lib path sets that the getters return as
 * absolute paths. isUpToDate tells callers whether installation is needed.
 */
package fr.ac6.ide.wise.exttools.core;

import java.io.File;
import java.util.Set;

public interface IExternalTool {

	/**
	 * Known values for the type string, which ExttoolManager.getExtTool matches by exact equality.
	 */
	public static final String TYPE_COMPILER = "compiler";
	public static final String TYPE_DEBUGGER = "debugger";
	public static final String TYPE_SYSTEM   = "system";
	public static final String TYPE_SDK      = "sdk";
	public static final String TYPE_OTHER    = "other";

	public String getName();
	public void setName(String name);

	public String getVersion();
	public void setVersion(String version);

	public String getType();
	public void setType(String type);

	public File getResource();
	public void setResource(File resource);

	public File getRootDir();
	public void setRootDir(File rootDir);

	public File getFileMd5();
	public void setFileMd5(File fileMd5);

	public String getMd5();
	public void setMd5(String md5);

	public String[] getBinPaths();
	public void setBinPaths(Set<String> pathSet);

	public String[] getLibPaths();
	public void setLibPaths(Set<String> pathSet);

	public boolean isUpToDate();

}
