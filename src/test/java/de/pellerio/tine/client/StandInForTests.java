package de.pellerio.tine.client;

import standin.tine.StandInData;
import standin.tine.StandInServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Starts the stand-in control-system server once per test run (in this JVM, on a free loopback
 * port) and runs the command-line tools against it in a child JVM.
 */
public final class StandInForTests
{
	private static StandInServer server;
	private static int port;

	/** Starts the stand-in if needed and points TINE_HOME and TINE_PORT of this JVM at it. */
	public static synchronized int start() throws IOException
	{
		if (server == null)
		{
			server = new StandInServer(StandInData.read("stubs/tine/standin.txt"));
			port = server.start(0);
			System.setProperty("TINE_HOME", new File("stubs/tine").getAbsolutePath());
			System.setProperty("TINE_PORT", Integer.toString(port));
		}
		return port;
	}

	/**
	 * Runs a tool's main until it ends, prints until, or millis have passed (it is stopped then);
	 * returns what it printed.
	 */
	public static String run(Class<?> tool, long millis, String until) throws Exception
	{
		start();
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), tool.getName());
		pb.environment().put("TINE_HOME", new File("stubs/tine").getAbsolutePath());
		pb.environment().put("TINE_PORT", Integer.toString(port));
		pb.redirectErrorStream(true);
		Process p = pb.start();
		StringBuffer out = new StringBuffer();
		Thread reader = new Thread(() -> {
			try (InputStream in = p.getInputStream())
			{
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;) out.append(new String(b, 0, n));
			}
			catch (IOException e)
			{
			}
		});
		reader.start();
		long end = System.currentTimeMillis() + millis;
		while (p.isAlive() && System.currentTimeMillis() < end && (until == null || out.indexOf(until) < 0))
			Thread.sleep(50);
		p.destroyForcibly().waitFor();
		reader.join(2000);
		return out.toString();
	}
}
