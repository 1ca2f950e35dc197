/*
 * Launches the application that a JNLP file describes. main hands the first argument to handleUrl,
 * which tries it as a JNLP file and, unless the name ends in .jnlp, falls back to reading a text
 * file whose first non-empty line names the real target. openJnlp gets the command from Utilities,
 * starts it as a separate process and uses daemon gobbler threads to copy the process's output to
 * this console.
 */
package de.pellerio.mst.libs.ser.start;

import de.pellerio.mst.libs.ser.start.model.JNLPFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class Starter {

	/**
	 * Copies one output stream of the child process, line by line, to this process's stdout or
	 * stderr. Because it is a daemon thread, it does not keep the JVM running.
	 */
	private static class StreamGobbler extends Thread {
		private InputStream is;
		private boolean error;

		StreamGobbler(InputStream is, boolean error) {
			this.is = is;
			this.error = error;
			setDaemon(true);
		}

		@Override
		public void run() {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
				String line;
				// The loop ends when the child closes the stream, normally when the child exits.
				while ((line = reader.readLine()) != null) {
					if (error)
						System.err.println(line);
					else
						System.out.println(line);
				}
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("At least one argument should be provided.");
			printUsage();
			System.exit(1);
		}

		// Every argument after the first is forwarded to the started program. With a single
		// argument this array is empty.
		String[] arguments = new String[args.length - 1];
		System.arraycopy(args, 1, arguments, 0, arguments.length);

		handleUrl(args[0], arguments);
	}

	private static void handleUrl(String url, String[] arguments) {
		url = url.trim();

		String lowerUrl = url.toLowerCase();
		if (lowerUrl.endsWith(".jnlp")) {
			openJnlp(url, arguments);
		} else {
			// Utilities reports read and download failures as IllegalArgumentException, so only
			// such a failure leads on to the text-file attempt. In the .jnlp branch above, the
			// same exception is not caught and leaves main.
			try {
				openJnlp(url, arguments);
				return;
			} catch (IllegalArgumentException e) {
				// ignore
			}
			boolean success = openTextFile(url, arguments);

			if (!success) {
				System.err.println("Cannot open: " + url);
				printUsage();
			}
		}
	}

	/**
	 * Opens the first non-empty line from the provided file
	 * 
	 * @return true if the line is not empty and was processed, false otherwise
	 */
	private static boolean openTextFile(String url, String[] arguments) {

		String line = null;

		// An existing local file is opened directly; anything else must parse as a URL.
		// MalformedURLException is an IOException, so a bad URL lands in the catch with line still
		// null.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new File(url).isFile()
				? new FileInputStream(url) : new URL(url).openStream()))) {
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty())
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (line != null && !line.isEmpty()) {
			// The line may name another text file, so redirections can chain.
			handleUrl(line, arguments);
			return true;
		}

		return false;
	}

	private static void openJnlp(String url, String[] arguments) {
		Utilities.log("Opening file: " + url);
		JNLPFile file = Utilities.read(url);

		String[] command = Utilities.jnlpToStartupCommand(file, arguments);

		try {
			Process p = Runtime.getRuntime().exec(command);

			StreamGobbler errorGobbler = new StreamGobbler(p.getErrorStream(), true);
			errorGobbler.start();
			StreamGobbler outputGobbler = new StreamGobbler(p.getInputStream(), false);
			outputGobbler.start();

			// Keeps main alive for ten seconds so the daemon gobblers can forward the child's
			// early output. Once main returns they end with the JVM, while the child keeps
			// running.
			Thread.sleep(10 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void printUsage() {
		System.out.println();
		System.out.println("java [system_properties] -jar starter.jar <path_to_file> [program_arguments]");
		System.out.println();
		System.out.println("The starter requires one argument (path_to_file):");
		System.out.println("- a url pointing to a jnlp file (the file extension doesn't matter)");
		System.out.println("- a url pointing to a text file (any file extension) that contains the path to the jnlp");
		System.out.println();
		System.out.println("[system_properties] is an optional list of system properties that you wish");
		System.out.println("                    to use with the application. Properties starting with");
		System.out.println("                    java., awt., os., sun., and user. are ignored.");
		System.out.println("[program_arguments] is an optional list of program arguments that is added to");
		System.out.println("                    to the end of the program arguments defined by the jnlp");
	}
}
