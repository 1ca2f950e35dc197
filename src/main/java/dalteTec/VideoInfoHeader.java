package dalteTec;

/**  Video info header (common for all file formats)
    int width;                             width of image in pixels
    int height;                            height of image in pixels
    int bpp;                               bits per pixel incl. cmap, 0 if cmap free
    int bpp_effective;                     used internally for different stuff
    double scale;                          scaling factor from unsigned coldepth to this
    int numframes;                         number of frames in sequence, 1 if single
    int type;                              image file type
    int framebits;                         used internally how many memory bits to alloc
    int framescales;                       used internally, if scalefactor is <1 this is 1

 **/
public class VideoInfoHeader {

	/**
	 * Fields have package access, so only classes in dalteTec can read or set them; nothing here
	 * assigns them, so each starts at zero until set.
	 */
	int width;
	int height;
	int bpp;
	int bpp_effective;
	double scale;
	int numframes;
	int type;
	int framebits;
	int framescales;
	
	public byte[] toByteArray() {
		return null;
	}
}
