/*
 * Tests the external tools plug-in against two fixture tools declared by the test bundle: a
 * compiler and a debugger, whose archives sit in the bundle's data folder. Before each test,
 * cleanInstallLocation deletes and recreates the install location, so install state never carries
 * over between tests. The tests cover the declared fields, the rule that makes a tool up to date,
 * headless and workbench installs with the .versions lines they leave, installer failures,
 * uninstall and the dynamic variables. Checks that depend on console output poll through waitFor,
 * which keeps the UI event loop running while it waits.
 */
package fr.ac6.ide.wise.exttools.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.ide.wise.exttools.ExttoolsPlugin;
import fr.ac6.ide.wise.exttools.core.ExternalTool;
import fr.ac6.ide.wise.exttools.core.ExttoolManager;
import fr.ac6.ide.wise.exttools.core.IExternalTool;
import fr.ac6.ide.wise.exttools.utils.ExttoolInstaller;
import fr.ac6.ide.wise.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ExttoolsTest {

	/**
	 * Expected digest of the compiler's release file. upToDateRule writes "test-gcc 1.0\n" into
	 * that file and expects it to match this value.
	 */
	private static final String GCC_MD5 = "1fd0f043c8532dd4e553221deb8685d9";

	@BeforeEach
	public void cleanInstallLocation() throws IOException {
		File install = installLocation();
		if (install.exists())
			FileUtils.delete(install);
		// The empty root must exist because upToDateRule writes the compiler's root as a file
		// directly inside it.
		install.mkdirs();
	}

	@Test
	public void toolDeclarations() throws Exception {
		Set<IExternalTool> tools = ExttoolManager.getDefault().getTools();
		// Exactly two tools are declared, so adding a fixture breaks this count and the two-line
		// .versions checks below.
		assertEquals(2, tools.size());
		File data = new File(FileLocator.toFileURL(
				Platform.getBundle("fr.ac6.ide.wise.exttools.tests").getEntry("data")).getPath());

		IExternalTool gcc = tool(IExternalTool.TYPE_COMPILER);
		assertTrue(tools.contains(gcc));
		assertEquals("Test GCC", gcc.getName());
		assertEquals("1.0", gcc.getVersion());
		assertEquals(new File(data, "test-gcc.tar.gz"), gcc.getResource());
		assertTrue(gcc.getResource().isFile());
		// The root is the install location plus a folder named after the tool, not a path taken
		// from the archive.
		assertEquals(new File(installLocation(), "test-gcc"), gcc.getRootDir());
		assertEquals(new File(gcc.getRootDir(), "release"), gcc.getFileMd5());
		assertEquals(GCC_MD5, gcc.getMd5());
		assertArrayEquals(new String[] {gcc.getRootDir() + "/bin"}, gcc.getBinPaths());
		// The compiler declares no library paths, and getLibPaths gives null rather than an empty
		// array.
		assertNull(gcc.getLibPaths());

		IExternalTool ocd = tool(IExternalTool.TYPE_DEBUGGER);
		assertEquals("Test OpenOCD", ocd.getName());
		assertEquals("2.0", ocd.getVersion());
		assertEquals(new File(data, "test-ocd.zip"), ocd.getResource());
		assertEquals(new File(installLocation(), "test-ocd"), ocd.getRootDir());
		assertEquals(new File(ocd.getRootDir(), "release"), ocd.getFileMd5());
		assertEquals("0b4737e969fa7b7029fdffc6173d5bbb", ocd.getMd5());
		assertArrayEquals(new String[] {ocd.getRootDir() + "/bin"}, ocd.getBinPaths());
		// The two lib paths are compared as sets, so their order does not matter.
		assertEquals(Set.of(ocd.getRootDir() + "/lib", ocd.getRootDir() + "/scripts"), Set.of(ocd.getLibPaths()));
	}

	@Test
	public void upToDateRule() throws Exception {
		IExternalTool gcc = tool(IExternalTool.TYPE_COMPILER);
		// The cases run in order: root missing, root as a plain file, root empty with no digest
		// declared, then a declared digest checked against a missing, matching and changed release
		// file.
		assertFalse(gcc.isUpToDate(), "rootDir missing");
		Files.writeString(gcc.getRootDir().toPath(), "no directory");
		assertFalse(gcc.isUpToDate(), "rootDir is a file");
		// Replaces the plain file with an empty directory; && skips mkdir if the delete fails.
		assertTrue(gcc.getRootDir().delete() && gcc.getRootDir().mkdir());

		ExternalTool undeclared = new ExternalTool();
		undeclared.setRootDir(gcc.getRootDir());
		// A tool that declares no digest counts as up to date as soon as its root directory
		// exists.
		assertTrue(undeclared.isUpToDate(), "no releaseMd5 declared");

		assertFalse(gcc.isUpToDate(), "release file missing");
		Files.writeString(gcc.getFileMd5().toPath(), "test-gcc 1.0\n");
		assertTrue(gcc.isUpToDate(), "release file matches " + GCC_MD5);
		Files.writeString(gcc.getFileMd5().toPath(), "test-gcc 1.1\n");
		assertFalse(gcc.isUpToDate(), "release file changed");
	}

	@Test
	public void headlessInstall() throws Exception {
		ExttoolManager.getDefault().headlessInstallExternalTools(new NullProgressMonitor());

		for (IExternalTool tool : ExttoolManager.getDefault().getTools())
			assertTrue(tool.isUpToDate(), tool.getName());
		assertTrue(new File(tool(IExternalTool.TYPE_COMPILER).getRootDir(), "bin/test-gcc").canExecute());
		assertTrue(new File(tool(IExternalTool.TYPE_DEBUGGER).getRootDir(), "scripts/board.cfg").isFile());
		// A headless install leaves one .versions line per extracted tool, naming the tool, its
		// version and its archive.
		List<String> versions = versions();
		assertEquals(2, versions.size(), versions.toString());
		assertTrue(versions.stream().anyMatch(l -> l.startsWith("Test GCC 1.0: extracted 'test-gcc.tar.gz'")));
		assertTrue(versions.stream().anyMatch(l -> l.startsWith("Test OpenOCD 2.0: extracted 'test-ocd.zip'")));
	}

	@Test
	public void installInWorkbench() throws Exception {
		ExttoolManager.getDefault().installExternalTools();
		// getConsole returns the existing console of that name or adds one; the cast relies on it
		// being a MessageConsole.
		MessageConsole console = (MessageConsole) ExttoolsPlugin.getConsole("Internal Console");

		// The workbench install does not finish before this call returns, so this waits up to 20
		// seconds for both version lines and the listed files.
		waitFor(() -> versions().size() == 2 && console.getDocument().get().contains("test-ocd/lib/libocd.txt")
				&& console.getDocument().get().contains("test-gcc/bin/test-gcc"));
		String text = console.getDocument().get();
		assertTrue(text.contains("Installing 'Test GCC' ... extracting 'test-gcc.tar.gz'"), text);
		// tar --verbose lists the entries, the zip extraction prints its files
		assertTrue(text.contains("test-gcc/bin/test-gcc"), text);
		assertTrue(text.contains("test-ocd/lib/libocd.txt"), text);
		for (IExternalTool tool : ExttoolManager.getDefault().getTools())
			assertTrue(tool.isUpToDate(), tool.getName());
	}

	@Test
	public void installErrors() throws Exception {
		// A private temp directory keeps these broken archives and their dest outside the install
		// location.
		Path base = Files.createTempDirectory("exttools");
		File dest = base.resolve("dest").toFile();

		// a corrupt tarball: tar fails, the destination is deleted
		File tarball = base.resolve("corrupt.tar.gz").toFile();
		Files.writeString(tarball.toPath(), "no tarball");
		assertTrue(dest.mkdir());
		// archiveTool sets only a name and a resource; the console argument is null here.
		IStatus status = ExttoolInstaller.install(archiveTool(tarball), dest, null, new NullProgressMonitor());
		assertEquals(IStatus.ERROR, status.getSeverity());
		// The failed install removes the dest folder it was given, even though dest existed
		// beforehand.
		assertFalse(dest.exists());

		// a zip entry that leaves the destination is refused
		File zip = base.resolve("evil.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The entry name climbs one level out of dest, so extracting it would write
			// base/evil.txt.
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write("evil".getBytes());
		}
		// dest was removed by the previous failure, so it is created again for the second case.
		assertTrue(dest.mkdir());
		status = ExttoolInstaller.install(archiveTool(zip), dest, null, new NullProgressMonitor());
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertFalse(base.resolve("evil.txt").toFile().exists());
		assertFalse(dest.exists());
		// Cleanup runs only when every assertion above passes.
		FileUtils.delete(base);
	}

	@Test
	public void uninstall() throws Exception {
		ExttoolManager.getDefault().headlessInstallExternalTools(new NullProgressMonitor());
		IExternalTool gcc = tool(IExternalTool.TYPE_COMPILER);
		assertTrue(gcc.isUpToDate());
		MessageConsole console = new MessageConsole("Uninstall", null);
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] {console});

		// The console is passed in explicitly, so its output can be checked without using the
		// shared Internal Console.
		IStatus status = ExttoolInstaller.uninstall(gcc, gcc.getRootDir(), console, new NullProgressMonitor());
		assertTrue(status.isOK());
		assertFalse(gcc.getRootDir().exists());
		// Uninstalling the compiler removes only its root; the debugger remains up to date.
		assertTrue(tool(IExternalTool.TYPE_DEBUGGER).isUpToDate());
		waitFor(() -> console.getDocument().get().contains("Uninstalling 'Test GCC'"));
		assertTrue(console.getDocument().get().contains("Uninstalling 'Test GCC' ... removing '" + gcc.getRootDir()));
	}

	@Test
	public void dynamicVariables() throws Exception {
		IStringVariableManager variables = VariablesPlugin.getDefault().getStringVariableManager();
		File gccRoot = tool(IExternalTool.TYPE_COMPILER).getRootDir();
		File ocdRoot = tool(IExternalTool.TYPE_DEBUGGER).getRootDir();

		assertEquals(gccRoot + "/bin", variables.performStringSubstitution("${ARMGCC_PATH}"));
		assertEquals(ocdRoot + "/bin", variables.performStringSubstitution("${OPENOCD_PATH}"));
		String libPath = variables.performStringSubstitution("${OPENOCD_LIB_PATH}");
		// The lib variable joins its paths with File.pathSeparator, so it is split on that same
		// separator.
		assertEquals(Set.of(ocdRoot + "/lib", ocdRoot + "/scripts"), Set.of(libPath.split(File.pathSeparator)));
		// no fixture declares an sdk or a system tool
		assertEquals("", variables.performStringSubstitution("${FIRMWARE_LOC}${GNU_COREUTILS_PATH}"));
	}

	private static IExternalTool tool(String type) {
		return ExttoolManager.getDefault().getExtTool(type);
	}

	/**
	 * Builds an undeclared tool that only names an archive, enough for ExttoolInstaller to pick an
	 * extractor.
	 */
	private static IExternalTool archiveTool(File archive) {
		ExternalTool tool = new ExternalTool();
		tool.setName(archive.getName());
		tool.setResource(archive);
		return tool;
	}

	private static File installLocation() {
		return new File(ExttoolsPlugin.getInstallLocation());
	}

	private static List<String> versions() {
		try {
			// Reads the .versions record in the install location.
			return Files.readAllLines(new File(installLocation(), ".versions").toPath());
		} catch (IOException e) {
			// A missing or unreadable file counts as no lines, so polling before the first install
			// ends sees a size of zero.
			return List.of();
		}
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// console text reaches its document through the UI thread
		Display display = PlatformUI.getWorkbench().getDisplay();
		// Polls until done holds or 20 seconds pass. On timeout it returns without error, and the
		// caller's next assertion fails instead.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			// Runs every pending UI event, so work queued for the display thread, such as console
			// updates, can happen while the test waits.
			while (display.readAndDispatch())
				;
			Thread.sleep(20);
		}
	}

}
