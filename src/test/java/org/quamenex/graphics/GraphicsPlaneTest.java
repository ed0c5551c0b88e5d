/*
 * Draws single primitives on a 100 by 100 GraphicsPlane and checks chosen pixels of its RGB
 * buffer, where 0 means a pixel was never drawn.
 */
package org.quamenex.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GraphicsPlaneTest
{
	static final int RED = 0xFF0000;
	static final int BLUE = 0x0000FF;

	/**
	 * JUnit makes a new instance for each test, so every test starts on a blank plane.
	 */
	final GraphicsPlane g = new GraphicsPlane(100, 100);

	int at(int x, int y)
	{
		// Row-major: pixel (x, y) sits at y * width + x.
		return this.g.getRgbBuffer()[y * this.g.getCanvasWidth() + x];
	}

	@Test
	void linesFollowPatternAndThickness()
	{
		// Pattern 1 draws two pixels on, then two off.
		this.g.drawLine(0, 0, 9, 0, RED, 1, 1);
		assertEquals("RR..RR..RR", row(0, 10));
		// Thickness 2 on row 5 reaches rows 4 and 6 but not row 7.
		this.g.drawLine(0, 5, 9, 5, RED, 0, 2);
		assertEquals(RED, at(3, 4));
		assertEquals(RED, at(3, 6));
		assertEquals(0, at(3, 7));
	}

	@Test
	void fillAreaWithPatternAndBorder()
	{
		// The BLUE border lies on the edge x=2; with pattern 5, x=4 is filled and x=5 stays empty.
		this.g.fillArea(new int[] {2, 12, 12, 2}, new int[] {2, 2, 12, 12}, 4, RED, 5, true, BLUE, 0, 1);
		assertEquals(BLUE, at(2, 7));
		assertEquals(RED, at(4, 7));
		assertEquals(0, at(5, 7));
		this.g.fillArea(new int[] {20, 30, 30, 20}, new int[] {20, 20, 30, 30}, 4, RED, 15, false, 0, 0, 0);
		assertEquals(0, at(25, 25), "empty pattern");
	}

	@Test
	void markers()
	{
		this.g.drawMarker(50, 50, 4, 5, RED);
		assertEquals(RED, at(45, 50));
		// Marker 4 at size 5 leaves its centre empty but reaches 5 pixels to the left.
		assertEquals(0, at(50, 50));
		this.g.drawMarker(20, 20, 8, 5, RED);
		assertEquals(RED, at(20, 20));
		this.g.drawMarker(80, 80, 20, 5, RED);
		assertEquals(RED, at(75, 80));
	}

	@Test
	void arcsAndFillets()
	{
		// Angle 0 lands at (60,50) and 90 goes up to (50,40), while (40,50) at 180 stays empty.
		this.g.drawArc(50, 50, 10, 10, 0, 90, RED, 0, 1, false);
		assertEquals(RED, at(60, 50));
		assertEquals(RED, at(50, 40));
		assertEquals(0, at(40, 50));
		// With the last flag true and both angles 0, the point at (40,50) is drawn as well.
		this.g.drawArc(50, 50, 10, 10, 0, 0, BLUE, 0, 1, true);
		assertEquals(BLUE, at(40, 50));
		this.g.drawFillet(new int[] {0, 10, 20}, new int[] {80, 90, 80}, 3, RED, 0, 1);
		assertEquals(RED, at(20, 80));
		assertEquals(0, at(10, 90), "a curve, not the polyline");
	}

	@Test
	void vectorText()
	{
		// Glyph cells are 16 pixels wide: the vertical stroke at x=8 in the first cell appears at
		// 24 in the second.
		this.g.drawVectorText(0, 0, "Ii", RED, 16, 22, 1, 0);
		assertEquals(RED, at(8, 10));
		assertEquals(0, at(2, 10));
		assertEquals(RED, at(24, 10), "second glyph one cell to the right");
	}

	@Test
	void drawImageAndResize()
	{
		// Bits run most significant first: 0x81 sets columns 0 and 7, and 0x01 sets only column 7.
		this.g.drawImage(0, 0, 8, 2, new byte[] {(byte) 0x81, 0x01}, RED);
		assertEquals("R......R", row(0, 8));
		assertEquals(".......R", row(1, 8));
		// Doubling the canvas scales the content by 2, so pixel (7,0) covers x 14-15, y 0-1, and
		// (7,1) covers y 2-3.
		this.g.resize(200, 200);
		assertEquals(RED, at(14, 0));
		assertEquals(RED, at(15, 3));
	}

	String row(int y, int length)
	{
		final StringBuilder s = new StringBuilder();
		for (int x = 0; x < length; x++)
		{
			s.append(at(x, y) == RED ? 'R' : '.');
		}
		return s.toString();
	}
}
