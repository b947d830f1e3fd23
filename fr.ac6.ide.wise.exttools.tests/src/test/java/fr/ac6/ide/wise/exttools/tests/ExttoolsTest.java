package fr.ac6.ide.wise.exttools.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.ide.wise.exttools.ExttoolsPlugin;
import fr.ac6.ide.wise.exttools.core.ExttoolManager;
import fr.ac6.ide.wise.exttools.core.IExternalTool;

import java.io.File;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;

public class ExttoolsTest {

	private static final String GCC_MD5 = "1fd0f043c8532dd4e553221deb8685d9";

	@Test
	public void toolDeclarations() throws Exception {
		Set<IExternalTool> tools = ExttoolManager.getDefault().getTools();
		assertEquals(2, tools.size());
		File data = new File(FileLocator.toFileURL(
				Platform.getBundle("fr.ac6.ide.wise.exttools.tests").getEntry("data")).getPath());

		IExternalTool gcc = tool(IExternalTool.TYPE_COMPILER);
		assertTrue(tools.contains(gcc));
		assertEquals("Test GCC", gcc.getName());
		assertEquals("1.0", gcc.getVersion());
		assertEquals(new File(data, "test-gcc.tar.gz"), gcc.getResource());
		assertTrue(gcc.getResource().isFile());
		assertEquals(new File(installLocation(), "test-gcc"), gcc.getRootDir());
		assertEquals(new File(gcc.getRootDir(), "release"), gcc.getFileMd5());
		assertEquals(GCC_MD5, gcc.getMd5());
		assertArrayEquals(new String[] {gcc.getRootDir() + "/bin"}, gcc.getBinPaths());
		assertNull(gcc.getLibPaths());

		IExternalTool ocd = tool(IExternalTool.TYPE_DEBUGGER);
		assertEquals("Test OpenOCD", ocd.getName());
		assertEquals("2.0", ocd.getVersion());
		assertEquals(new File(data, "test-ocd.zip"), ocd.getResource());
		assertEquals(new File(installLocation(), "test-ocd"), ocd.getRootDir());
		assertEquals(new File(ocd.getRootDir(), "release"), ocd.getFileMd5());
		assertEquals("0b4737e969fa7b7029fdffc6173d5bbb", ocd.getMd5());
		assertArrayEquals(new String[] {ocd.getRootDir() + "/bin"}, ocd.getBinPaths());
		assertEquals(Set.of(ocd.getRootDir() + "/lib", ocd.getRootDir() + "/scripts"), Set.of(ocd.getLibPaths()));
	}

	private static IExternalTool tool(String type) {
		return ExttoolManager.getDefault().getExtTool(type);
	}

	private static File installLocation() {
		return new File(ExttoolsPlugin.getInstallLocation());
	}

}
