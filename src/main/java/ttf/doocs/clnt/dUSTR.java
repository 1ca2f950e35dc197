package ttf.doocs.clnt;

/**
 * One "universal string" entry: an int, two floats, a time stamp and a string.
 */
public class dUSTR {
	public int i1_data;
	public float f1_data;
	public float f2_data;
	public time_t tm = new time_t(0);
	public byte[] str_data = new byte[0];
}
