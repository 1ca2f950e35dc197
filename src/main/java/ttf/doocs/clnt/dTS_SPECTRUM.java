package ttf.doocs.clnt;

/**
 * One entry of a time-stamped spectrum array (A_TS_SPECTRUM): the spectrum with its own time stamp.
 */
public class dTS_SPECTRUM {
	public dSPECTRUM sp = new dSPECTRUM();
}
