package ttf.doocs.clnt;

/**
 * Called by the monitor items whenever new data (or an error) is there.
 */
public interface EqCallback {
	void dataCallback(EqData result, Object userData);
}
