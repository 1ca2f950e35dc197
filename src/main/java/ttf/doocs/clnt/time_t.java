package ttf.doocs.clnt;

/**
 * A time stamp in whole seconds since the epoch.
 */
public class time_t {
	public int value;

	public time_t(int sec) {
		value = sec;
	}
}
