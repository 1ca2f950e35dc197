package de.pellerio.tine.apps.common.util;

import java.io.File;

/**
 * The answer of {@link SSHPipe#load(String, String)}: the local copy of a remote file, or the
 * local place where it can be written when the remote file does not exist yet.
 */
public class Response {

	private final String remoteFile;
	private final File file;
	private final boolean exists;

	public Response(String remoteFile, File file, boolean exists) {
		this.remoteFile = remoteFile;
		this.file = file;
		this.exists = exists;
	}

	public File getFile() {
		return file;
	}

	public boolean remoteFileExists() {
		return exists;
	}
}
