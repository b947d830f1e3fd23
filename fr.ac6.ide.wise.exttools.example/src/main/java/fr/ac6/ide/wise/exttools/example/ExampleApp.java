/*
 * Runs as a headless Equinox application. It prints each tool the default manager holds with its
 * name, version, type and up-to-date state. It then installs the tools without a UI and prints
 * them again, so the two listings show what the install changed. Last, it prints each variable in
 * VARIABLES as the platform string variable manager expands it.
 */
package fr.ac6.ide.wise.exttools.example;

import fr.ac6.ide.wise.exttools.core.ExttoolManager;
import fr.ac6.ide.wise.exttools.core.IExternalTool;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Lists the tools this plug-in ships, installs them headless,
 * then prints the dynamic variables that point at them
 */
public class ExampleApp implements IApplication {

	/**
	 * Each name is expanded as ${NAME}, the same form the tests check against the tool roots.
	 */
	private static final String[] VARIABLES = {"ARMGCC_PATH", "FIRMWARE_LOC", "OPENOCD_PATH", "OPENOCD_LIB_PATH", "GNU_COREUTILS_PATH"};

	@Override
	public Object start(IApplicationContext context) throws Exception {
		ExttoolManager manager = ExttoolManager.getDefault();
		printTools(manager);
		manager.headlessInstallExternalTools(new NullProgressMonitor());
		printTools(manager);

		IStringVariableManager variables = VariablesPlugin.getDefault().getStringVariableManager();
		// A variable that cannot be resolved makes the substitution throw, which ends start with
		// that exception instead of returning EXIT_OK.
		for (String name : VARIABLES)
			System.out.println("${" + name + "} = " + variables.performStringSubstitution("${" + name + "}"));
		return IApplication.EXIT_OK;
	}

	private static void printTools(ExttoolManager manager) {
		for (IExternalTool tool : manager.getTools())
			System.out.println(String.format("%s %s (%s): %s", tool.getName(), tool.getVersion(), tool.getType(),
					tool.isUpToDate() ? "up to date" : "not up to date"));
	}

	@Override
	public void stop() {
	}

}
