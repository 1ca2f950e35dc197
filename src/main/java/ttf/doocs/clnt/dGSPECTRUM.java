package ttf.doocs.clnt;

/**
 * A spectrum made of groups of equal size; group_inc is the x step from one group to the next.
 */
public class dGSPECTRUM {
	public time_t tm = new time_t(0);
	public float s_start;
	public float s_inc;
	public int status;
	public int groups;
	public int group_size;
	public float group_inc;
	public float[] d_gspect_array = new float[0];
}
