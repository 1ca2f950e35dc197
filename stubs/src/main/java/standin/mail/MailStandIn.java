/*
 * Runs a minimal SMTP server on loopback that serves one client at a time on the calling thread.
 * It takes any MAIL or RCPT line without checking the address. It writes each DATA body, after
 * that envelope's MAIL and RCPT lines, to a numbered file. It advertises no EHLO extensions.
 */
package standin.mail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the mail host the archive request form sends its requests to: a plain SMTP server
 * on loopback that stores every mail it receives as a file (mail-N.eml, headers and text as sent)
 * in a folder. Start: {@code standin.mail.MailStandIn [port] [folder]} (defaults 2525, mail-out),
 * then run the form with {@code -Dmail.smtp.host=127.0.0.1:2525}.
 */
public class MailStandIn implements Runnable
{
	private final ServerSocket socket;
	private final File folder;
	private int count;

	public MailStandIn(int port, File folder) throws IOException
	{
		this.socket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		this.folder = folder;
		folder.mkdirs();
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	public void close() throws IOException
	{
		socket.close();
	}

	@Override
	public void run()
	{
		while (!socket.isClosed())
		{
			try (Socket s = socket.accept())
			{
				session(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)),
						new PrintWriter(s.getOutputStream(), true));
			}
			catch (IOException e)
			{
				if (!socket.isClosed()) System.err.println("mail stand-in: " + e.getMessage());
			}
		}
	}

	private void session(BufferedReader in, PrintWriter out) throws IOException
	{
		reply(out, "220 localhost mail stand-in");
		StringBuilder envelope = new StringBuilder();
		for (String l; (l = in.readLine()) != null;)
		{
			String cmd = l.length() >= 4 ? l.substring(0, 4).toUpperCase() : l.toUpperCase();
			switch (cmd)
			{
			case "EHLO":
			case "HELO":
				reply(out, "250 localhost");
				break;
			case "MAIL":
			case "RCPT":
				envelope.append(l).append("\r\n");
				reply(out, "250 OK");
				break;
			case "DATA":
				reply(out, "354 end with <CRLF>.<CRLF>");
				StringBuilder text = new StringBuilder(envelope);
				for (String d; (d = in.readLine()) != null && !d.equals(".");)
					text.append(d.startsWith("..") ? d.substring(1) : d).append("\r\n");
				File f;
				synchronized (this)
				{
					f = new File(folder, "mail-" + (++count) + ".eml");
				}
				Files.write(f.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
				System.out.println("mail stand-in: stored " + f);
				envelope.setLength(0);
				reply(out, "250 OK stored");
				break;
			case "QUIT":
				reply(out, "221 bye");
				return;
			case "RSET":
				envelope.setLength(0);
				reply(out, "250 OK");
				break;
			case "NOOP":
				reply(out, "250 OK");
				break;
			default:
				reply(out, "502 command not implemented");
			}
		}
	}

	private static void reply(PrintWriter out, String line)
	{
		out.print(line + "\r\n");
		out.flush();
	}

	public static void main(String[] args) throws IOException
	{
		MailStandIn m = new MailStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2525, new File(args.length > 1 ? args[1] : "mail-out"));
		System.out.println("mail stand-in on 127.0.0.1:" + m.getPort() + ", mails go to " + m.folder.getAbsolutePath());
		m.run();
	}
}
