/*
 * Resolves the value of a dynamic variable from its name. Each known name picks one tool type from
 * the ExttoolManager default instance and turns that tool's bin or lib paths into a single value
 * through getPathVar. The SDK case uses the root directory's absolute path instead. The argument
 * is never read.
 */
package fr.ac6.ide.wise.exttools.internal.variables;

import fr.ac6.ide.wise.exttools.core.ExttoolManager;
import fr.ac6.ide.wise.exttools.core.IExternalTool;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

/**
 * Resolver dynamic variables declared in the ExttoolsPlugin
 *
 */
public class ExttoolsVariableResolver implements IDynamicVariableResolver {

	/**
	 * @see org.eclipse.core.variables.IDynamicVariableResolver#resolveValue(org.eclipse.core.variables.IDynamicVariable, java.lang.String)
	 */
	@Override
	public String resolveValue(IDynamicVariable variable, String argument) throws CoreException {
		String varName = variable.getName();
		
		// Returned unchanged for an unrecognised name, or when no tool of the wanted type is
		// registered, so callers get an empty string rather than null.
		String varValue = "";
		IExternalTool tool = null;
		
		switch (varName) {
			case "ARMGCC_PATH":
				tool = ExttoolManager.getDefault().getExtTool(IExternalTool.TYPE_COMPILER);
				if (tool != null)
					varValue = ExttoolManager.getPathVar(tool.getBinPaths());
				break;
			case "FIRMWARE_LOC":
				tool = ExttoolManager.getDefault().getExtTool(IExternalTool.TYPE_SDK);
				if (tool != null) varValue = tool.getRootDir().getAbsolutePath();
				break;
			case "OPENOCD_PATH":
				tool = ExttoolManager.getDefault().getExtTool(IExternalTool.TYPE_DEBUGGER);
				if (tool != null)
					varValue = ExttoolManager.getPathVar(tool.getBinPaths());
				break;
			case "OPENOCD_LIB_PATH":
				// Same debugger tool as OPENOCD_PATH, but built from its library paths instead of
				// its binary paths.
				tool = ExttoolManager.getDefault().getExtTool(IExternalTool.TYPE_DEBUGGER);
				if (tool != null)
					varValue = ExttoolManager.getPathVar(tool.getLibPaths());
				break;
			case "GNU_COREUTILS_PATH":
				tool = ExttoolManager.getDefault().getExtTool(IExternalTool.TYPE_SYSTEM);
				if (tool != null)
					varValue = ExttoolManager.getPathVar(tool.getBinPaths());
				break;
		}
		
		return varValue;
	}

}
