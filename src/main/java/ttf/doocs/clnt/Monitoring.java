package ttf.doocs.clnt;

/**
 * Switches for the monitor machinery.
 */
public class Monitoring {
	/** print adding and removing of monitor items */
	public static boolean monDebug = false;
}
