package ttf.doocs.clnt;

/**
 * One entry of a time-stamped grouped spectrum array (A_TS_GSPECTRUM).
 */
public class dTS_GSPECTRUM {
	public dGSPECTRUM val = new dGSPECTRUM();
}
