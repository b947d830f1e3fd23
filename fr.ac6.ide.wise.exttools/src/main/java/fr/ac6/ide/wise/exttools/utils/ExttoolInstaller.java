/*
 * Installs an external tool by unpacking its archive into a destination folder, and uninstalls it
 * by deleting that folder. A tarball goes through an external tar process whose merged output is
 * copied line by line by a reader thread. A zip is unpacked in-process entry by entry. On success
 * a line is appended to a .versions file, and the optional console is scheduled for automatic
 * removal. Console output falls back to System.out when no console is given, while monitor must
 * always be non-null.
 */
package fr.ac6.ide.wise.exttools.utils;

import fr.ac6.ide.wise.exttools.ExttoolsPlugin;
import fr.ac6.ide.wise.exttools.core.IExternalTool;
import fr.ac6.ide.wise.utils.FileUtils;
import fr.ac6.ide.wise.utils.TarUtils;
import fr.ac6.ide.wise.utils.ZipUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class ExttoolInstaller {
	
	/**
	 * A resource that is neither a tarball nor a zip skips both branches and still returns OK. Any
	 * failure that is detected deletes destFolder and returns an ERROR status.
	 */
	public static IStatus install(IExternalTool exttool, File destFolder, 
			MessageConsole console, IProgressMonitor monitor) {
		// Make useful vars
		File toolFile = exttool.getResource();
		MessageConsoleStream out = null;
		
		

		if (console != null) {
			// Announce the installation in the console if one is given
			out = console.newMessageStream();
			out.println(String.format("\nInstalling '%s' ... extracting '%s' into '%s'", exttool.getName(), toolFile.getName(), destFolder.getAbsolutePath()));
			try {
				// The announcement stream is closed straight away, and each later phase opens its
				// own stream from the console.
				out.close();
			} catch (IOException e1) {
				ExttoolsPlugin.log(e1);
			}
		}
		
		// Install the tool as a tarball or a zip file
		if (TarUtils.isTarball(toolFile)) {
			File tarFile = toolFile;
			
			// tar reports no size beforehand, so the task uses UNKNOWN work.
			monitor.beginTask(String.format("\nInstalling '%s' ... extracting '%s' into '%s'", exttool.getName(), toolFile.getName(), destFolder.getAbsolutePath()), IProgressMonitor.UNKNOWN);
			
			// Extract the tool with tar!
			try {
				// Create ProcessBuilder command
				String[] tarCmd = {"tar", "--extract", "--file", tarFile.getAbsolutePath(), "--directory", destFolder.getAbsolutePath(), "--verbose"};
				ProcessBuilder pb = new ProcessBuilder(tarCmd);

				// Merge stderr into stdout
				pb.redirectErrorStream(true);

				Process process = pb.start();
				
				if (console != null) {
					// Display the stdout of tar in the console
					startStreamReader(console, process);
				} else {
					// Echo the stdout of tar to the standard output
					startStreamReader(process);
				}

				// Blocks until tar exits. The reader thread runs on its own and may still be
				// printing the last lines afterwards.
				process.waitFor();
				
				monitor.done();

				// Delete erroneous installations
				if (process.exitValue() != 0) {
					try {
						ExttoolsPlugin.log("Deleting "+destFolder.getAbsolutePath());
						FileUtils.delete(destFolder.toPath());
					} catch (IOException e) {
						ExttoolsPlugin.log(e);
					}
					
					// Log the error
					if (console != null) {
						out = console.newMessageStream();
						out.println(String.format("\nAn error occurred during installation of '%s'", tarFile.getName()));
						try {
							out.close();
						} catch (IOException e1) {
							ExttoolsPlugin.log(e1);
						}
					}
					return new Status(IStatus.ERROR, "fr.ac6.ide.wise.exttools", String.format(
							"Failed to extract '%s' to '%s' (tar returned '%d')",
							tarFile.getAbsolutePath(), destFolder.getAbsolutePath(),
							process.exitValue()), new Throwable());
				}
			} catch (Exception e) {
				ExttoolsPlugin.log(e);
			}
			
			// Write the installed tool version in a file
			createVersionFile(exttool, destFolder, tarFile);
			
			// Schedule the console to close automatically
			closeConsole(console, "-- Install done --");
		} else if (ZipUtils.isZip(toolFile)) {
			File zipFile = toolFile;
			
			if (console != null) {
				out = console.newMessageStream();
			}
			
			boolean gotException = false;
			
			// Total work is the archive length in bytes, and each entry adds its compressed size.
			// For a 10 MB zip, the worked amounts sum to slightly under 10 MB because headers are
			// not counted.
			monitor.beginTask(String.format("\nInstalling '%s' ... extracting '%s' into '%s'", exttool.getName(), toolFile.getName(), destFolder.getAbsolutePath()), (int) zipFile.length());
			
			// Unzip the external toolChain to the destination folder
			try {
				byte[] buffer = new byte[1024];
				ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
				ZipEntry ze = zis.getNextEntry();
				// The trailing separator keeps a sibling folder from matching as a prefix. With
				// destination /opt/tool, entry ../tool2/x gives /opt/tool2/x/, which does not
				// start with /opt/tool/.
				String destPath = destFolder.getCanonicalPath() + File.separator;

				while (ze != null) {
					String fileName = ze.getName();
					File newFile = new File(destFolder, fileName);

					// Refuse entries that would end up outside the destination folder
					if (!(newFile.getCanonicalPath() + File.separator).startsWith(destPath)) {
						// The exception lands in the catch below, which sets gotException and
						// triggers deletion of the destination folder.
						throw new IOException("Zip entry outside of destination folder: " + fileName);
					}

					if (!ze.isDirectory()) {
						if (out != null) {
							out.println(fileName);
						} else {
							System.out.println(fileName);
						}

						// Parent folders must already exist from earlier directory entries.
						// Otherwise the constructor throws, and the install is rolled back like
						// any other error.
						FileOutputStream fos = new FileOutputStream(newFile);
						int len;
						// read returns -1 at the end of the current entry, so this loop copies one
						// entry only.
						while ((len = zis.read(buffer)) > 0) {
							// Write to destination
							fos.write(buffer, 0, len);
						}
						fos.close();
						// Release all resources of the zip entry
						zis.closeEntry();

					} else { // Create Directories
						// mkdir creates a single level, and its result is not checked.
						newFile.mkdir();
					}
					monitor.worked((int) ze.getCompressedSize());
					ze = zis.getNextEntry();
				}
				zis.close();
			} catch (Exception e) {
				gotException = true;
				ExttoolsPlugin.log(e);
			} finally {
				// This stream carried the per-entry file listing. The error branch below may open
				// a fresh one for its message.
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
					ExttoolsPlugin.log(e);
				}
			}
			
			monitor.done();
			
			if (gotException) {
				// Delete erroneous installations
				try {
					FileUtils.delete(destFolder.toPath());
				} catch (IOException e) {
					ExttoolsPlugin.log(e);
				}
				
				// Log the error
				if (console != null) {
					out = console.newMessageStream();
					out.println(String.format("\nAn error occurred during installation of '%s'", zipFile.getName()));
				}
				
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
					ExttoolsPlugin.log(e);
				}
				return new Status(IStatus.ERROR, "fr.ac6.ide.wise.exttools", String.format(
						"Failed to extract '%s' to '%s'",
						zipFile.getAbsolutePath(), destFolder.getAbsolutePath()));
			} else {
				// On success the version line is written first, and the console closer prints its
				// message after its delay.
				createVersionFile(exttool, destFolder, zipFile);
				closeConsole(console, "-- Install done --");
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
					ExttoolsPlugin.log(e);
				}
			}
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Delete failures are only logged, and the returned status is always OK.
	 */
	public static IStatus uninstall(IExternalTool exttool, File destFolder, MessageConsole console, IProgressMonitor monitor) {
		MessageConsoleStream out = null;
		if (console != null) {
			// Announce the removal in the console and delete the folder
			out = console.newMessageStream();
			out.println(String.format("\nUninstalling '%s' ... removing '%s'", exttool.getName(), destFolder.getAbsolutePath()));
			
			try {
				FileUtils.delete(destFolder);
				out.close();
			} catch (IOException e1) {
				ExttoolsPlugin.log(e1);
			}
		}
		closeConsole(console, "-- Uninstall done --");
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Copies each line of the process output to System.out until end of stream. It runs on its own
	 * thread so that waitFor and reading proceed together.
	 */
	private static void startStreamReader(final Process process) {
		Thread streamReader = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Create a stream reader on stdout
				BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
				
				String line;
				
				try {
					while ((line = in.readLine()) != null) {
						// Write the new line to stdout
						System.out.println(line);
						
						// Wait for UI to refresh
						Thread.yield();
					}
				} catch (Exception e) {
					ExttoolsPlugin.log(e);
					e.printStackTrace();
				}
			}
		}, "fr.ac6.ide.wise.exttools.console");
		streamReader.start();
	}
	
	private static void startStreamReader(final MessageConsole console, final Process process) {
		Thread streamReader = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Create a stream reader on stdout
				BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
				
				String line;
				
				// Retrieve the output stream
				MessageConsoleStream out = console.newMessageStream();
				
				try {
					while ((line = in.readLine()) != null) {
						// Write the new line the console
						out.println(line);
						
						// Wait for UI to refresh
						Thread.yield();
					}
				} catch (Exception e) {
					ExttoolsPlugin.log(e);
					e.printStackTrace();
				} finally {
					try {
						out.close();
					} catch (IOException e) {
						ExttoolsPlugin.log(e);
					}
				}
			}
		}, "fr.ac6.ide.wise.exttools.console");
		streamReader.start();
	}
	
	/**
	 * Does nothing for a null console. Otherwise the job starts 2 seconds after scheduling, prints
	 * the exit message, waits 6 more seconds, then removes the console, about 8 seconds in all.
	 */
	private static void closeConsole(final MessageConsole console, final String exitMessage) {
		if (console == null)
			return;
		
		// Schedule a job that removes the console after a delay
		Job j = new Job("ExternalTools Console Closer") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				MessageConsoleStream out = console.newMessageStream();
				
				out.println(exitMessage);
				out.print("Auto close in 6 seconds");
				
				try {
					Thread.sleep(6000l);
				} catch (InterruptedException e) {
					ExttoolsPlugin.log(e);
				}
				
				// Close console
				ConsolePlugin plugin = ConsolePlugin.getDefault();
				IConsoleManager conMan = plugin.getConsoleManager();
				conMan.removeConsoles(new IConsole[] {console});
	            
				return Status.OK_STATUS;
			}
		};
		// A system job is kept out of the user-visible progress views.
		j.setSystem(true);
		j.schedule(2000l);
		
	}
	
	/**
	 * FileWriter is opened in append mode, so each install adds one line such as "Tool 1.0:
	 * extracted 'a.zip' archive into '/opt/tool'" after any earlier ones.
	 */
	private static void createVersionFile(IExternalTool exttool, File dest, File archive) {
		// Save the version as a line in a '.versions' file
		// in the destination directory
		String version = String.format("%s %s: extracted '%s' archive into '%s'\n",
				exttool.getName(), exttool.getVersion(), archive.getName(), dest.getAbsolutePath());
		BufferedWriter versionWriter = null;
		try {
			versionWriter = new BufferedWriter(new FileWriter(new File(dest, ".versions"), true));
			versionWriter.write(version);
		} catch (FileNotFoundException e) {
			ExttoolsPlugin.log(e);
		} catch (IOException e) {
			ExttoolsPlugin.log(e);
		} finally {
			try {
				if (versionWriter != null)
					versionWriter.close();
			} catch (IOException e) {
				ExttoolsPlugin.log(e);
			}
		}
	}
}
