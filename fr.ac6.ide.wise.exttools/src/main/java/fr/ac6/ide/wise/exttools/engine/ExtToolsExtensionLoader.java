/*
 * Builds ExternalTool objects from contributions to the tools extension point. It reads each
 * "exttool" element's attributes and resolves its resource path inside the contributing bundle to
 * a local file. The root directory and the optional checksum file are placed under the plugin's
 * install location. Semicolon-separated bin and lib lists become sets. Elements whose resource
 * resolution throws are logged and skipped, other element names are ignored, and null is returned
 * only when the extension point is not registered.
 */
package fr.ac6.ide.wise.exttools.engine;

import fr.ac6.ide.wise.exttools.ExttoolsPlugin;
import fr.ac6.ide.wise.exttools.core.ExternalTool;
import fr.ac6.ide.wise.exttools.core.IExternalTool;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class ExtToolsExtensionLoader {

	private static final String ELEMENT_TOOL = "exttool";

	private static final String TOOL_RESOURCE = "resource";
	private static final String TOOL_NAME = "name";
	private static final String TOOL_VERSION = "version";
	private static final String TOOL_TYPE = "type";

	private static final String TOOL_ROOTDIR = "rootDir";
	/**
	 * Attribute format is "relativePath=sum", with the path taken relative to the tool's root
	 * directory.
	 */
	private static final String TOOL_RELEASE_MD5 = "releaseMd5";

	private static final String TOOL_BIN_PATHS = "binPaths";
	private static final String TOOL_LIB_PATHS = "libPaths";
	/**
	 * Passed to String.split as a regular expression; ";" has no special meaning there.
	 */
	private static final String PATH_SEPARATOR = ";";

	private static final String EXTENSION_POINT_ID = "fr.ac6.ide.wise.exttools.tools";

	synchronized public static Set<IExternalTool> loadExtensionsSynchronized() {
		// use Eclipse's extension registry to retrieve
		// 'fr.ac6.ide.wise.exttools.tools'
		IExtensionPoint extensionPoint = Platform.getExtensionRegistry()
				.getExtensionPoint(EXTENSION_POINT_ID);

		// Callers can tell an unregistered extension point (null) from one with no contributions
		// (empty set).
		if (extensionPoint == null)
			return null;

		IExtension[] extensions = extensionPoint.getExtensions();
		Set<IExternalTool> listExtTools = new HashSet<IExternalTool>();

		if (extensions != null) {
			// For each extension for 'fr.ac6.ide.wise.exttools.tools' :
			for (int i = 0; i < extensions.length; i++) {
				IExtension extension = extensions[i];
				// Browse all extension's elements
				IConfigurationElement[] elements = extension.getConfigurationElements();
				for (int k = 0; k < elements.length; k++) {

					IConfigurationElement element = elements[k];

					if (element.getName().equals(ELEMENT_TOOL)) {
						try {
							String contributor = element.getNamespaceIdentifier();
							String resource = element.getAttribute(TOOL_RESOURCE);
							String name = element.getAttribute(TOOL_NAME);
							String version = element.getAttribute(TOOL_VERSION);
							String type = element.getAttribute(TOOL_TYPE);

							String rootDirPath = element.getAttribute(TOOL_ROOTDIR);
							String releaseMd5attr = element.getAttribute(TOOL_RELEASE_MD5);

							String binPaths = element.getAttribute(TOOL_BIN_PATHS);
							String libPaths = element.getAttribute(TOOL_LIB_PATHS);

							// A missing bundle or path yields null here rather than an exception,
							// so the tool is still added with a null resource.
							File srcFile = getResource(contributor, resource);
							File rootDirFile = getToolFile(rootDirPath);

							IExternalTool tool = new ExternalTool();
							
							tool.setName(name);
							tool.setVersion(version);
							tool.setType(type);
							tool.setResource(srcFile);
							tool.setRootDir(rootDirFile);
							
							// Example: "bin/gcc=abc123" sets the file to rootDir/bin/gcc and the
							// sum to abc123. A value with no "=" or with more than one gives a
							// part count other than two, so no checksum is set and isUpToDate
							// checks only the root.
							if ((releaseMd5attr != null) && (!releaseMd5attr.isEmpty())) {
								String[] releaseMd5 = releaseMd5attr.split("=");
								if (releaseMd5.length == 2) {
									String md5FilePath = releaseMd5[0];
									String md5FileSum = releaseMd5[1];
									File md5File= getToolFile(rootDirFile, md5FilePath);
									tool.setFileMd5(md5File);
									tool.setMd5(md5FileSum);
								}
							}
							tool.setBinPaths(getPathSet(binPaths));
							tool.setLibPaths(getPathSet(libPaths));

							// ExternalTool does not override equals, so every element read becomes
							// its own set entry.
							listExtTools.add(tool);

						} catch (IOException e) {
							ExttoolsPlugin.log(e);
						} catch (URISyntaxException e) {
							ExttoolsPlugin.log(e);
						}
					}
				}
			}
		}
		return listExtTools;
	}

	public static File getResource(String contributor, String path) throws IOException,
			URISyntaxException {
		// The contributing element's namespace identifier is used as the bundle symbolic name.
		Bundle b = Platform.getBundle(contributor);

		if (b == null) {
			ExttoolsPlugin
					.log("Unable to find contributor bundle: " + contributor);
			return null;
		}

		URL url = b.getResource(path);

		if (url == null) {
			ExttoolsPlugin.log(String.format("The provided path does not exist [%s]",
					path));
			return null;
		}

		// toFileURL gives a file: URL, extracting the entry to a cache when the bundle is packed.
		// Rebuilding it with the multi-argument URI constructor escapes characters such as spaces,
		// which new File(URI) needs.
		URL resolvedFileURL = FileLocator.toFileURL(url);
		URI resolvedURI = new URI(resolvedFileURL.getProtocol(),
				resolvedFileURL.getPath(), null);

		return new File(resolvedURI);
	}

	/**
	 * Creates the install location if it is absent; the mkdirs result is not checked.
	 */
	public static File getToolFile(String path) {
		File installDir = new File(ExttoolsPlugin.getInstallLocation());
		if (!installDir.exists())
			installDir.mkdirs();

		return getToolFile(installDir, path);
	}

	public static File getToolFile(File parentFile, String path) {
		try {
			URI parentURI = parentFile.toURI();
			// Only spaces are escaped, e.g. "my tool" becomes "my%20tool". Other characters that
			// are illegal in a URI raise URISyntaxException, which is logged, and null is
			// returned.
			URI fileURI = new URI(parentURI.toString() + "/"
					+ path.replaceAll(" ", "%20"));
			return new File(fileURI);
		} catch (URISyntaxException e) {
			ExttoolsPlugin.log(e);
		}

		return null;
	}

	/**
	 * Example: "bin;usr/bin" gives {"bin", "usr/bin"}. Null or empty input gives an empty set,
	 * which the tool's path getters then report as null. The split keeps empty middle entries, so
	 * "a;;b" also adds "".
	 */
	private static Set<String> getPathSet(String pathsString) {
		Set<String> paths = new HashSet<>();

		if ((pathsString == null) || (pathsString.isEmpty()))
			return paths;

		if (pathsString.contains(PATH_SEPARATOR)) {
			for (String path : pathsString.split(PATH_SEPARATOR)) {
				paths.add(path);
			}
			return paths;
		}

		paths.add(pathsString);
		return paths;
	}

}
