package de.pellerio.tine.apps.common.util;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.SCPClient;
import com.trilead.ssh2.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.ConnectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class allows local outputs and inputs to be copied 
 * to /from remote systems by SSH. It maintains a local buffer
 * that can be flushed to the destination.
 *
 */
public class SSHPipe {

	/**
	 * Internal class to hold file name for remote resources. 
	 *
	 */
	private class FileName {
		/**
		 * The filename without path and suffix.
		 */
		public String name;
		
		/**
		 * The file suffix. 
		 */
		public String extension;

		/**
		 * The root directory for the complete path.
		 */
		public String root;

		/**
		 * The subpath for subfolders containing the file.
		 */
		public String dir;
		
		/**
		 * Either / or an empty string in case the filename already has an absolute path
		 * to enable more complete resolution.
		 */
		public String prefix;
		
		/**
		 * Creates a new filename. 
		 * @param root The root path.
		 * @param dir The subdirs.
		 * @param name The plain filename.
		 * @param extension The file suffix.
		 * @param prefix The leading path separator or an empty string.
		 */
		public FileName(String root, String dir, String name, String extension, String prefix) {
			this.prefix = prefix;
			this.root = root;
			this.name = name;
			this.extension = extension;
			this.dir = dir;
		}
		
		/**
		 * Obtains the complete filename.
		 * @return The path.
		 */
		public String completeName() {
			// tempSuffix always sits between root and dir, so this only reproduces paths under the
			// local temp folder.
			if(dir.length() == 0)
				return prefix+root+"/"+tempSuffix+"/"+name+"."+extension;
			return prefix+root+"/"+tempSuffix+"/"+dir+"/"+name+"."+extension;
		}
	}
	
	
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
	private boolean connected = false;
	private Connection connection;
	private SCPClient client;
	private File tempDir;
	private SSHCallback callback;
	private String host;
	private String tempSuffix;
	
	
	/**
	 * Creates a new pipe using the host name or IP address.
	 * @param host
	 */
	public SSHPipe(String host, String tempSuffix, SSHCallback callback) {
		this.callback = callback;
		this.host = host;
		this.tempSuffix = tempSuffix;
		// Clears leftovers from earlier runs that used the same tempSuffix.
		cleanTemp();
	}
	
	/**
	 * Loads the remote file to a temporary location and tries to return it. If the remote file was not found
	 * a local placeholder will be returned that can be filled later.
	 * @param remoteFile The remote filename that should be loaded.
	 * @param root The root folder.
	 * @return The response holding the local file and whether it was found remotely.
	 * @throws AuthenticationException
	 * @throws ConnectException
	 */
	public Response load(String remoteFile, String root) throws AuthenticationException, ConnectException {
		File file;
		boolean exists = true;
		
		// java.rmi.ConnectException is itself an IOException, so it must be caught first.
		// Otherwise a failed connection would be taken for a missing remote file and yield a
		// placeholder.
		try {
			file = internalLoad(remoteFile,root,"");
		} catch(ConnectException e) {
			throw e;
		} catch (IOException e) {
			exists = false;
			FileName name = getRemoteFileName(remoteFile, root);
			// Only a File object is created; nothing exists on disk until it is written.
			file = createTempFile("/"+name.dir+"/"+name.name,name.extension);
		}
		return new Response(remoteFile,file,exists);
	}
	
	/**
	 * Example: "/data/cfg/sub/a.txt" with root "/data/cfg" gives idx 13 and pidx 15, so dir is
	 * "sub", name "a", extension "txt" and prefix "". dir stays empty when the file lies directly
	 * under root.
	 */
	private FileName getRemoteFileName(String remoteFile, String root) {
		remoteFile = remoteFile.replace('\\', '/');
		int idx = remoteFile.lastIndexOf("/");
		idx = idx < 0 ? 0 : idx;
		int pidx = remoteFile.lastIndexOf(".");
		pidx = pidx <= idx ? remoteFile.length() : pidx ;
		
		// A trailing dot yields an empty extension.
		String suffix = pidx >= remoteFile.length()-1 ? "" : remoteFile.substring(pidx+1); 
		String prefix = remoteFile.indexOf("/") == 0  ? "" : "/";
						
		String dir = "";
		if(root.length()+1 < idx)
			dir = remoteFile.substring(root.length()+1,idx); 
			
		return new FileName(root, dir, remoteFile.substring(idx+1,pidx), suffix, prefix);
	}
	
