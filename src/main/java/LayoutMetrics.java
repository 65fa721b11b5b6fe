/**
 * Layout constants shared by the MIDlet, the ticker and the text boxes.
 */
interface LayoutMetrics {

	/**
	 * Source x, y, width and height of the eight pieces that drawTable cuts from the frame image
	 * (11837/593, 24 x 24): top-left, top, top-right, left, right, bottom-left, bottom and
	 * bottom-right. The top-left piece reaches down to where drawTable's left edge stops.
	 */
	int[] FRAME_PARTS = {
		0, 0, 8, 12,
		8, 0, 8, 8,
		16, 0, 8, 8,
		0, 8, 8, 8,
		16, 8, 8, 8,
		0, 16, 8, 8,
		8, 16, 8, 8,
		16, 16, 8, 8
	};
}
