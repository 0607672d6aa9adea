/*
 * Immutable width and height pair; toString joins them with an x, so 640 by 480 prints as 640x480.
 */
package print.io.piopublic;

/**
 * A width and height in pixels.
 */
public class Dimension {

	private int width;
	private int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
