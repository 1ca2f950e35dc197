/*
 * Variant of McsAppInfo that is built from a repository entry or a saved element. It differs only
 * in the type attribute that save writes, so loaders can tell the two kinds apart.
 */
package de.pellerio.mst.common.util.cam;

import de.pellerio.mst.common.util.applicationRepository.ConsoleApplicationInfo;

import org.w3c.dom.Element;

/**
 * An application taken from the console's application repository.
 */
public class McsConsoleAppInfo extends McsAppInfo {

	static final String CONSOLE_TYPE = "McsConsoleAppInfo";

	public McsConsoleAppInfo(Element element) {
		super(element);
	}

	public McsConsoleAppInfo(ConsoleApplicationInfo cai) {
		path = cai.getApplicationPath();
		title = cai.getTitle();
		description = cai.getDescription();
		iconPath = cai.getIconPath();
		arguments = cai.getArguments();
		workingDirectory = cai.getWorkingDirectory();
		launcher = cai.getLauncher();
		// An empty repository file type falls back to the path's extension, e.g. "tool.exe" gives
		// "exe".
		fileType = cai.getFileType().isEmpty() ? fileTypeOf(path) : cai.getFileType();
	}

	@Override
	String getType() {
		return CONSOLE_TYPE;
	}
}
