package ttf.doocs.clnt;

/**
 * Image header. The fields are in the order of the 4-byte fields of the header as it is sent.
 */
public class dIMH {
	public int width;
	public int height;
	public int aoi_width;
	public int aoi_height;
	public int x_start;
	public int y_start;
	public int bpp;
	public int ebitpp;
	public int hbin;
	public int vbin;
	public int source_format;
	public int image_format;
	public int frame;
	public int event;
	public float scale_x;
	public float scale_y;
	public float image_rotation;
	public float fspare2;
	public float fspare3;
	public float fspare4;
	public int image_flags;
	public int ispare2;
	public int ispare3;
	public int ispare4;
	public int length;

	int[] ints() {
		return new int[] {width, height, aoi_width, aoi_height, x_start, y_start, bpp, ebitpp, hbin, vbin,
				source_format, image_format, frame, event, image_flags, ispare2, ispare3, ispare4, length};
	}

	float[] floats() {
		return new float[] {scale_x, scale_y, image_rotation, fspare2, fspare3, fspare4};
	}
}
