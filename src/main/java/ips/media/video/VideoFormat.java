/*
 * Holds the layout values given to its constructor and returns them unchanged. getBandOffsets
 * returns the stored array itself, so changing that array alters this format. The tests expect a 3
 * by 2 pixel, 24-bit AVI to report 3 bytes per pixel and bottom-up lines.
 */
package ips.media.video;

/**
 * Layout of decoded video frames: interleaved bytes per pixel, their band offsets, alpha and line
 * order.
 */
public class VideoFormat {
	private int bytesPerPixel;
	private int[] bandOffsets;
	private boolean alpha;
	private boolean linesBottomUp;
	private int width;
	private int height;

	public VideoFormat(int bytesPerPixel,int[] bandOffsets,boolean alpha,boolean linesBottomUp,int width,int height) {
		this.bytesPerPixel=bytesPerPixel;
		this.bandOffsets=bandOffsets;
		this.alpha=alpha;
		this.linesBottomUp=linesBottomUp;
		this.width=width;
		this.height=height;
	}

	public int getBytesPerPixel() {
		return bytesPerPixel;
	}

	public int[] getBandOffsets() {
		return bandOffsets;
	}

	public boolean hasAlpha() {
		return alpha;
	}

	public boolean isLinesBottomUp() {
		return linesBottomUp;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
