package de.pellerio.acop.video.displayer;

/**
 * Counts the frames received and the frames dropped, from the gaps in the frame numbers.
 */
public class ImageCounter {

	private long lastFrameNumber = -1;
	private long receivedFrames;
	private long droppedFrames;

	/**
	 * Takes the number of a received frame. A gap after the last number counts the missing frames as
	 * dropped; a number that is not above the last one (the source restarted) counts nothing.
	 */
	public void calculate(long frameNumber) {
		if (lastFrameNumber >= 0 && frameNumber > lastFrameNumber + 1) {
			droppedFrames += frameNumber - lastFrameNumber - 1;
		}
		receivedFrames++;
		lastFrameNumber = frameNumber;
	}

	public void reset() {
		lastFrameNumber = -1;
		receivedFrames = 0;
		droppedFrames = 0;
	}

	public long getDroppedFrames() {
		return droppedFrames;
	}

	/**
	 * @return dropped frames as a fraction (0..1) of all frames sent since the reset
	 */
	public double getDroppedPercent() {
		long all = receivedFrames + droppedFrames;
		return all == 0 ? 0 : (double) droppedFrames / all;
	}
}
