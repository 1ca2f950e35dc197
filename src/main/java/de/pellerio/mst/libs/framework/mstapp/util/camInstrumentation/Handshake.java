package de.pellerio.mst.libs.framework.mstapp.util.camInstrumentation;

import de.pellerio.tine.structUtils.TTaggedStructure;

/**
 * Tagged structure "Handshake" that an application sends to the console daemon of its host, so the
 * daemon can take the application (or, with lookForChildProcesses, its child processes) under its
 * control. The field layout follows the daemon's application structure: strings as fixed char
 * arrays, cut off at their capacity.
 */
public class Handshake extends TTaggedStructure
{
    private final char[] name = new char[32];
    private final char[] path = new char[256];
    private final int[] uid = new int[1];
    private final int[] pid = new int[1];
    private final short[] lookForChildProcesses = new short[1];

    /**
     * @param appName name of the process, e.g. "javaw".
     * @param path the command or jnlp location of the application; null sends an empty path.
     * @param uid the id the daemon gave the application at launch, -1 if the daemon did not launch it.
     * @param pid the process id.
     * @param lookForChildProcesses let the daemon also look for child processes.
     */
    public Handshake(String appName, String path, int uid, int pid, boolean lookForChildProcesses)
    {
        super("Handshake");
        pushChars(appName, this.name);
        pushChars(path, this.path);
        this.uid[0] = uid;
        this.pid[0] = pid;
        this.lookForChildProcesses[0] = (short) (lookForChildProcesses ? 1 : 0);

        addField(this.name, "name");
        addField(this.path, "path");
        addField(this.uid, "uid");
        addField(this.pid, "pid");
        addField(this.lookForChildProcesses, "lookForChildProcesses");
        initDone();
    }

    private static void pushChars(String s, char[] c)
    {
        String text = s == null ? "" : s;
        text.getChars(0, Math.min(text.length(), c.length), c, 0);
    }
}
