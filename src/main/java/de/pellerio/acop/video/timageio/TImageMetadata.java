/*
 * Holds an image frame header (sizes, area of interest, pixel depth, formats, scale, counters and
 * timestamps) and moves it between three carriers: a TINE IMAGE, the properties of a
 * BufferedImage, and PNG native metadata. Each constructor fills the fields from one carrier
 * through a private read method, and write(IMAGE), createProperties and toPngMetadata carry them
 * the other way. Boxed fields use null for "not set", and isArchival reports whether all of them
 * are present, which decides whether toPngMetadata emits the header text entries. Reading PNG
 * metadata parses tEXt entries by keyword, replaces an incomplete header with values derived from
 * the IHDR, tIME and pHYs chunks, and then checks the result against those chunks, throwing
 * IllegalArgumentException on any mismatch.
 */
package de.pellerio.acop.video.timageio;

import de.pellerio.acop.video.displayer.ImageFlag;
import de.pellerio.acop.video.displayer.ImageFormat;
import de.pellerio.tine.types.IMAGE;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TImageMetadata
{
	/**
	 * Start values of software and comment; read(IIOMetadata) replaces them only when the PNG
	 * carries entries with those keywords.
	 */
	private final static String DEFLT_SOFTWARE = "TImageIO - Java TINE Image I/O API for loading/saving TINE images (betta ver. 0.0.02)"; 
	private final static String DEFLT_COMMENT = "Betta version: 0.0.03";
	
	//PNG keys	
	public static final String KEY_SOFTWARE = "Software";
	public static final String KEY_COMMENT = "Comment";	
	/**
	 * Each key serves as both a PNG tEXt keyword and a BufferedImage property name, so renaming
	 * one stops files or images written earlier from being read back.
	 */
	public static final String KEY_CAMERA_PORT_ID = "VSv3.hdr.src.cameraPortId";
	public static final String KEY_VERSION_TAG = "VSv3.hdr.src.versionTag";
	public static final String KEY_TIMESTAMP_SECONDS = "VSv3.hdr.src.timestampSeconds";
	public static final String KEY_TIMESTAMP_MICROSECONDS = "VSv3.hdr.src.timestampMicroseconds";
	public static final String KEY_CAMERA_PORT_NAME = "VSv3.hdr.src.cameraPortName";		
	public static final String KEY_SOURCE_WIDTH = "VSv3.hdr.frm.sourceWidth";
	public static final String KEY_SOURCE_HEIGHT = "VSv3.hdr.frm.sourceHeight";
	public static final String KEY_AOI_WIDTH = "VSv3.hdr.frm.aoiWidth";
	public static final String KEY_AOI_HEIGHT = "VSv3.hdr.frm.aoiHeight";
	public static final String KEY_XSTART = "VSv3.hdr.frm.xStart";
	public static final String KEY_YSTART = "VSv3.hdr.frm.yStart";
	public static final String KEY_BYTES_PER_PIXEL = "VSv3.hdr.frm.bytesPerPixel";
	public static final String KEY_EFFECTIVE_BITS_PER_PIXEL = "VSv3.hdr.frm.effectiveBitsPerPixel";
	public static final String KEY_HORIZONTAL_BINNING = "VSv3.hdr.frm.horizontalBinning";
	public static final String KEY_VERTICAL_BINNING = "VSv3.hdr.frm.verticalBinning";
	public static final String KEY_SOURCE_FORMAT = "VSv3.hdr.frm.sourceFormat";
	public static final String KEY_IMAGE_FORMAT = "VSv3.hdr.frm.imageFormat";	
	public static final String KEY_FRAME_NUMBER = "VSv3.hdr.frm.frameNumber";
	public static final String KEY_EVENT_NUMBER = "VSv3.hdr.frm.eventNumber";
	public static final String KEY_XSCALE = "VSv3.hdr.frm.xScale";
	public static final String KEY_YSCALE = "VSv3.hdr.frm.yScale";
	public static final String KEY_IMAGE_ROTATION = "VSv3.hdr.frm.imageRotation";
	public static final String KEY_IMAGE_FLAGS = "VSv3.hdr.frm.imageFlags";
	public static final String KEY_APPENDED_FRAME_SIZE = "VSv3.hdr.frm.appendedFrameSize";
	public static final String KEY_MD5HASH = "VSV3.frameBuffer.md5hash";
	public static final String KEY_ISPARE1 = "VSv3.hdr.frm.ispare1";
	public static final String KEY_ISPARE2 = "VSv3.hdr.frm.ispare2";
	public static final String KEY_ISPARE3= "VSv3.hdr.frm.ispare3";
	public static final String KEY_FSPARE1 = "VSv3.hdr.frm.fspare1";
	public static final String KEY_FSPARE2 = "VSv3.hdr.frm.fspare2";
	public static final String KEY_FSPARE3 = "VSv3.hdr.frm.fspare3";
	public static final String KEY_OPT_TEXT = "VSv3.opt.text";	
	/**
	 * Type of the private PNG chunk whose raw bytes are kept in vtOb and written back unchanged.
	 */
	public static final String KEY_VTOB = "vtOb";
	/**
	 * Node and attribute names of the javax_imageio_png_1.0 tree; lookups through getNode ignore
	 * case, attribute lookups do not.
	 */
	public static final String KEY_IHDR = "IHDR";
	public static final String KEY_SBIT = "sBIT";
	public static final String KEY_TIME = "tIME";
	public static final String KEY_COLOR_TYPE = "colorType";
	public static final String KEY_WIDTH = "width";
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_BIT_DPETH = "bitDepth";
	public static final String KEY_GRAY = "gray";
	public static final String KEY_PHYS = "pHYs";
	public static final String KEY_UNIT_SPECIFIER = "unitSpecifier";
	public static final String KEY_UNKNOWN = "unknown";
	public static final String KEY_PIXELS_PER_UNIT_X_AXIS = "pixelsPerUnitXAxis";
	public static final String KEY_PIXELS_PER_UNIT_Y_AXIS = "pixelsPerUnitYAxis";
	public static final String KEY_UNKNOWN_CHUNKS = "UnknownChunks";
	public static final String KEY_TYPE = "type";
	public static final String KEY_KEYWORD = "keyword";
	public static final String KEY_VALUE = "value";
	public static final String KEY_TEXT = "tEXt";
	
	/**
	 * Passed to getAsTree so the PNG reader's native tree, not the standard format tree, is
	 * walked.
	 */
	public static final String nativeMetadataFormatName = "javax_imageio_png_1.0";
	
	/**
	 * The list index equals the PNG IHDR color type number (0 grayscale, 2 RGB, 3 palette, 4 gray
	 * with alpha, 6 RGB with alpha); the nulls hold the unused types 1 and 5, so indexOf turns a
	 * colorType name into that number and an unknown name into -1.
	 */
	private static final List<String> IHDRColorNames = Arrays.asList("Grayscale", null, "RGB", "Palette", "GrayAlpha", null, "RGBAlpha");
	
	//PNG chunks
    public String software = DEFLT_SOFTWARE;
    /**
     * Both fields are written by toPngMetadata even when the header is incomplete, and toString
     * prints them only when non-null.
     */
    public String comment = DEFLT_COMMENT;

    //image frame header
    public Long cameraPortId;
    /**
     * The header fields are boxed so that null means "not set"; isArchival needs every one of them
     * non-null, and toPngMetadata writes them only in that case.
     */
    public Long versionTag;
    
    public Integer timestampSeconds;   // seconds from 01.01.1970 (unix time)
    public Integer timestampMicroseconds; // microseconds
    
    public String cameraPortName;
    public Integer sourceWidth;  // logical image width, which may be different from image width within the block
    public Integer sourceHeight; 
    public Integer aoiWidth;
    public Integer aoiHeight;
    public Integer xStart;
    public Integer yStart;
    public Integer bytesPerPixel;  // number of bytes per pixel
    public Integer effectiveBitsPerPixel; // number of valid bits per pixel (even in multibyte formats)
    public Integer horizontalBinning;
    public Integer verticalBinning;
    public ImageFormat sourceFormat;
    public ImageFormat imageFormat;
    
    public Long frameNumber;
    public Long eventNumber;
    public Float xScale;
    public Float yScale;

    public Float imageRotation; // in degrees
    public Integer imageFlags; // 0x01 bit - byte order endianness
    /**
     * Computed rather than read on the BufferedImage path, as bytesPerPixel times sourceWidth
     * times sourceHeight.
     */
    public Integer appendedFrameSize; // size of the data following the frame header

    /**
     * Lowercase hex digest without leading zeros, either computed from an IMAGE frame buffer or
     * parsed from the PNG; stays null on the BufferedImage path.
     */
    public String md5hash;
    
    /**
     * Keys keep their full keyword including the KEY_OPT_TEXT prefix, so they can be written back
     * as tEXt entries as they are.
     */
    public Map<String, String> optVars = new HashMap<String, String>();
    
    /**
     * -1 marks an unset spare. These are primitives, so isArchival ignores them and toString
     * always prints them.
     */
    public int ispare1 = -1;
    public int ispare2 = -1;
    public int ispare3 = -1;
    
    public float fspare1 = -1;
    public float fspare2 = -1;
    public float fspare3 = -1;
    
    /**
     * Filled only from a PNG unknown chunk of type KEY_VTOB and written back by toPngMetadata; no
     * other path sets it.
     */
    private byte[] vtOb;
    
    /**
     * Rejects images that lack any header property; use the two-argument form with false to fill
     * defaults instead.
     */
    public TImageMetadata(BufferedImage image)
    {
    	 this(image, true);
    }
    
    /**
     * With rejectNonArchival false, every missing property takes a default and the missing formats
     * and pixel sizes are derived from the image type.
     */
    public TImageMetadata(BufferedImage image, boolean rejectNonArchival)
    {
    	read(image, rejectNonArchival);
    }
    
    /**
     * The null check comes before read only to throw with this message; read performs the same
     * check.
     */
    public TImageMetadata(IIOMetadata pngMetadata)
    {	
    	if (pngMetadata == null)
			throw new NullPointerException("iioMetadata == null!");
		read(pngMetadata);   
    }
    
    /**
     * Copies the IMAGE headers and hashes its frame buffer; no validation is done on this path.
     */
    public TImageMetadata(IMAGE timage)
    { 
		read(timage);
    }

	/**
	 * Searches only the direct children of rootNode and returns the first whose name matches id
	 * ignoring case, or null when none does.
	 */
	private static Node getNode(Node rootNode, String id)
    {
        NodeList nodes = rootNode.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            Node node = nodes.item(i);
            if (id.equalsIgnoreCase(node.getNodeName())) 
                return node;
        }
        return null;
    }
	
	/**
	 * Each tEXt entry is parsed into its field, unknown keywords are skipped, the private vtOb
	 * chunk is kept, and then an incomplete header is replaced and the whole result validated.
	 */
	private void read(IIOMetadata metadata)
    {
    	if (metadata == null)
			throw new NullPointerException("TPNGMetadata == null!");
		
		// Fails inside getAsTree if the metadata object does not support the PNG native format.
		Node rootNode = metadata.getAsTree(nativeMetadataFormatName);
        
		Node textNode = getNode(rootNode, KEY_TEXT);		
		if (textNode != null) 
		{
			NodeList nodes = textNode.getChildNodes();
			final int size = nodes.getLength();
			for (int index = 0; index < size; ++index) 
			{
				Node node = nodes.item(index);
				// Each tEXt child carries its keyword and value as attributes; numeric values that
				// do not parse throw NumberFormatException from the valueOf or parse call.
				final String key = node.getAttributes().getNamedItem(KEY_KEYWORD).getNodeValue();
				final String value = node.getAttributes().getNamedItem(KEY_VALUE).getNodeValue();
				
				// A repeated fixed keyword simply overwrites the earlier value. versionTag and
				// imageFlags use decode because toPngMetadata writes them as "0x.." hex, and
				// md5hash goes through BigInteger so that "00AB" is stored as "ab". Formats are
				// read back with ImageFormat.valueOf(String), which must accept what toString
				// wrote.
				if (KEY_SOFTWARE.equals(key)) software = value;
				else if (KEY_COMMENT.equals(key)) comment = value;
				else if (KEY_CAMERA_PORT_ID.equals(key)) cameraPortId = Long.valueOf(value);
				else if (KEY_VERSION_TAG.equals(key)) versionTag = Long.decode(value);
				else if (KEY_TIMESTAMP_SECONDS.equals(key)) timestampSeconds = Integer.valueOf(value);
				else if (KEY_TIMESTAMP_MICROSECONDS.equals(key)) timestampMicroseconds = Integer.valueOf(value);
				else if (KEY_CAMERA_PORT_NAME.equals(key)) cameraPortName = value;
				else if (KEY_SOURCE_WIDTH.equals(key)) sourceWidth = Integer.valueOf(value);
				else if (KEY_SOURCE_HEIGHT.equals(key)) sourceHeight = Integer.valueOf(value);
				else if (KEY_AOI_WIDTH.equals(key)) aoiWidth = Integer.valueOf(value);
				else if (KEY_AOI_HEIGHT.equals(key)) aoiHeight = Integer.valueOf(value);
				else if (KEY_XSTART.equals(key)) xStart = Integer.valueOf(value);
				else if (KEY_YSTART.equals(key)) yStart = Integer.valueOf(value);
				else if (KEY_BYTES_PER_PIXEL.equals(key)) bytesPerPixel = Integer.valueOf(value);
				else if (KEY_EFFECTIVE_BITS_PER_PIXEL.equals(key)) effectiveBitsPerPixel = Integer.valueOf(value);
				else if (KEY_HORIZONTAL_BINNING.equals(key)) horizontalBinning = Integer.valueOf(value);
				else if (KEY_VERTICAL_BINNING.equals(key)) verticalBinning = Integer.valueOf(value);
				else if (KEY_SOURCE_FORMAT.equals(key)) sourceFormat = ImageFormat.valueOf(value);
				else if (KEY_IMAGE_FORMAT.equals(key)) imageFormat = ImageFormat.valueOf(value);
				else if (KEY_FRAME_NUMBER.equals(key)) frameNumber = Long.valueOf(value);
				else if (KEY_EVENT_NUMBER.equals(key)) eventNumber = Long.valueOf(value);
				else if (KEY_XSCALE.equals(key)) xScale = Float.valueOf(value);
				else if (KEY_YSCALE.equals(key)) yScale = Float.valueOf(value);
				else if (KEY_IMAGE_ROTATION.equals(key)) imageRotation = Float.valueOf(value);
				else if (KEY_IMAGE_FLAGS.equals(key)) imageFlags = Integer.decode(value);
				else if (KEY_APPENDED_FRAME_SIZE.equals(key)) appendedFrameSize = Integer.valueOf(value);
				else if (KEY_MD5HASH.equals(key)) md5hash = new BigInteger(value, 16).toString(16);
				
				//spare
				else if (KEY_ISPARE1.equals(key)) ispare1 = Integer.parseInt(value);
				else if (KEY_ISPARE2.equals(key)) ispare2 = Integer.parseInt(value);
				else if (KEY_ISPARE3.equals(key)) ispare3 = Integer.parseInt(value);
				else if (KEY_FSPARE1.equals(key)) fspare1 = Float.parseFloat(value);
				else if (KEY_FSPARE2.equals(key)) fspare2 = Float.parseFloat(value);
				else if (KEY_FSPARE3.equals(key)) fspare3 = Float.parseFloat(value);
				
				//optinals
				else if (key.startsWith(KEY_OPT_TEXT))
				{
					// Unlike the fixed keywords, a repeated optional keyword is rejected rather
					// than overwritten.
					if (optVars.containsKey(key))
						throw new IllegalArgumentException(
								"Duplicate keyword: " + key);
					optVars.put(key, value);					
				} 
			}
		}
		
		// Only the data of the last unknown chunk of type vtOb survives; other chunk types are
		// ignored.
		Node unknown = getNode(rootNode, KEY_UNKNOWN_CHUNKS);
		if (unknown != null)
		{
			NodeList nodes = unknown.getChildNodes();
			final int size = nodes.getLength();
			for (int index = 0; index < size; ++index) 
			{
				// The cast to IIOMetadataNode relies on the tree coming from getAsTree, whose
				// nodes carry the chunk bytes as user object.
				Node node = nodes.item(index);
				final String type = node.getAttributes().getNamedItem(KEY_TYPE).getNodeValue();
				if (KEY_VTOB.equals(type))
					vtOb = (byte[]) ((IIOMetadataNode) node).getUserObject();
			}
		}	
		
		// When any header field is missing, setDefault overwrites all header fields, including any
		// parsed from text above, with values derived from the image chunks.
		if (!isArchival())
			setDefault(rootNode);
		
		// Runs in every case, so even defaults must agree with IHDR, sBIT and pHYs; the boolean
		// result is not used because failures throw.
		validateArchivalMetadata(rootNode);		
	}

	/**
	 * Copies every header field one to one; only the two formats are converted, from their ids to
	 * ImageFormat.
	 */
	private void read(IMAGE timage)
		throws IllegalArgumentException
	{
		if (timage == null)
			throw new NullPointerException("timage == null!");
		
		IMAGE.SourceHeader srcHdr = timage.getSourceHeader();
		
		cameraPortId = srcHdr.cameraPortId;
		cameraPortName = srcHdr.cameraPortName;
		versionTag = srcHdr.versionTag;
		timestampSeconds = srcHdr.timestampSeconds;
		timestampMicroseconds = srcHdr.timestampMicroseconds;
		
		IMAGE.FrameHeader frmHdr = timage.getFrameHeader();
		
		sourceWidth = frmHdr.sourceWidth;
		sourceHeight = frmHdr.sourceHeight;
		aoiWidth = frmHdr.aoiWidth;
		aoiHeight = frmHdr.aoiHeight;
		xStart = frmHdr.xStart;
		yStart = frmHdr.yStart;
		bytesPerPixel = frmHdr.bytesPerPixel;
		effectiveBitsPerPixel = frmHdr.effectiveBitsPerPixel;
		horizontalBinning = frmHdr.horizontalBinning;
		verticalBinning = frmHdr.verticalBinning;
		// The header stores formats as ids; ImageFormat.valueOf turns them back into the constants
		// used elsewhere.
		sourceFormat = ImageFormat.valueOf(frmHdr.sourceFormat);
		imageFormat = ImageFormat.valueOf(frmHdr.imageFormat);
		frameNumber = frmHdr.frameNumber;
		eventNumber = frmHdr.eventNumber;
		xScale = frmHdr.xScale;
		yScale = frmHdr.yScale;
		imageRotation = frmHdr.imageRotation;
		imageFlags = frmHdr.imageFlags;
		appendedFrameSize = frmHdr.appendedFrameSize;
		
		ispare1 = frmHdr.ispare1;
		ispare2 = frmHdr.ispare2;
		ispare3 = frmHdr.ispare3;
		
		fspare1 = frmHdr.fspare1;
		fspare2 = frmHdr.fspare2;
		fspare3 = frmHdr.fspare3;
		
		// The digest covers the whole frame buffer and ends up in the PNG as the md5hash text
		// entry.
		md5hash = md5hash(timage.getImageFrameBuffer());
	}
	
	/**
	 * Returns the property cast to clazz; a missing or undefined property yields deflt, or throws
	 * when reject is set, and a property of another type always throws.
	 */
	private Object readProperty(BufferedImage bi, String propertyName,
		Class<?> clazz, Object deflt, boolean reject)
		throws IllegalArgumentException
	{
		// BufferedImage returns Image.UndefinedProperty rather than null for names it does not
		// know, so both cases are treated alike below.
		Object obj = bi.getProperty(propertyName);
		
		if (obj == null || obj == Image.UndefinedProperty)
		{
			if (reject)
				throw new IllegalArgumentException("Undefined archival metadata: " + propertyName);
			
			return deflt;
		}
		
		try
		{
			// Class.cast does not convert, so a property stored as Integer fails where Long is
			// expected, e.g. a frame number put as 5 rather than 5L.
			return clazz.cast(obj);
		}
		catch (ClassCastException cce)
		{
			throw new IllegalArgumentException("Illegal archival metadata: " + propertyName);
		}
	}
	
	/**
	 * Fills the header from image properties; values given as properties win over ones derived
	 * from the image, and the AOI must be -1 or cover the whole source.
	 */
	private void read(BufferedImage bi, boolean rejectNonArchival)
			throws IllegalArgumentException
	{
		if (bi == null)
			throw new NullPointerException("image == null!");
		
		// The default arguments are evaluated even when the property exists; they matter only when
		// it is missing and rejectNonArchival is false.
		frameNumber = (Long) readProperty(bi, KEY_FRAME_NUMBER, Long.class, 0L, rejectNonArchival);
		eventNumber = (Long) readProperty(bi, KEY_EVENT_NUMBER, Long.class, 0L, rejectNonArchival);
		xStart = (Integer) readProperty(bi, KEY_XSTART, Integer.class, 0, rejectNonArchival); 
		yStart = (Integer) readProperty(bi, KEY_YSTART, Integer.class, 0, rejectNonArchival);
		xScale = (Float) readProperty(bi, KEY_XSCALE, Float.class, -1f, rejectNonArchival);
		yScale = (Float) readProperty(bi, KEY_YSCALE, Float.class, -1f, rejectNonArchival);
		imageRotation = (Float) readProperty(bi, KEY_IMAGE_ROTATION, Float.class, 0f, rejectNonArchival);
		horizontalBinning = (Integer) readProperty(bi, KEY_HORIZONTAL_BINNING, Integer.class, 0, rejectNonArchival);
		verticalBinning = (Integer) readProperty(bi, KEY_VERTICAL_BINNING, Integer.class, 0, rejectNonArchival);
		
		//bit 0x00000001 defines the byte order within a word
		imageFlags = (Integer) readProperty(bi, KEY_IMAGE_FLAGS, Integer.class, 1, rejectNonArchival);	

		ispare1 = (Integer) readProperty(bi, KEY_ISPARE1, Integer.class, -1, rejectNonArchival);	
		ispare2 = (Integer) readProperty(bi, KEY_ISPARE2, Integer.class, -1, rejectNonArchival);
		ispare3 = (Integer) readProperty(bi, KEY_ISPARE3, Integer.class, -1, rejectNonArchival);

		fspare1 = (Float) readProperty(bi, KEY_FSPARE1, Float.class, -1f, rejectNonArchival);
		fspare2 = (Float) readProperty(bi, KEY_FSPARE2, Float.class, -1f, rejectNonArchival);
		fspare3 = (Float) readProperty(bi, KEY_FSPARE3, Float.class, -1f, rejectNonArchival);

		cameraPortName = (String) readProperty(bi, KEY_CAMERA_PORT_NAME, String.class, "unknown", rejectNonArchival);
		cameraPortId = (Long)readProperty(bi, KEY_CAMERA_PORT_ID, Long.class, 0L, rejectNonArchival);
		versionTag = (Long) readProperty(bi, KEY_VERSION_TAG, Long.class, 1L, rejectNonArchival);
		// Defaults to the current time in whole seconds, with microseconds then defaulting to 0.
		timestampSeconds = (Integer)readProperty(bi, KEY_TIMESTAMP_SECONDS,	
				Integer.class, (int)(new GregorianCalendar().getTimeInMillis()/1000), rejectNonArchival);

		timestampMicroseconds = (Integer) readProperty(bi, KEY_TIMESTAMP_MICROSECONDS, Integer.class, 0, rejectNonArchival);
	
		//set other properties
		Integer value;
		// A null default means "derive it": a missing format comes from the BufferedImage type.
		value = (Integer) readProperty(bi, KEY_IMAGE_FORMAT, Integer.class, null, rejectNonArchival);
		imageFormat = value == null ? getImageFormat(bi) : ImageFormat.valueOf(value);
		
		value = (Integer) readProperty(bi, KEY_SOURCE_FORMAT, Integer.class, null, rejectNonArchival);
		// A missing source format copies the image format.
		sourceFormat  = value == null ? imageFormat : ImageFormat.valueOf(value);
		
		// With no property, 1 byte for TYPE_BYTE_GRAY, 2 for TYPE_USHORT_GRAY and 3 for all other
		// types.
		bytesPerPixel  = (Integer) readProperty(bi, KEY_BYTES_PER_PIXEL, Integer.class, null, rejectNonArchival);
		if (bytesPerPixel == null) bytesPerPixel  = getBytesPerPixel(bi);
		
		effectiveBitsPerPixel = (Integer) readProperty(bi, KEY_EFFECTIVE_BITS_PER_PIXEL, 
				Integer.class,  null, rejectNonArchival);
		// With no property, the sum of the color model's component sizes capped at 24, e.g. 16 for
		// TYPE_USHORT_GRAY.
		if (effectiveBitsPerPixel  == null) effectiveBitsPerPixel  = getEffBytesPerPixel(bi);
		
		// The default source size is the image size, and the AOI check below compares against
		// whatever value ends up here.
		sourceWidth = (Integer) readProperty(bi, KEY_SOURCE_WIDTH, Integer.class, bi.getWidth(), rejectNonArchival);
		sourceHeight = (Integer) readProperty(bi, KEY_SOURCE_HEIGHT, Integer.class, bi.getHeight(), rejectNonArchival);
		
		// aoiWidth must be -1 or equal to sourceWidth; with sourceWidth 640 an aoiWidth of 320
		// throws, 640 passes.
		aoiWidth = (Integer) readProperty(bi, KEY_AOI_WIDTH, Integer.class, -1, rejectNonArchival);
		//-1 means no AOI, otherwise the AOI has to cover the whole source
		if (aoiWidth != -1 && aoiWidth.intValue() != sourceWidth.intValue())
			throw new IllegalArgumentException("Invalid archival metadata: aoiWidth == " + aoiWidth);
		
		aoiHeight = (Integer) readProperty(bi, KEY_AOI_HEIGHT, Integer.class, -1, rejectNonArchival);
		if (aoiHeight != -1 && aoiHeight.intValue() != sourceHeight.intValue())
			throw new IllegalArgumentException("Invalid archival metadata: aoiHeight == " + aoiHeight);
		
		// Size of the pixel data only, e.g. 2 bytes * 640 * 480 = 614400.
		appendedFrameSize = (Integer) bytesPerPixel * sourceWidth * sourceHeight;		
	}
	
	/**
	 * Only the two gray buffer types map to the gray format; every other type, including custom
	 * ones, is treated as RGB.
	 */
	private ImageFormat getImageFormat(BufferedImage bi)
	{
		final int type = bi.getType();
		switch (type)
		{
		case BufferedImage.TYPE_BYTE_GRAY:
		case BufferedImage.TYPE_USHORT_GRAY:
			return ImageFormat.IMAGE_FORMAT_GRAY;
		}
		return ImageFormat.IMAGE_FORMAT_RGB;
	}

	/**
	 * Must agree with getImageFormat: the gray types give 1 or 2 bytes, everything else is counted
	 * as 3-byte RGB.
	 */
	private int getBytesPerPixel(BufferedImage bi)
	{
		final int type = bi.getType();
		switch (type)
		{
		case BufferedImage.TYPE_BYTE_GRAY:
			return 1;
		case BufferedImage.TYPE_USHORT_GRAY:
			return 2;
		}
		return 3;
	}
	
	/**
	 * Returns a bit count despite the name: each component size is summed and the result capped at
	 * 24, so TYPE_INT_ARGB with 8+8+8+8 = 32 gives 24.
	 */
	private int getEffBytesPerPixel(BufferedImage bi)
	{
		final int[] cs = bi.getColorModel().getComponentSize();
		int effBits = 0;
		for (int componentSize : cs)
			effBits += componentSize;			
		return Math.min(effBits, 24);
	}
	
	/**
	 * Copies the fields into the IMAGE headers and sets totalLength; md5hash, optVars, software
	 * and comment have no place there and are not written.
	 */
	public void write(IMAGE ti)
	{
		if (ti == null)
			throw new NullPointerException("ti == null!");

		IMAGE.FrameHeader frmHdr = ti.getFrameHeader();
		
		frmHdr.bytesPerPixel = bytesPerPixel; 
		frmHdr.effectiveBitsPerPixel = effectiveBitsPerPixel;
		frmHdr.appendedFrameSize = appendedFrameSize;
		
		// Both formats must be non-null here, which holds after any constructor that completed.
		frmHdr.imageFormat = imageFormat.getId();
		frmHdr.sourceFormat = sourceFormat.getId();
		
		frmHdr.sourceWidth = sourceWidth;
		frmHdr.sourceHeight = sourceHeight;
		
		frmHdr.frameNumber = frameNumber;
		frmHdr.eventNumber = eventNumber;
		
		frmHdr.aoiHeight = aoiHeight;
		frmHdr.aoiWidth = aoiWidth;
				
		frmHdr.xStart = xStart;
		frmHdr.yStart = yStart;
		frmHdr.xScale = xScale;
		frmHdr.yScale = yScale;
		frmHdr.imageRotation = imageRotation;
		
		frmHdr.ispare1 = ispare1;
		frmHdr.ispare2 = ispare2;
		frmHdr.ispare3 = ispare3;

		frmHdr.fspare1 = fspare1;
		frmHdr.fspare2 = fspare2;
		frmHdr.fspare3 = fspare3;
		
		frmHdr.horizontalBinning = horizontalBinning;
		frmHdr.verticalBinning  = verticalBinning;
		
		frmHdr.imageFlags = imageFlags;
		
		IMAGE.SourceHeader srcHdr = ti.getSourceHeader();

		srcHdr.cameraPortName = cameraPortName;
		srcHdr.timestampSeconds = timestampSeconds;
		srcHdr.timestampMicroseconds = timestampMicroseconds;
		srcHdr.cameraPortId = cameraPortId;
		srcHdr.versionTag = versionTag;		
		// The total length is the fixed header size plus the pixel data length just stored in the
		// frame header.
		srcHdr.totalLength = IMAGE.HEADER_SIZE + frmHdr.appendedFrameSize;
	}
	
	/**
	 * Exposes the IMAGE headers as BufferedImage properties under the same keys
	 * read(BufferedImage) looks up, so an image built with them reads back without defaults.
	 */
	static Hashtable<String, Object> createProperties(IMAGE ti)
	{
		Hashtable<String, Object> props = new Hashtable<String, Object>(32);
		
		IMAGE.SourceHeader srcHdr = ti.getSourceHeader();
		
		props.put(TImageMetadata.KEY_CAMERA_PORT_ID, srcHdr.cameraPortId);
		props.put(TImageMetadata.KEY_CAMERA_PORT_NAME, srcHdr.cameraPortName);
		props.put(TImageMetadata.KEY_VERSION_TAG, srcHdr.versionTag);
		props.put(TImageMetadata.KEY_TIMESTAMP_SECONDS, srcHdr.timestampSeconds);
		props.put(TImageMetadata.KEY_TIMESTAMP_MICROSECONDS, srcHdr.timestampMicroseconds);
		
		IMAGE.FrameHeader frmHdr = ti.getFrameHeader();
		
		props.put(TImageMetadata.KEY_SOURCE_WIDTH, frmHdr.sourceWidth);
		props.put(TImageMetadata.KEY_SOURCE_HEIGHT, frmHdr.sourceHeight);
		props.put(TImageMetadata.KEY_AOI_WIDTH, frmHdr.aoiWidth);
		props.put(TImageMetadata.KEY_AOI_HEIGHT, frmHdr.aoiHeight);
		props.put(TImageMetadata.KEY_XSTART, frmHdr.xStart);
		props.put(TImageMetadata.KEY_YSTART, frmHdr.yStart);
		props.put(TImageMetadata.KEY_BYTES_PER_PIXEL, frmHdr.bytesPerPixel);
		props.put(TImageMetadata.KEY_EFFECTIVE_BITS_PER_PIXEL, frmHdr.effectiveBitsPerPixel);
		props.put(TImageMetadata.KEY_HORIZONTAL_BINNING, frmHdr.horizontalBinning);
		props.put(TImageMetadata.KEY_VERTICAL_BINNING, frmHdr.verticalBinning);
		// Formats go in as their raw ids, matching read(BufferedImage), which reads them as
		// Integer and converts with ImageFormat.valueOf.
		props.put(TImageMetadata.KEY_SOURCE_FORMAT, frmHdr.sourceFormat);
		props.put(TImageMetadata.KEY_IMAGE_FORMAT, frmHdr.imageFormat);
		
		props.put(TImageMetadata.KEY_FRAME_NUMBER, frmHdr.frameNumber);
		props.put(TImageMetadata.KEY_EVENT_NUMBER, frmHdr.eventNumber);
		
		props.put(TImageMetadata.KEY_XSCALE, frmHdr.xScale);
		props.put(TImageMetadata.KEY_YSCALE, frmHdr.yScale);
		props.put(TImageMetadata.KEY_IMAGE_ROTATION, frmHdr.imageRotation);
		props.put(TImageMetadata.KEY_IMAGE_FLAGS, frmHdr.imageFlags);
		props.put(TImageMetadata.KEY_APPENDED_FRAME_SIZE, frmHdr.appendedFrameSize);
		
		props.put(TImageMetadata.KEY_ISPARE1, frmHdr.ispare1);
		props.put(TImageMetadata.KEY_ISPARE2, frmHdr.ispare2);
		props.put(TImageMetadata.KEY_ISPARE3, frmHdr.ispare3);
		
		props.put(TImageMetadata.KEY_FSPARE1, frmHdr.fspare1);
		props.put(TImageMetadata.KEY_FSPARE2, frmHdr.fspare2);
		props.put(TImageMetadata.KEY_FSPARE3, frmHdr.fspare3);
		
		return props;			
	}
		
	//PNG metadata
	public IIOMetadata toPngMetadata()
	{
		// Builds PNG metadata: software and comment always, header entries, sBIT and pHYs only for
		// an archival header, then the tIME chunk, hash, optional text and vtOb chunk whenever
		// present.
		final TPNGMetadata pngMetadata = new TPNGMetadata();
		
	 	addText(pngMetadata, KEY_SOFTWARE, software);
		addText(pngMetadata, KEY_COMMENT, comment);
		
		// Without this check the toString calls below would throw on a null field.
		if (isArchival())
		{
			addText(pngMetadata, KEY_CAMERA_PORT_ID, cameraPortId.toString());
			// Hex with at least one digit, e.g. 1 becomes "0x1" and 26 becomes "0x1a";
			// read(IIOMetadata) decodes it back with Long.decode.
			addText(pngMetadata, KEY_VERSION_TAG, String.format("0x%01x", versionTag));			
			addText(pngMetadata, KEY_TIMESTAMP_SECONDS, timestampSeconds.toString());
			addText(pngMetadata, KEY_TIMESTAMP_MICROSECONDS, timestampMicroseconds.toString());
			addText(pngMetadata, KEY_CAMERA_PORT_NAME, cameraPortName);
			addText(pngMetadata, KEY_SOURCE_WIDTH, sourceWidth.toString());
			addText(pngMetadata, KEY_SOURCE_HEIGHT, sourceHeight.toString());
			addText(pngMetadata, KEY_AOI_WIDTH, aoiWidth.toString());
			addText(pngMetadata, KEY_AOI_HEIGHT, aoiHeight.toString());
			addText(pngMetadata, KEY_XSTART, xStart.toString());
			addText(pngMetadata, KEY_YSTART, yStart.toString());			
			addText(pngMetadata, KEY_BYTES_PER_PIXEL, bytesPerPixel.toString());
			addText(pngMetadata, KEY_EFFECTIVE_BITS_PER_PIXEL, effectiveBitsPerPixel.toString());
			addText(pngMetadata, KEY_HORIZONTAL_BINNING, horizontalBinning.toString());
			addText(pngMetadata, KEY_VERTICAL_BINNING, verticalBinning.toString());
			addText(pngMetadata, KEY_SOURCE_FORMAT, sourceFormat.toString());
			addText(pngMetadata, KEY_IMAGE_FORMAT, imageFormat.toString());		
			addText(pngMetadata, KEY_FRAME_NUMBER, frameNumber.toString());
			addText(pngMetadata, KEY_EVENT_NUMBER, eventNumber.toString());
			addText(pngMetadata, KEY_XSCALE, xScale.toString());
			addText(pngMetadata, KEY_YSCALE, yScale.toString());
			addText(pngMetadata, KEY_IMAGE_ROTATION, imageRotation.toString());
			
			//PNG is lossless, so the lossless flag is always set
			addText(pngMetadata, KEY_IMAGE_FLAGS, 
					String.format("0x%01x", imageFlags = 
						imageFlags | ImageFlag.IMAGE_LOSSLESS.getId()));
			
			// By now imageFlags itself holds the lossless bit, because the assignment inside the
			// format call stores the OR back into the field, so a later write(IMAGE) copies it
			// too.
			addText(pngMetadata, KEY_APPENDED_FRAME_SIZE, appendedFrameSize.toString());
			addText(pngMetadata, KEY_ISPARE1, Integer.toString(ispare1));
			addText(pngMetadata, KEY_ISPARE2, Integer.toString(ispare2));
			addText(pngMetadata, KEY_ISPARE3, Integer.toString(ispare3));
			
			addText(pngMetadata, KEY_FSPARE1, Float.toString(fspare1));
			addText(pngMetadata, KEY_FSPARE2, Float.toString(fspare2));
			addText(pngMetadata, KEY_FSPARE3, Float.toString(fspare3));
			
			// sBIT records fewer significant bits than the stored depth, e.g. 12 effective bits in
			// 2 bytes (16) gives sBIT gray 12; validateArchivalMetadata requires it in that case.
			if (imageFormat == ImageFormat.IMAGE_FORMAT_GRAY && 
					effectiveBitsPerPixel < 8 * bytesPerPixel)
			{
				pngMetadata.sBIT_present = true;
				pngMetadata.sBIT_grayBits = effectiveBitsPerPixel;
			}
			
			//store frame aspect info in a very simple way
		    if (xScale != -1 || yScale != -1)
		    {   	
		    	// Written when either scale is set; the reading side derives each scale back as
		    	// 1000 divided by the pixels per unit.
		    	pngMetadata.pHYs_present = true;
		    	pngMetadata.pHYs_unitSpecifier = 1; //pixels per meter
		    	// 1000 is divided by the scale and rounded to an int, e.g. xScale 0.25 gives
		    	// 4000 pixels per unit.
		    	pngMetadata.pHYs_pixelsPerUnitXAxis = Math.round(1000 / xScale);
		    	pngMetadata.pHYs_pixelsPerUnitYAxis = Math.round(1000 / yScale);
		    }
			    
		}
		
	    // The tIME chunk holds the write time, not the frame timestamp; setDefault reads it back
	    // as the timestamp when the header is missing.
	    addTimeChunk(pngMetadata, System.currentTimeMillis());
	    
	    // Written even for a non-archival header, so the hash survives a round trip on its own.
	    if (md5hash!= null)
	    	addText(pngMetadata, KEY_MD5HASH, md5hash);
	    
	    // Entries with null values are skipped; the iteration order of the HashMap decides the
	    // order of these tEXt entries.
	    for (String key : optVars.keySet())
	    {
	    	final String value = optVars.get(key);
	    	if (value != null)
	    		addText(pngMetadata, key, value);
	    }
	    
	    // The stored bytes go back under the same chunk type they were read from.
	    if (vtOb != null)
	    	addUserChunk(pngMetadata, KEY_VTOB, vtOb);
	    
		return pngMetadata;
	}
		
	/**
	 * Keywords and texts are two parallel lists, so both adds must always happen together to keep
	 * indexes aligned.
	 */
	private static void addText(TPNGMetadata pngMetadata, String keyword, String text)
	{
		pngMetadata.tEXt_keyword.add(keyword);
		pngMetadata.tEXt_text.add(text);
	}
   
	/**
	 * Same parallel-list rule as addText, for chunk types and their data.
	 */
	private static void addUserChunk(TPNGMetadata pngMetadata, String keyword, byte[] data)
	{
		pngMetadata.unknownChunkType.add(keyword);
		pngMetadata.unknownChunkData.add(data);
	}
	
	/**
	 * Breaks millis into calendar fields in the default time zone; setDefault rebuilds the moment
	 * in the same way, so both sides must share a time zone.
	 */
	private static void addTimeChunk(TPNGMetadata pngMetadata, long millis)
	{
		final Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(millis);
		
		pngMetadata.tIME_year = cal.get(Calendar.YEAR);
		// Calendar months count from 0, PNG tIME months from 1.
		pngMetadata.tIME_month = cal.get(Calendar.MONTH) + 1;
	    pngMetadata.tIME_day = cal.get(Calendar.DAY_OF_MONTH);
	    pngMetadata.tIME_hour = cal.get(Calendar.HOUR_OF_DAY);
	    pngMetadata.tIME_minute  = cal.get(Calendar.MINUTE);
	    pngMetadata.tIME_second  = cal.get(Calendar.SECOND);
	    pngMetadata.tIME_present = true;
    
	}
	
	@Override
	public String toString()
	{
		// One "key = value" line per non-null boxed field; spares are always printed, hex is used
		// for versionTag and imageFlags, and optional entries come last.
		final StringBuilder sb = new StringBuilder();
		
		if (software != null)
			sb.append(TImageMetadata.KEY_SOFTWARE + " = " + software + "\n");

		if (comment != null)
			sb.append(TImageMetadata.KEY_COMMENT + " = " + comment + "\n");
		
		// Same hex form as written to PNG, e.g. 1 prints as 0x1.
		if (versionTag != null)
			sb.append(TImageMetadata.KEY_VERSION_TAG + " = " + String.format("0x%01x", versionTag) + "\n");
		
		if (cameraPortId != null)
			sb.append(TImageMetadata.KEY_CAMERA_PORT_ID + " = " + cameraPortId + "\n");
		
		if (cameraPortName != null)
			sb.append(TImageMetadata.KEY_CAMERA_PORT_NAME + " = " + cameraPortName + "\n");
				
		if (timestampSeconds != null)
			sb.append(TImageMetadata.KEY_TIMESTAMP_SECONDS + " = " + timestampSeconds  + "\n");
			
		if (timestampMicroseconds != null)
			sb.append(TImageMetadata.KEY_TIMESTAMP_MICROSECONDS + " = " + timestampMicroseconds + "\n");
		
		if (sourceFormat != null)
			sb.append(TImageMetadata.KEY_SOURCE_FORMAT + " = " + sourceFormat + "\n");
		
		if (sourceWidth != null)
			sb.append(TImageMetadata.KEY_SOURCE_WIDTH + " = " + sourceWidth + "\n");
		
		if (sourceHeight != null)
			sb.append(TImageMetadata.KEY_SOURCE_HEIGHT + " = " + sourceHeight + "\n");
		
		if (aoiWidth != null)
			sb.append(TImageMetadata.KEY_AOI_WIDTH + " = " + aoiWidth + "\n");
		
		if (aoiHeight != null)
			sb.append(TImageMetadata.KEY_AOI_HEIGHT + " = " + aoiHeight + "\n");
		
		if (xStart != null)
			sb.append(TImageMetadata.KEY_XSTART + " = " + xStart + "\n");
		
		if (yStart != null)
			sb.append(TImageMetadata.KEY_YSTART + " = " + yStart + "\n");
		
		if (bytesPerPixel != null)
			sb.append(TImageMetadata.KEY_BYTES_PER_PIXEL + " = " + bytesPerPixel + "\n");
		
		if (effectiveBitsPerPixel != null)
			sb.append(TImageMetadata.KEY_EFFECTIVE_BITS_PER_PIXEL + " = " + effectiveBitsPerPixel + "\n");
		
		if (horizontalBinning != null)
			sb.append(TImageMetadata.KEY_HORIZONTAL_BINNING + " = " + horizontalBinning + "\n");
		
		if (verticalBinning != null)
			sb.append(TImageMetadata.KEY_VERTICAL_BINNING + " = " + verticalBinning + "\n");
		
		if (imageFormat != null)
			sb.append(TImageMetadata.KEY_IMAGE_FORMAT + " = " + imageFormat + "\n");
		
		if (frameNumber != null)
			sb.append(TImageMetadata.KEY_FRAME_NUMBER + " = " + frameNumber + "\n");
		
		if (eventNumber != null)
			sb.append(TImageMetadata.KEY_EVENT_NUMBER + " = " + eventNumber + "\n");
		
		if (xScale != null)
			sb.append(TImageMetadata.KEY_XSCALE + " = " + xScale + "\n");
		
		if (yScale != null)
			sb.append(TImageMetadata.KEY_YSCALE + " = " + yScale + "\n");
		
		if (imageRotation != null)
			sb.append(TImageMetadata.KEY_IMAGE_ROTATION + " = " + imageRotation + "\n");
		
		if (imageFlags != null)
			sb.append(TImageMetadata.KEY_IMAGE_FLAGS + " = " + String.format("0x%01x", imageFlags)  + "\n");
		
		if (appendedFrameSize != null)
			sb.append(TImageMetadata.KEY_APPENDED_FRAME_SIZE + " = " + appendedFrameSize + "\n");
		
		sb.append(TImageMetadata.KEY_ISPARE1 + " = " + ispare1 + "\n");
		sb.append(TImageMetadata.KEY_ISPARE2 + " = " + ispare2 + "\n");
		sb.append(TImageMetadata.KEY_ISPARE3 + " = " + ispare3 + "\n");
		
		sb.append(TImageMetadata.KEY_FSPARE1 + " = " + fspare1 + "\n");
		sb.append(TImageMetadata.KEY_FSPARE2 + " = " + fspare2 + "\n");
		sb.append(TImageMetadata.KEY_FSPARE3 + " = " + fspare3 + "\n");
		
		// BigInteger's hex form drops leading zeros, so the hash goes through TImageUtil.padString
		// with length 32 and fill '0' before printing.
		if (md5hash != null)
			sb.append(TImageMetadata.KEY_MD5HASH + " = " + 
					TImageUtil.padString(md5hash, 32, '0', true) + "\n");
		
		// The raw chunk bytes are turned into text with the platform default charset.
		if (vtOb != null)
			sb.append(KEY_VTOB + " = "  + new String(vtOb) + "\n");

		for (String key : optVars.keySet())
			sb.append(key + " = "  + optVars.get(key) + "\n");
		
		return sb.toString(); 
	}
	
	/**
	 * Checks the header against the PNG image chunks and returns true, or throws
	 * IllegalArgumentException at the first mismatch; all boxed fields must be set beforehand,
	 * since they are unboxed here.
	 */
	private boolean validateArchivalMetadata(Node rootNode)
		throws IllegalArgumentException
	{	
		//effectiveBitsPerPixel
		final int bits = bytesPerPixel * 8;
		// Effective bits may not exceed the stored bits, e.g. 2 bytes allow at most 16.
		int effbits = effectiveBitsPerPixel;
		if (effbits > bits)
			throw new IllegalArgumentException("effectiveBitsPerPixel == " + effbits + ", max: " + bits);
		
		//validate image properties
		Node hdrNode = getNode(rootNode, KEY_IHDR);
		
		if (hdrNode == null)
			throw new IllegalArgumentException("IHDR metadata not present.");
		
		// Looked up once here because both the bit depth rule and the gray bits check depend on
		// its presence.
		Node sBitNode = getNode(rootNode, KEY_SBIT);
		
		NamedNodeMap attributes = hdrNode.getAttributes();
		String colorType = attributes.getNamedItem(KEY_COLOR_TYPE).getNodeValue();
		// -1 for any colorType name not in the list, which the switch rejects in its default
		// branch.
		final int pngColorType = IHDRColorNames.indexOf(colorType);
		int width = Integer.parseInt(attributes.getNamedItem(KEY_WIDTH).getNodeValue());
		int height = Integer.parseInt(attributes.getNamedItem(KEY_HEIGHT).getNodeValue());
		int bitDepth = Integer.parseInt(attributes.getNamedItem(KEY_BIT_DPETH).getNodeValue());
		
    	// Gray PNG types demand the gray format and matching bit depth; the RGB, palette and alpha
    	// types only go through the format check below.
    	switch (pngColorType)
    	{
			case 0: //Grayscale
			case 4: //GrayAlpha
    		{	
    			if (imageFormat != ImageFormat.IMAGE_FORMAT_GRAY)
    				throw new IllegalArgumentException("imageFormat == " + imageFormat + 
    						", expected: " + ImageFormat.IMAGE_FORMAT_GRAY);

    			// For grayscale, the effective bits must equal the IHDR bit depth unless an sBIT
    			// chunk is present, e.g. 12 effective bits against a 16-bit PNG need sBIT gray = 12.
    			if (effbits != bitDepth && sBitNode == null)
				    throw new IllegalArgumentException("bitDepth == " + effbits  + 
				    	", expected: " + bitDepth);

				//check sBit
				if (sBitNode != null)
				{
					// Only the first child of sBIT is inspected, and only its gray attribute;
					// other sBIT forms pass unchecked.
					final Node node = sBitNode.getChildNodes().item(0);
					final Node grayBits = node.getAttributes().getNamedItem(KEY_GRAY);
			
					if (grayBits != null) 
					{
					    if (effbits != Integer.parseInt(grayBits.getNodeValue()))
					    	throw new IllegalArgumentException("effectiveBitsPerPixel == " + effbits  +
					    		", expected: " + grayBits.getNodeValue());
					}
				}
    		}
    		break;
			case 2: //RGB
			case 3: //Palette
			case 6: //RGBAlpha
    		{
    			if (imageFormat != ImageFormat.IMAGE_FORMAT_RGB && 
    				imageFormat != ImageFormat.IMAGE_FORMAT_GRAY && 
    				 bytesPerPixel == 3) //mind the 1 bpp 8-bit palette image
    				throw new IllegalArgumentException("imageFormat == " + imageFormat + 
    						", expected: " + (bytesPerPixel == 3 ? ImageFormat.IMAGE_FORMAT_GRAY
    																												: ImageFormat.IMAGE_FORMAT_RGB));
    		}
    		break;
			// Reached for color types 1, 5 or any unknown name.
			default: 
				throw new IllegalArgumentException("pngColorType == " + pngColorType);    			
    	}
    		    	
    	
		//range
        //bound to SourceFormat -> imageFormat -> image properties
        if (aoiWidth <= 0)
        {	
        	// A width of 0 or less means no AOI horizontally, so the height may not set one
        	// either, the source width must equal the PNG width, and xStart must not be positive.
        	if (aoiHeight > 0)
        		throw new IllegalArgumentException("aoiWidth <= 0, but aoiHeight = " + aoiHeight);
        	
	        if (sourceWidth != width)
	        	throw new IllegalArgumentException(
	        		"sourceWidth == " + sourceWidth + ", excepted value: " + width);	
	        
	        if (xStart > 0)
	        	throw new IllegalArgumentException("aoiWidth <= 0, but xStart = " + xStart);
        }
        
        // Mirror of the width rule for the vertical direction.
        if (aoiHeight <= 0)
        {
        	if (aoiWidth > 0)
        		throw new IllegalArgumentException("aoiHeight <= 0, but aoiWidth = " + aoiWidth);
        	
        	if (sourceHeight != height)
            	throw new IllegalArgumentException(
                		"sourceHeight == " + sourceHeight + ", excepted value: " + height);

            if (yStart > 0)
            	throw new IllegalArgumentException("aoiHeight <= 0, but yStart = " + yStart);
        }
                
        //scale
        Node phys = getNode(rootNode, KEY_PHYS);
        
    	// A pHYs chunk whose unit is "unknown" counts as having no scale, just like a missing
    	// chunk.
    	boolean hasUnitSpecifier = false;
    	if (phys != null)
    	{
        	final String unitSpecifier = phys.getAttributes().getNamedItem(KEY_UNIT_SPECIFIER).getNodeValue();
        	hasUnitSpecifier = !unitSpecifier.equalsIgnoreCase(KEY_UNKNOWN);	
    	}    	
	    	
        // With a real pHYs unit, 1000 divided by each scale and rounded must equal pixelsPerUnit.
        // Without one, both scales must be -1.
        if (hasUnitSpecifier)
        {
        	final int xAxisPixels = Integer.parseInt(phys.getAttributes().
        			getNamedItem(KEY_PIXELS_PER_UNIT_X_AXIS).getNodeValue());
    		if (Math.round(1000f / xScale) != xAxisPixels)
    			throw new IllegalArgumentException("xScale == " + xScale +
    					", expected value: " + 1000f/xAxisPixels);
    		
        	final int yAxisPixels = Integer.parseInt(phys.getAttributes().
        			getNamedItem(KEY_PIXELS_PER_UNIT_Y_AXIS).getNodeValue());
    		if (Math.round(1000f / yScale) != yAxisPixels)
    			throw new IllegalArgumentException("yScale == " + yScale +
    					", expected value: " + 1000f/yAxisPixels);	    	
        }
        else 
    	{
        	// Without a unit, -1 is the only accepted scale in either direction.
        	if (xScale != -1)
        		throw new IllegalArgumentException("xScale == " + xScale +
        			", expected value: " + -1f);
        	
        	if (yScale != -1)
        		throw new IllegalArgumentException("yScale == " + yScale +
            			", expected value: " + -1f);
    	}
		
		return true;
	}
	
	/**
	 * Replaces every header field with a default or a value derived from IHDR, tIME and pHYs, so
	 * the result passes validateArchivalMetadata for the same tree.
	 */
	private void setDefault(Node rootNode)
	{
		versionTag = 1L;
		cameraPortId = 0L;
		cameraPortName = KEY_UNKNOWN;		
		// -1 means no AOI, which the range checks accept together with start 0 and full source
		// size.
		aoiWidth = aoiHeight = -1;
		xStart = yStart = 0;
		horizontalBinning = verticalBinning = 0;
		frameNumber = eventNumber = 0L;
		imageRotation = 0F;
		// Little-endian byte order is the default flag here, while read(BufferedImage) defaults
		// imageFlags to 1.
		imageFlags = ImageFlag.LITTLE_ENDIAN_BYTE_ORDER.getId();
		ispare3 = ispare2 = ispare1 = -1;
		fspare3 = fspare2 = fspare1 = -1;

		Node hdrNode = getNode(rootNode, KEY_IHDR);
		Node phyNode = getNode(rootNode, KEY_PHYS);
		
		// The source size is taken from IHDR so the sourceWidth and sourceHeight checks in
		// validateArchivalMetadata hold.
		sourceWidth = hdrNode == null ? 0 : Integer.parseInt(hdrNode.getAttributes().getNamedItem(KEY_WIDTH).getNodeValue());
		sourceHeight = hdrNode == null ? 0 : Integer.parseInt(hdrNode.getAttributes().getNamedItem(KEY_HEIGHT).getNodeValue());
		
		Node timeNode = getNode(rootNode, KEY_TIME);
		
		Calendar cal = null;
		if (timeNode != null)
		{
			NamedNodeMap time = timeNode.getAttributes();
			final int year = Integer.parseInt(time.getNamedItem("year").getNodeValue());
			final int month = Integer.parseInt(time.getNamedItem("month").getNodeValue());
			final int day = Integer.parseInt(time.getNamedItem("day").getNodeValue());
			final int hour = Integer.parseInt(time.getNamedItem("hour").getNodeValue());
			final int minute = Integer.parseInt(time.getNamedItem("minute").getNodeValue());
			final int second = Integer.parseInt(time.getNamedItem("second").getNodeValue());
		
			// tIME is read in the default time zone and months are shifted back to the zero-based
			// Calendar form.
			cal = new GregorianCalendar(year, month - 1, day, hour, minute, second);
		}
		else
			cal = new GregorianCalendar();

		// Whole seconds since the epoch, truncated to int; without a tIME chunk the current time
		// is used.
		timestampSeconds = (int)(cal.getTimeInMillis()/1000);
		timestampMicroseconds = 0;
				
    	boolean hasUnitSpecifier = false;
    	
    	if (phyNode != null)
    	{
	    	final String unitSpecifier = phyNode.getAttributes().getNamedItem(KEY_UNIT_SPECIFIER).getNodeValue();
	    	hasUnitSpecifier = !unitSpecifier.equalsIgnoreCase(KEY_UNKNOWN);
    	}
    	
    	// Inverse of the toPngMetadata encoding, e.g. 4000 pixels per unit gives a scale of 0.25.
    	if (hasUnitSpecifier)
    	{
    		xScale = 1000f/Integer.parseInt(phyNode.getAttributes().
    			getNamedItem(KEY_PIXELS_PER_UNIT_X_AXIS).getNodeValue());
    		yScale = 1000f/Integer.parseInt(phyNode.getAttributes().
        			getNamedItem(KEY_PIXELS_PER_UNIT_Y_AXIS).getNodeValue());
    	}
    	else
    		xScale  = yScale = -1f;
    	
		// The IHDR colorType is required here; its name is mapped to the PNG type number through
		// IHDRColorNames.
		String colorType = hdrNode.getAttributes().getNamedItem(KEY_COLOR_TYPE).getNodeValue();
		final int pngColorType = IHDRColorNames.indexOf(colorType);

    	switch (pngColorType)
    	{	
			case 0: //Grayscale
			case 4: //GrayAlpha
				sourceFormat = imageFormat = ImageFormat.IMAGE_FORMAT_GRAY;
				effectiveBitsPerPixel = Integer.parseInt(hdrNode.getAttributes().getNamedItem(KEY_BIT_DPETH).getNodeValue());
				// Gray depths up to 8 bits fit one byte and deeper ones take two, e.g. bit depth
				// 16 gives 2 bytes with 16 effective bits.
				bytesPerPixel = effectiveBitsPerPixel <= 8 ? 1 : 2;
		    break;
			case 2: //RGB
			case 3: //Palette
			case 6: //RGBAlpha
		    	sourceFormat = imageFormat = ImageFormat.IMAGE_FORMAT_RGB;
		    	// Palette and alpha images are also counted as 3-byte, 24-bit RGB.
		    	bytesPerPixel = 3;
		    	effectiveBitsPerPixel = 24;
		    break;
    	default:
    		throw new IllegalArgumentException("pngColorType == " + pngColorType);
    	}

    	// Pixel data size from the values just set, e.g. 640 * 480 * 2 = 614400.
    	appendedFrameSize = sourceWidth * sourceHeight * bytesPerPixel;
	}
		
	/**
	 * Returns the MD5 digest of buffer as lowercase hex without leading zeros, e.g. a digest
	 * starting with byte 0x0f gives 31 digits.
	 */
	public static String md5hash(byte[] buffer)
	{
        //unsecure in terms of encryption standards
        MessageDigest m;
		try 
		{
            // Every Java platform must provide MD5, so this exception is not expected in practice.
            m = MessageDigest.getInstance("MD5");
        } 
		catch (NoSuchAlgorithmException e) 
        {
            throw new RuntimeException("Invalid cryptographic algorithm: " + e.getMessage());
        }
        m.update(buffer);
        byte[] digest = m.digest();
        // Signum 1 makes the digest read as a positive number, so no minus sign appears in the hex
        // string.
        BigInteger bigInt = new BigInteger(1,digest);
        return bigInt.toString(16);
    }
	
	/**
	 * True only when all boxed header fields are non-null; software, comment, md5hash, optVars,
	 * vtOb and the primitive spares are not considered.
	 */
	public boolean isArchival()
	{
		return 
			versionTag != null &&
			cameraPortId != null &&
			cameraPortName != null &&
			timestampSeconds != null &&
			timestampMicroseconds != null &&
			sourceWidth != null &&
			sourceHeight != null &&
			aoiWidth != null &&
			aoiHeight != null &&
			xStart != null &&
			yStart != null &&
			bytesPerPixel != null &&
			effectiveBitsPerPixel != null &&
			horizontalBinning != null &&
			verticalBinning != null &&
			sourceFormat != null &&
			imageFormat != null &&
			frameNumber != null &&
			eventNumber != null &&
			xScale != null &&
			yScale != null &&
			imageRotation != null &&
			imageFlags != null &&
			appendedFrameSize != null;
	}
}
