/*
 * Lazily created singleton holding the tools read from the extension registry when it is first
 * constructed. It offers lookup by type and joins path arrays into one platform path-list string.
 * It also installs every tool that is not up to date in one of three ways: background jobs that
 * write to a console, background jobs without a console, or a blocking loop that gathers each
 * installer status.
 */
package fr.ac6.ide.wise.exttools.core;

import fr.ac6.ide.wise.exttools.ExttoolsPlugin;
import fr.ac6.ide.wise.exttools.engine.ExtToolsExtensionLoader;
import fr.ac6.ide.wise.exttools.utils.ExttoolInstaller;

import java.io.File;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.console.MessageConsole;

public class ExttoolManager {

	/**
	 * Created on the first getDefault call; the synchronized accessor keeps concurrent first calls
	 * from building two instances.
	 */
	private static ExttoolManager manager = null;

	private Set<IExternalTool> listExttools;

	private ExttoolManager() {
		setTools(ExtToolsExtensionLoader.loadExtensionsSynchronized());
	}

	public static synchronized ExttoolManager getDefault() {
		if (manager == null)
			manager = new ExttoolManager();

		return manager;
	}

	public Set<IExternalTool> getTools() {
		return listExttools;
	}

	public void setTools(Set<IExternalTool> listExttools) {
		this.listExttools = listExttools;
	}

	/**
	 * Returns the first tool in set iteration order whose type string matches, or null when none
	 * does.
	 */
	public IExternalTool getExtTool(String type) {
		for (IExternalTool exttool : getTools()) {
			if (exttool.getType().equals(type)) {
				return exttool;
			}
		}
		return null;
	}

	/**
	 * Example: {"/a/bin", "/b/bin"} gives "/a/bin:/b/bin" on Unix and uses ";" on Windows. A
	 * single entry is returned as is, and null or empty input gives "".
	 */
	public static String getPathVar(String[] paths) {
		if (paths == null || paths.length < 1)
			return "";
		if (paths.length == 1)
			return paths[0];

		StringBuilder pathBuilder = new StringBuilder();
		for (int i = 0; i < paths.length; i++) {
			pathBuilder.append(paths[i]);
			pathBuilder.append(File.pathSeparatorChar);
		}
		// drop the trailing separator
		pathBuilder.deleteCharAt(pathBuilder.length() - 1);

		return pathBuilder.toString();
	}

	public void installExternalTools() {
		final MessageConsole console = (MessageConsole) ExttoolsPlugin.getConsole("Internal Console");
		final File destFolder = new File(ExttoolsPlugin.getInstallLocation());
		for (final IExternalTool exttool : getTools()) {
			// Each stale tool gets its own job, so installs may run concurrently, and this method
			// returns without waiting for any of them.
			if (!exttool.isUpToDate()) {
				System.out.println(exttool.getName() + " " + exttool.getVersion());
				Job job = new Job("Installing " + exttool.getName() + "...") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						return ExttoolInstaller.install
								(exttool, destFolder, console, monitor);
					}
				};
				// A system job is kept out of the progress UI.
				job.setSystem(true);
				job.schedule();
			}
		}
	}

	public void headlessInstallExternalTools() {
		final File destFolder = new File(ExttoolsPlugin.getInstallLocation());
		for (final IExternalTool exttool : getTools()) {
			if (!exttool.isUpToDate()) {
				Job job = new Job("Installing " + exttool.getName() + "...") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						// A null console means the installer gets nowhere to write output.
						return ExttoolInstaller.install
								(exttool, destFolder, null, monitor);
					}
				};
				job.setSystem(true);
				job.schedule();
			}
		}
	}

	/**
	 * Installs run one after another on the caller's thread and share the one monitor.
	 * MultiStatus.add raises the overall severity to the worst child's, so the result is OK with
	 * no children when every tool is already up to date.
	 */
	public IStatus headlessInstallExternalTools(IProgressMonitor monitor) {
		final File destFolder = new File(ExttoolsPlugin.getInstallLocation());
		MultiStatus status = new MultiStatus("fr.ac6.ide.wise.exttools", IStatus.OK, "Installing external tools", null);
		for (final IExternalTool exttool : getTools()) {
			if (!exttool.isUpToDate())
				status.add(ExttoolInstaller.install(exttool, destFolder, null, monitor));
		}
		return status;
	}

}
