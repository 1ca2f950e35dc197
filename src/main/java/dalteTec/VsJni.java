/*
 * Declares Java entry points to native routines that load, save, convert, filter and normalize
 * image frames and headers. Every method is native, so its body runs in a library bound through
 * JNI. Calling any method before that library is loaded throws UnsatisfiedLinkError. Headers,
 * frames and blobs all cross into native code as Java byte arrays.
 */
package dalteTec;

public class VsJni {

	public native int convert_format(byte[] imgFrame, int dstBPP, int srcBPP);
	
	public native int xrayfilter(byte[] hdrByteArray);
	
	public native int normalizeframes_rect(byte[] hdrByteArray, int topx, int topy, int width, int height);
	
	public native int normalizeframes(byte[] hdrByteArray);
	
	public native void initialize_vidinfhdr(byte[] byteArray);
	
	public native void free_vidinfhdr(byte[] byteArray);
	
	public native int load_imm_file(String fileName, byte[] byteArray);
	
	public native int load_bkg_file(String fileName, byte[] byteArray);
	
	public native int load_imc_bkc_file(String fileName, byte[] header, int wanted_frame_num);
	
	public native int load_imc_file(String fileName, byte[] byteArray);
	
	public native int load_bkc_file(String fileName, byte[] byteArray);
	
	public native int load_file(int fileType, String fileName, byte[] byteArray);
	
	public native int save_file(int fileType, String fileName, byte[] byteArray);
	
	public native int save_imm_file(String fileName, byte[] byteArray);
	
	public native int save_bkg_file(String fileName, byte[] byteArray);
	
	public native int save_bkc_file(String fileName, byte[] byteArray);
	
	public native int save_imc_file(String fileName, byte[] byteArray);
	
	public native void decompress_huffyuv(byte[] imgBlob, byte[] imgFrame, int frameSize);
	
	/**
	 * imgDims and frameListNums are passed as array references, so native code can write results
	 * into them. numFrameNums is passed as its own int beside frameListNums.
	 */
	public native int getFrameFromImageBlob(byte[] byteArray, byte[] imgFrame, int[] imgDims, int[] frameListNums, int numFrameNums);
}
