/*
 * Bundle activator for the external tools plug-in. start and stop set and clear a static instance
 * that the static helpers use to reach the plug-in's log and state location. getConsole finds or
 * adds a named console, and getInstallLocation gives the tools folder under the state location.
 */
package fr.ac6.ide.wise.exttools;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ExttoolsPlugin extends AbstractUIPlugin {

	/**
	 * Null before start and after stop, so log and getInstallLocation work only while the bundle
	 * is active.
	 */
	private static ExttoolsPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static ExttoolsPlugin getDefault() {
		return plugin;
	}

	public static void log(String message) {
		getDefault().getLog().info(message);
	}

	public static void log(Throwable e) {
		getDefault().getLog().error(e.getMessage(), e);
	}

	public static IConsole getConsole(String name) {
		// Reuse the console of that name, else add a new one
		IConsoleManager conMan = ConsolePlugin.getDefault().getConsoleManager();
		for (IConsole console : conMan.getConsoles()) {
			// The first console with an equal name is returned whatever its class, so a cast to
			// MessageConsole relies on no other kind of console taking the name.
			if (console.getName().equals(name))
				return console;
		}
		MessageConsole console = new MessageConsole(name, null);
		conMan.addConsoles(new IConsole[] {console});
		return console;
	}

	public static String getInstallLocation() {
		// The tools are installed in the plug-in's state location
		return getDefault().getStateLocation().append("tools").toOSString();
	}

}
