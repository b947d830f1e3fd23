package fr.ac6.ide.wise.exttools.example;

import fr.ac6.ide.wise.exttools.core.ExttoolManager;

import org.eclipse.ui.IStartup;

/**
 * Installs the tools this plug-in ships when the workbench starts
 */
public class ExampleStartup implements IStartup {

	@Override
	public void earlyStartup() {
		// Schedules one background job per out-of-date tool and returns at once, so workbench
		// startup does not wait for the extraction.
		ExttoolManager.getDefault().installExternalTools();
	}

}
