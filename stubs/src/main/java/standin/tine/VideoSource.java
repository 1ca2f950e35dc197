/*
 * Stand-in for a video (camera) server of the control system (not for outside code): the service
 * /TEST/VIDEO serves camera frames computed from a moving pattern, in the IMAGE (CF_IMAGE V3)
 * format that de.pellerio.acop.video.AcopVideo reads.
 */
package standin.tine;

import de.pellerio.acop.video.displayer.ImageFlag;
import de.pellerio.acop.video.displayer.ImageFormat;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.types.IMAGE;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cameras of /TEST/VIDEO, each a device: CAM1 (alias Output) 8-bit gray, CAM2 12-bit gray in
 * two bytes, CAM3 RGB, CAM4 8-bit gray Huffman coded (ImageFormat.IMAGE_FORMAT_HUFFYUV). A camera
 * takes a frame every {@link #FRAME_PERIOD} ms: a Gaussian spot that circles on a Lissajous path over
 * a drifting stripe background with noise. Properties: Header (byte[188], the headers of the current
 * frame) and Frame.Sched (IMAGE, the current frame).
 */
final class VideoSource
{
	static final String SERVICE = "TEST/VIDEO";
	static final int FRAME_PERIOD = 100;
	private static final int WIDTH = 640, HEIGHT = 480;

	private final String name;
	private final int id;
	private final int bytesPerPixel;
	private final int effectiveBits;
	private final ImageFormat format;
	private final boolean huffman;
	private final long start = System.currentTimeMillis();
	private long frameNumber = -1;
	private IMAGE frame;

	private VideoSource(String name, int id, int bytesPerPixel, int effectiveBits, ImageFormat format, boolean huffman)
	{
		this.name = name;
		this.id = id;
		this.bytesPerPixel = bytesPerPixel;
		this.effectiveBits = effectiveBits;
		this.format = format;
		this.huffman = huffman;
	}

	/** Adds the service /TEST/VIDEO to the stand-in. */
	static void register(StandInServer srv)
	{
		Map<String, VideoSource> cameras = new HashMap<String, VideoSource>();
		cameras.put("CAM1", new VideoSource("CAM1", 1, 1, 8, ImageFormat.IMAGE_FORMAT_GRAY, false));
		cameras.put("OUTPUT", cameras.get("CAM1"));
		cameras.put("CAM2", new VideoSource("CAM2", 2, 2, 12, ImageFormat.IMAGE_FORMAT_GRAY, false));
		cameras.put("CAM3", new VideoSource("CAM3", 3, 3, 24, ImageFormat.IMAGE_FORMAT_RGB, false));
		cameras.put("CAM4", new VideoSource("CAM4", 4, 1, 8, ImageFormat.IMAGE_FORMAT_GRAY, true));
		Map<String, StandInServer.Handler> props = new ConcurrentHashMap<String, StandInServer.Handler>();
		props.put("HEADER", r -> new TDataType(Arrays.copyOf(camera(cameras, r).frame().toByteArray(), IMAGE.HEADER_SIZE)));
		props.put("FRAME.SCHED", r -> new TDataType(camera(cameras, r).frame()));
		srv.services.put(SERVICE, props);
	}

	private static VideoSource camera(Map<String, VideoSource> cameras, StandInServer.Request r)
	{
		String d = r.device.length() == 0 || r.device.equals("#0") ? "CAM1" : r.device.toUpperCase();
		VideoSource c = cameras.get(d);
		if (c == null) throw new StandInServer.Failure(TErrorList.illegal_equipment_number, "no camera " + r.device + " at /" + SERVICE);
		return c;
	}

	/** The current frame (made once per frame period). */
	synchronized IMAGE frame()
	{
		long now = System.currentTimeMillis();
		long n = (now - start) / FRAME_PERIOD;
		if (n != frameNumber)
		{
			frameNumber = n;
			frame = make(n, now);
		}
		return frame;
	}

	private IMAGE make(long n, long now)
	{
		double t = n * FRAME_PERIOD / 1000.0;
		double cx = WIDTH / 2.0 + 0.3 * WIDTH * Math.sin(2 * Math.PI * t / 7);
		double cy = HEIGHT / 2.0 + 0.3 * HEIGHT * Math.sin(2 * Math.PI * t / 5);
		double[] gx = new double[WIDTH], gy = new double[HEIGHT], stripes = new double[WIDTH];
		for (int x = 0; x < WIDTH; x++)
		{
			gx[x] = Math.exp(-(x - cx) * (x - cx) / (2 * 30.0 * 30.0));
			stripes[x] = 0.08 * (1 + Math.sin(2 * Math.PI * (x + 20 * t) / 80));
		}
		for (int y = 0; y < HEIGHT; y++)
			gy[y] = Math.exp(-(y - cy) * (y - cy) / (2 * 20.0 * 20.0));

		int max = (1 << effectiveBits) - 1;
		if (format == ImageFormat.IMAGE_FORMAT_RGB) max = 255;
		Random noise = new Random(n * 31 + id);
		byte[] pixels = new byte[WIDTH * HEIGHT * bytesPerPixel];
		int p = 0;
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++)
			{
				double level = Math.min(1, stripes[x] + 0.85 * gx[x] * gy[y] + 0.03 * noise.nextDouble());
				int v = (int) Math.round(level * max);
				if (format == ImageFormat.IMAGE_FORMAT_RGB)
				{
					pixels[p++] = (byte) v;
					pixels[p++] = (byte) Math.round(level * 255 * x / WIDTH);
					pixels[p++] = (byte) Math.round(255 * stripes[x] / 0.16);
				}
				else
					for (int b = 0; b < bytesPerPixel; b++)
						pixels[p++] = (byte) (v >> (8 * b));
			}
		if (huffman) pixels = huffman(pixels);

		IMAGE image = new IMAGE();
		IMAGE.FrameHeader f = image.getFrameHeader();
		f.sourceWidth = WIDTH;
		f.sourceHeight = HEIGHT;
		f.aoiWidth = -1;
		f.aoiHeight = -1;
		f.bytesPerPixel = bytesPerPixel;
		f.effectiveBitsPerPixel = effectiveBits;
		f.horizontalBinning = 1;
		f.verticalBinning = 1;
		f.sourceFormat = format.getId();
		f.imageFormat = huffman ? ImageFormat.IMAGE_FORMAT_HUFFYUV.getId() : format.getId();
		f.frameNumber = n;
		f.eventNumber = n;
		f.xScale = 1;
		f.yScale = 1;
		f.fspare1 = f.fspare2 = f.fspare3 = -1;
		f.ispare1 = f.ispare2 = f.ispare3 = -1;
		f.imageFlags = ImageFlag.IMAGE_LOSSLESS.getId() | ImageFlag.LITTLE_ENDIAN_BYTE_ORDER.getId();
		f.appendedFrameSize = pixels.length;
		IMAGE.SourceHeader s = image.getSourceHeader();
		s.baseTag = 0x33565356;
		s.versionTag = 3;
		s.cameraPortId = id;
		s.cameraPortName = name + " (stand-in)";
		s.timestampSeconds = (int) (now / 1000);
		s.timestampMicroseconds = (int) (now % 1000) * 1000;
		s.totalLength = IMAGE.HEADER_SIZE + pixels.length;
		image.setImageFrameBuffer(pixels);
		return image;
	}

	/**
	 * Huffman codes the bytes as HuffmanDecompression reads them: the code length of each residual
	 * (byte minus the byte before), then the canonical codes, most significant bit first.
	 */
	static byte[] huffman(byte[] data)
	{
		int[] residual = new int[data.length];
		long[] freq = new long[256];
		int previous = 0;
		for (int i = 0; i < data.length; i++)
		{
			residual[i] = (data[i] - previous) & 0xFF;
			previous = data[i] & 0xFF;
			freq[residual[i]]++;
		}
		int[] length = codeLengths(freq);
		while (Arrays.stream(length).max().getAsInt() > 24)
		{
			for (int v = 0; v < 256; v++)
				if (freq[v] > 0) freq[v] = (freq[v] + 1) / 2;
			length = codeLengths(freq);
		}
		int[] code = new int[256];
		int c = 0;
		for (int l = 1; l <= 24; l++)
		{
			for (int v = 0; v < 256; v++)
				if (length[v] == l) code[v] = c++;
			c <<= 1;
		}
		long bits = 0;
		for (int r : residual) bits += length[r];
		byte[] out = new byte[256 + (int) ((bits + 7) / 8)];
		for (int v = 0; v < 256; v++) out[v] = (byte) length[v];
		long pos = 256 * 8L;
		for (int r : residual)
			for (int b = length[r] - 1; b >= 0; b--, pos++)
				if (((code[r] >> b) & 1) != 0) out[(int) (pos >> 3)] |= 0x80 >> (pos & 7);
		return out;
	}

	/** Huffman code lengths of the symbols that occur (a lone symbol gets 1 bit). */
	private static int[] codeLengths(long[] freq)
	{
		int[] length = new int[freq.length];
		PriorityQueue<long[]> q = new PriorityQueue<long[]>((a, b) -> Long.compare(a[0], b[0]));
		int[] parent = new int[2 * freq.length];
		int nodes = freq.length;
		for (int v = 0; v < freq.length; v++)
			if (freq[v] > 0) q.add(new long[] { freq[v], v });
		if (q.size() == 1) length[(int) q.peek()[1]] = 1;
		while (q.size() > 1)
		{
			long[] a = q.poll(), b = q.poll();
			parent[(int) a[1]] = nodes;
			parent[(int) b[1]] = nodes;
			q.add(new long[] { a[0] + b[0], nodes++ });
		}
		int root = nodes - 1;
		for (int v = 0; v < freq.length; v++)
			if (freq[v] > 0 && q.size() == 1 && nodes > freq.length)
				for (int k = v; k != root; k = parent[k]) length[v]++;
		return length;
	}
}
