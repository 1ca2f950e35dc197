package ttf.doocs.clnt;

/**
 * A spectrum: start and increment of the x axis, a time stamp, a status, a comment and the values.
 */
public class dSPECTRUM {
	public byte[] comment = new byte[0];
	public time_t tm = new time_t(0);
	public float s_start;
	public float s_inc;
	public int status;
	public float[] d_spect_array = new float[0];
}
