package ttf.doocs.clnt;

/**
 * One position entry: x, y, z, a status and the location name it belongs to.
 */
public class dXYZS {
	public float x;
	public float y;
	public float z;
	public int status;
	public byte[] loc = new byte[0];
}