	/**
	 * Inverse of completeName for paths inside the temp dir. With tempSuffix "ADM",
	 * "/tmp/ADM/sub/a.txt" gives start 1, prefix "/", dirIdx 5, root "tmp", dir "sub", name "a",
	 * extension "txt". completeName rebuilds the same path.
	 */
	private FileName getLocalFileName(String file) {
		file = file.replace('\\', '/');
		int idx = file.lastIndexOf("/");
		idx = idx < 0 ? 0 : idx;
		int pidx = file.lastIndexOf(".");
		pidx = pidx <= idx ? file.length() : pidx ;

		String suffix = pidx >= file.length()-1 ? "" : file.substring(pidx+1); 
		int start = file.indexOf("/") > 0  ? 0 : 1;
		String prefix = start == 0  ? "" : "/";
		
		// The first occurrence of tempSuffix in the path is taken as the temp folder.
		int dirIdx = file.indexOf(tempSuffix);
		dirIdx = dirIdx <= start ? start+1 : dirIdx;
		String dir = "";
		if(dirIdx + tempSuffix.length() + 1 < idx)
			dir = file.substring(dirIdx + tempSuffix.length() + 1,idx);
		
		return new FileName(file.substring(start,dirIdx-1), dir, file.substring(idx+1,pidx), suffix, prefix);
	}

	
	private File internalLoad(String remoteFile, String root, String suffix) throws IOException, AuthenticationException, ConnectException  {
		if(!connected) 
			try {
				connect();
			} catch (IOException e) {
				throw new ConnectException("Error connecting to remote host '"+host+"'.",e);
			}
		remoteFile = remoteFile.replace('\\', '/');
		FileName name = getRemoteFileName(remoteFile, root);
		File dir = new File(getTempDir(),name.dir);
		dir.mkdirs();
		File tempFile = null;
		if(suffix == null || suffix.trim().length() == 0)
			tempFile = createTempFile("/"+name.dir+"/"+name.name,name.extension);
		else {
			tempFile = createTempFile("/"+name.dir+"/"+name.name+"_"+suffix,name.extension);
		}
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(tempFile);
			client.get(remoteFile, outputStream);
			outputStream.close();
		} catch (IOException e) {
			// A partial download is deleted because everything left in the temp dir gets uploaded
			// by flushTempDir.
			if(outputStream != null) outputStream.close();
			tempFile.delete();
			throw e;
		}
		return tempFile;
	}
	
	private File createTempFile(String prefix, String suffix) {
		File f = new File(getTempDir(), prefix+"."+suffix);
		return f;
	}
	
	private File getTempDir() {
		if(tempDir == null) {
			tempDir = new File(System.getProperties().getProperty("java.io.tmpdir"), tempSuffix);
			// deleteOnExit only removes the directory if it is empty at exit.
			tempDir.deleteOnExit();
		}
		// Recreated on demand because cleanTemp deletes the directory itself.
		if(!tempDir.exists()) tempDir.mkdirs();
		return tempDir;
	}
	
	public synchronized void cleanTemp() {
		File f = getTempDir();
		cleanDirs(f.listFiles());
		getTempDir().delete();
	}

	private void cleanDirs(File[] f) {
		if(f == null) return;
		for(File file : f) 
			if(file.isFile()) file.delete();
			else {
				// Children are deleted first because File.delete fails on a non-empty directory.
				cleanDirs(file.listFiles());
				file.delete();
			}
	}
	
	private void gatherFiles(File root, ArrayList<File> list) {
		if(root.isFile()) return;
		for(File f : root.listFiles()) 
			if(f.isFile()) list.add(f);
			else {
				gatherFiles(f, list);
			}
	}
	
	public synchronized void flushTempDir(String remoteFolder) throws AuthenticationException, IOException  {
		ArrayList<File> files = new ArrayList<File>();
		gatherFiles(getTempDir(), files);
		// One timestamp is shared by all backups of a single flush.
		String ISO = format.format(new Date());
		for(File f : files) flush(f,remoteFolder,ISO);
	}
	
	private void flush(File file, String remoteFolder, String ISO) throws IOException, AuthenticationException {
		remoteFolder = remoteFolder.replace('\\', '/');
		if(remoteFolder.endsWith("/")) {
			remoteFolder = remoteFolder.substring(0,remoteFolder.length()-1);
		}
		if(!connected) 
			try {
				connect();
			} catch (IOException e) {
				throw new ConnectException("Error connecting to remote host '"+host+"'.",e);
			}
		if(remoteFolder == null) throw new IllegalArgumentException("RemoteFolder cannot be null.");
		FileName locName = getLocalFileName(file.getPath());
		String remoteName = null;
		if(locName.dir.length() != 0) remoteFolder += "/"+locName.dir;
		remoteName = remoteFolder + "/" + locName.name+ "." +locName.extension;
		
		// keep a time-stamped copy of an already existing remote file
		try {
			// Before overwriting, the existing remote file is downloaded as name_<ISO>.ext and
			// uploaded next to the original, so the old content survives. Any failure here, such
			// as the file not existing yet, is ignored.
			File orgFile = internalLoad(remoteName,remoteFolder,ISO);
			client.put(orgFile.getPath(), remoteFolder);
			// The backup copy sits in the temp dir, so it is removed here; otherwise the next
			// flushTempDir would upload it again.
			orgFile.delete();
		} catch(Exception e) {
		}
		if(locName.dir != null && locName.dir.trim().length() > 0) {
			Session s = connection.openSession();
			// Single quotes are escaped as '\'' so the folder reaches the remote shell as one
			// literal argument. Only the last level is created, and the command's result is not
			// checked.
			s.execCommand("mkdir '"+remoteFolder.replace("'", "'\\''")+"'");
			s.close();
		}
		
		client.put(locName.completeName(), remoteFolder);
	}
	
	/**
	 * Connects to / ensures the connection.
	 * @throws AuthenticationException
	 * @throws IOException
	 */
	public synchronized void connect() throws AuthenticationException, IOException {
		if(connected) return;
		Credentials credentials = callback.getCredentials();
		// Missing credentials fail before any network contact.
		if(credentials == null) throw new AuthenticationException("Authentication failed.");
		connection = new Connection(host);
		boolean ok = false;
		try {
			// Only a host key that the user's ~/.ssh/known_hosts holds for the host is accepted; an
			// unknown or changed key ends the connection before the password is sent.
			File knownHostsFile = new File(System.getProperty("user.home"), ".ssh/known_hosts");
			KnownHosts knownHosts = knownHostsFile.isFile() ? new KnownHosts(knownHostsFile) : new KnownHosts();
			connection.connect((hostname, port, algorithm, key) ->
					knownHosts.verifyHostkey(hostname, algorithm, key) == KnownHosts.HOSTKEY_IS_OK);
			if(!connection.authenticateWithPassword(credentials.getUsername() , credentials.getPassword()))
				throw new AuthenticationException("Authentication failed.");
			client = connection.createSCPClient();
			ok = true;
		} finally {
			if(!ok) connection.close();
		}
		// The flag is set only after authentication and SCP setup, so a failure leaves it false
		// and the next call retries.
		connected = true;
	}

	/**
	 * Disconnects SSH and cleans the temp.
	 */
	public synchronized void disconnect() {
		if(!connected) return;
		connection.close();
		connected = false;
		// Unflushed files in the temp dir are discarded, so flush before disconnecting.
		cleanTemp();
	}
	
	
	/**
	 * Demo: uploads the files named as arguments, through the temp folder, to a folder of an SSH
	 * host (port 22). Host, login and folder are the system properties sshpipe.host (default
	 * localhost), sshpipe.user, sshpipe.password and sshpipe.folder.
	 */
	public static void main(String[] args) throws IOException, AuthenticationException {
		SSHPipe pipe = new SSHPipe(System.getProperty("sshpipe.host", "localhost"), "ADM", new SSHCallback() {
				@Override
				public Credentials getCredentials() {
					return new Credentials(System.getProperty("sshpipe.user", System.getProperty("user.name")), System.getProperty("sshpipe.password", ""));
				}
		});
		// The constructor has emptied the temp folder, so the files are copied in after it.
		for (String arg : args) {
			Files.copy(new File(arg).toPath(), new File(pipe.getTempDir(), new File(arg).getName()).toPath());
		}
		pipe.flushTempDir(System.getProperty("sshpipe.folder", "/tmp"));
	}
}
