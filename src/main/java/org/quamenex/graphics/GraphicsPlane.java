/*
 * Rasterizes vector drawing commands into an in-memory canvas of int pixel values held in
 * rgbBuffer, stored row by row with index y*canvasWidth+x. Every primitive reaches the buffer
 * through setPixel, which clips to the canvas and marks hasContent. Arcs, fillets, polygon
 * borders, markers and vector text are all built from drawLine segments, and filled markers reuse
 * the scanline fill. A separate screen grid of columns and rows, scaled by 9 and 16 units per
 * cell, lets mapX and mapY turn centre-relative coordinates into canvas pixels. Public drawing
 * methods are synchronized on the plane, so a draw cannot interleave with a resize or clear.
 */
package org.quamenex.graphics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class GraphicsPlane
{
  private static final Logger logger = Logger.getLogger(GraphicsPlane.class.getName());

  /**
   * Eight-byte fill tiles indexed by fill style. fillArea reads row y&7 of a tile and tests bit
   * 7-(x&7), so the most significant bit is the leftmost pixel and the tile repeats every 8 pixels
   * in canvas coordinates.
   */
  public static final byte PATTERN_DATA[][] =
  {
/*  0 */  { -1, -1, -1, -1, -1, -1, -1, -1 },
/*  1 */  { -1, -1, -1, -18, -1, -1, -1, -18 },
/*  2 */  { -1, -69, -1, -18, -1, -69, -1, -18 },
/*  3 */  { 119, -35, -69, -18, 119, -35, -69, -18 },
/*  4 */  { -69, -52, 51, -18, -69, -52, 51, -18 },
/*  5 */  { 85, -86, 85, -86, 85, -86, 85, -86 },
/*  6 */  { 68, 51, -52, 17, 68, 51, -52, 17 },
/*  7 */  { -120, 34, 68, 17, -120, 34, 68, 17 },
/*  8 */  { 0, 68, 0, 17, 0, 68, 0, 17 },
/*  9 */  { -128, -128, -128, -128, -128, -128, -128, -128 },
/* 10 */  { -1, 0, 0, 0, 0, 0, 0, 0 },
/* 11 */  { 1, 2, 4, 8, 16, 32, 64, -128 },
/* 12 */  { 3, 12, 48, -64, 3, 12, 48, -64 },
/* 13 */  { -128, 64, 32, 16, 8, 4, 2, 1 },
/* 14 */  { -64, 48, 12, 3, -64, 48, 12, 3 },
/* 15 */  { 0, 0, 0, 0, 0, 0, 0, 0 },
/* 16 */  { -1, -1, -1, -1, -1, -1, -1, -1 } // SOLID
  };

  /**
   * These initial values are replaced by the constructor, which clamps each side to at least 1.
   */
  private int  canvasWidth  = 800;
  private int  canvasHeight = 600;
  /**
   * Pixels stored row by row, with length canvasWidth*canvasHeight; resize swaps in a new array
   * rather than reusing this one.
   */
  private int[] rgbBuffer;
  /**
   * Set by every drawing call and reset only by clear; resize copies old pixels only when it is
   * true.
   */
  private boolean hasContent = false;
  /**
   * Text grid size used by mapX and mapY, independent of the canvas pixel size; defaults to 80x24.
   */
  private int    screenCols  = 80;
  private int    screenRows  = 24;

  public GraphicsPlane(int width, int height) {
      this.canvasWidth  = Math.max(1, width);
      this.canvasHeight = Math.max(1, height);
      rgbBuffer = new int[canvasWidth * canvasHeight];
  }

  public synchronized void resize(int newWidth, int newHeight) {
      newWidth  = Math.max(1, newWidth);
      newHeight = Math.max(1, newHeight);
      // The same size with an existing buffer is a no-op, so the content is kept untouched.
      if (newWidth == this.canvasWidth && newHeight == this.canvasHeight && this.rgbBuffer != null)
          return;
      int[] newBuffer = new int[newWidth * newHeight];
      // Nearest-neighbour rescale in which each target pixel samples the source pixel at the
      // proportional position, with integer division rounding down. Going from 800x600 to 400x300,
      // target row 1 reads source row 1*600/300 = 2, and target column 3 reads source column 6.
      // Without content the new buffer stays all zero.
      if (this.rgbBuffer != null && this.hasContent) {
          for (int ny = 0; ny < newHeight; ny++) {
              int srcY = ny * this.canvasHeight / newHeight;
              for (int nx = 0; nx < newWidth; nx++) {
                  int srcX = nx * this.canvasWidth / newWidth;
                  newBuffer[ny * newWidth + nx] = this.rgbBuffer[srcY * this.canvasWidth + srcX];
              }
          }
      }
      this.canvasWidth  = newWidth;
      this.canvasHeight = newHeight;
      this.rgbBuffer    = newBuffer;
  }

  public synchronized void clear() {
      // Zeroes every pixel in place; the array keeps its size.
      if (rgbBuffer != null) Arrays.fill(rgbBuffer, 0);
      hasContent = false;
  }

  public synchronized boolean hasContent() { return hasContent; }

  /**
   * Returns the field itself, not a copy; after a resize the field holds a different array, so a
   * reference taken earlier no longer sees new drawing.
   */
  public synchronized int[] getRgbBuffer() { return rgbBuffer; }

  public int getCanvasWidth()  { return canvasWidth;  }

  public int getCanvasHeight() { return canvasHeight; }

  public void setScreenDimensions(int cols, int rows) {
      // Non-positive values fall back to 80 columns and 24 rows, so the divisors in mapX and mapY
      // stay positive.
      this.screenCols = (cols > 0) ? cols : 80;
      this.screenRows = (rows > 0) ? rows : 24;
  }

  public int getScreenCols() { return screenCols; }

  public int getScreenRows() { return screenRows; }

  /***
   * Adjust a screen coordinate X (relative to the screen centre) to the canvas coordinate system.
   * @param screenCol screen X coordinate
   * @return canvas X coordinate
   */
  public int mapX(int screenCol)
  {
      // Screen X spans screenCols*9 units. With 80 columns maxScreenX is 719; half is 359, plus 1
      // because 719 is odd. So screenCol 0 maps to 360*800/720 = 400 on an 800-wide canvas, and
      // -360 maps to 0.
      int maxScreenX = (screenCols * 9) - 1;
      return (int) Math.round((double) (screenCol + (maxScreenX / 2) + ((maxScreenX % 2) != 0 ? 1 : 0)) * canvasWidth / (maxScreenX+1));
  }

  /***
   * Adjust a screen coordinate Y (relative to the screen centre, upwards) to the canvas coordinate system.
   * @param screenRow screen Y coordinate
   * @return canvas Y coordinate
   */
  public int mapY(int screenRow)
  {
      int maxScreenY = (screenRows * 16) - 1;
      // Screen Y spans screenRows*16 units and grows upward, so it is subtracted from the half
      // height. With 24 rows, maxScreenY is 383 and half is 191. On a 600-high canvas, screenRow 0
      // gives round(191*600/384) = round(298.4) = 298, and positive rows give smaller canvas Y.
      return (int) Math.round((double) ((maxScreenY / 2) - screenRow) * canvasHeight / (maxScreenY + 1));
  }

  public synchronized void setPixel(int x, int y, int c) {
      // Out-of-range writes are dropped without error; all drawing reaches the buffer through
      // here, so this is where clipping happens.
      if (x < 0 || x >= canvasWidth || y < 0 || y >= canvasHeight) return;
      rgbBuffer[y * canvasWidth + x] = c;
      hasContent = true;
  }

  // =========================================================================
  // Bresenham line with optional line style pattern
  // =========================================================================

  public synchronized void drawLine(int x0, int y0, int x1, int y1, int color, int pattern, int thickness_code) {
      // A colour of 0 is replaced by 0xFFFFFFFF, with all bits set, so 0 is never written through
      // this method; the same substitution appears in the other drawing methods.
      int c  = color != 0 ? color : 0xFFFFFFFF;
      // Only code 2 widens the line; any other value draws single pixels.
      int th = (thickness_code == 2) ? 2 : 1;

      int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
      int sx = (x0 < x1) ? 1 : -1;
      int sy = (y0 < y1) ? 1 : -1;
      // Bresenham error term for all octants. Each step moves in x when 2*err > -dy and in y when
      // 2*err < dx, and in both for a diagonal step.
      int err= dx - dy;
      int x = x0, y = y0;
      // Counts every visited pixel, drawn or skipped, so dash lengths are measured in line steps.
      // It restarts at zero on each call, so a polyline built from many drawLine calls restarts
      // the dash at every segment.
      int pxCount = 0;

      while (true) {
          // on/off dash sequence per pattern; any other pattern is solid
          boolean draw = true;
          switch (pattern) {
              // Pattern 1 is 2 on and 2 off. Pattern 3 has a period of 12, with steps 0-5 on, 6-7
              // off, 8-9 on and 10-11 off. Pattern 6 likewise uses a period of 18 with three
              // on-runs.
              case 1: draw = (pxCount % 4) < 2; break;
              case 2: draw = (pxCount % 6) < 4; break;
              case 3: { int m = pxCount % 12; draw = (m < 6) || (m >= 8 && m < 10); break; }
              case 4: { int m = pxCount % 10; draw = (m < 2) || (m >= 4 && m < 6); break; }
              case 5: draw = (pxCount % 11) < 8; break;
              case 6: { int m = pxCount % 18; draw = (m < 8) || (m >= 10 && m < 12) || (m >= 14 && m < 16); break; }
              default: break;
          }

          if (draw) drawPixelWithThickness(x, y, c, th);

          pxCount++;
          // Checked after plotting, so the end point is always drawn, even when the line is a
          // single point.
          if (x == x1 && y == y1) break;
          int e2 = 2 * err;
          if (e2 > -dy) { err -= dy; x += sx; }
          if (e2 <  dx) { err += dx; y += sy; }
      }
      hasContent = true;
  }

  private void drawPixelWithThickness(int x, int y, int c, int th) {
      // Thickness 2 plots a 3x3 block centred on the point; in general th gives a square of 2*th-1
      // pixels per side, each pixel clipped by setPixel.
      if (th <= 1) { setPixel(x, y, c); return; }
      for (int dy2 = -(th - 1); dy2 <= th - 1; dy2++)
          for (int dx2 = -(th - 1); dx2 <= th - 1; dx2++)
              setPixel(x + dx2, y + dy2, c);
  }

  // =========================================================================
  // Arc/ellipse via parametric approximation
  // =========================================================================

  public synchronized void drawArc(int cx, int cy, int rx, int ry, double startAngle, double sweepAngle, int color, int pattern, int thickness_code, boolean full) {
      if (rx <= 0) rx = 1;
      if (ry <= 0) ry = 1;
      // At least 24 chords, and more for large radii: rx=10 and ry=6 give 40 chords, each spanning
      // 9 degrees of a full ellipse.
      int segments = Math.max(24, Math.max(rx, ry) * 4);
      double startRad = Math.toRadians(startAngle);
      // When full is set, sweepAngle is ignored and a complete turn is drawn.
      double angStep  = (full ? 2 * Math.PI : Math.toRadians(sweepAngle)) / segments;

      int px0 = (int)Math.round(cx + rx * Math.cos(startRad));
      // Y is subtracted because canvas Y grows downward, so positive angles run counter-clockwise
      // on screen; 0 degrees is the rightmost point.
      int py0 = (int)Math.round(cy - ry * Math.sin(startRad));

      for (int i = 1; i <= segments; i++) {
          double angle = startRad + i * angStep;
          int px1 = (int)Math.round(cx + rx * Math.cos(angle));
          int py1 = (int)Math.round(cy - ry * Math.sin(angle));
          // Each chord is a separate drawLine, so dash patterns restart per chord and shared end
          // points are plotted twice.
          drawLine(px0, py0, px1, py1, color, pattern, thickness_code);
          px0 = px1; py0 = py1;
      }
      hasContent = true;
  }

  // =========================================================================
  // Fillet — Bezier spline through control points
  // =========================================================================

  public synchronized void drawFillet(int[] px, int[] py, int count, int color, int pattern, int thickness_code) {
      if (px == null || py == null || count < 2) return;
      // Two points give a straight line; fewer than two draw nothing.
      if (count == 2) { drawLine(px[0], py[0], px[1], py[1], color, pattern, thickness_code); return; }

      // Simple spline approximation using consecutive segments with quadratic Bezier interpolation
      int lastX = px[0], lastY = py[0];
      for (int seg = 0; seg < count - 1; seg++) {
          // Each span is a quadratic Bezier with px[seg] as its control point, running from the
          // midpoint of the previous two inputs to the midpoint of the next two. The first span
          // starts exactly at the first point and the last span ends exactly at the last point, so
          // inner points only pull the curve.
          double x0 = (seg == 0) ? px[0] : (px[seg-1] + px[seg]) / 2.0;
          double y0 = (seg == 0) ? py[0] : (py[seg-1] + py[seg]) / 2.0;
          double x1 = px[seg], y1 = py[seg];
          double x2 = (seg == count-2) ? px[count-1] : (px[seg] + px[seg+1]) / 2.0;
          double y2 = (seg == count-2) ? py[count-1] : (py[seg] + py[seg+1]) / 2.0;
          // Each span is sampled at 20 evenly spaced t values and joined by straight lines from
          // lastX/lastY, so consecutive spans connect without gaps.
          int bsteps = 20;
          for (int st = 1; st <= bsteps; st++) {
              double t  = (double) st / bsteps;
              double mt = 1 - t;
              double bx = mt*mt*x0 + 2*mt*t*x1 + t*t*x2;
              double by = mt*mt*y0 + 2*mt*t*y1 + t*t*y2;
              int bpx = (int)Math.round(bx), bpy = (int)Math.round(by);
              drawLine(lastX, lastY, bpx, bpy, color, pattern, thickness_code);
              lastX = bpx; lastY = bpy;
          }
      }
      hasContent = true;
  }

  // =========================================================================
  // Scanline fill polygon
  // =========================================================================

  public synchronized void fillArea(int[] px, int[] py, int count, int color, int ls, boolean has_border, int border_color, int bline_style, int bline_thick) {
      if (px == null || py == null || count < 3) return;
      int c = color != 0 ? color : 0xFFFFFFFF;

      if (ls != 15) { // not EMPTY
          // Scanline fill for polygons
          int minY = py[0], maxY = py[0];
          for (int i = 1; i < count; i++) { if (py[i] < minY) minY = py[i]; if (py[i] > maxY) maxY = py[i]; }
          // Rows are clipped to the canvas before scanning, so parts above or below the canvas are
          // never visited.
          minY = Math.max(0, minY); maxY = Math.min(canvasHeight - 1, maxY);

          List<Integer> xIntercepts = new ArrayList<>();
          // Out-of-range styles fall back to tile 0 here. Styles above 16 are then drawn solid by
          // the branch below, while negative styles read tile 0 through the bit test.
          byte[] patData = (ls >= 0 && ls < PATTERN_DATA.length) ? PATTERN_DATA[ls] : PATTERN_DATA[0];

          for (int y = minY; y <= maxY; y++) {
              xIntercepts.clear();
              for (int i = 0, j = count - 1; i < count; j = i++) {
                  // Half-open crossing rule: an edge counts only when exactly one end lies
                  // strictly above y. A vertex shared by two edges is counted once, horizontal
                  // edges never count, and py[j]-py[i] cannot be zero in the division.
                  if ((py[i] < y && py[j] >= y) || (py[j] < y && py[i] >= y)) {
                      // Linear interpolation along the edge: for the edge (0,0)-(10,10) at y=4, ix
                      // = 0 + round(4/10*10) = 4.
                      int ix = px[i] + (int) Math.round((double)(y - py[i]) / (py[j] - py[i]) * (px[j] - px[i]));
                      xIntercepts.add(ix);
                  }
              }
              Collections.sort(xIntercepts);
              // Sorted intercepts pair up into inside spans under the even-odd rule, and both ends
              // of each span are filled; an odd leftover intercept is ignored.
              for (int i = 0; i + 1 < xIntercepts.size(); i += 2) {
                  int x0 = Math.max(0, xIntercepts.get(i));
                  int x1 = Math.min(canvasWidth - 1, xIntercepts.get(i + 1));
                  for (int x = x0; x <= x1; x++) {
                      if (ls == 16 || ls == 0 || ls > 16) { // solid fill
                          setPixel(x, y, c);
                      } else {
                          // Tile bit for this pixel: at x=10 and y=3 it reads tile byte 3 and
                          // shifts right by 7-2 = 5.
                          int bit = (patData[y & 7] & 0xFF) >> (7 - (x & 7)) & 1;
                          if (bit != 0) setPixel(x, y, c);
                      }
                  }
              }
          }
      }

      // The outline is drawn only with a non-zero border colour, closes from the last point back
      // to the first, and uses its own style and thickness; it is still drawn when the fill is
      // skipped.
      if (has_border && border_color != 0) {
          // Draw polygon outline
          for (int i = 0; i < count; i++) {
              int j = (i + 1) % count;
              drawLine(px[i], py[i], px[j], py[j], border_color, bline_style, bline_thick);
          }
      }
      hasContent = true;
  }

  // =========================================================================
  // drawMarker — single marker symbol at the given coords
  // =========================================================================

  public synchronized void drawMarker(int cx, int cy, int marker_type, int half_size, int color) {
      int c = color != 0 ? color : 0xFFFFFFFF;
      // Half size defaults to 5 when not positive and is never below 3, so the smallest marker
      // spans 7 pixels.
      int s = Math.max(3, half_size > 0 ? half_size : 5);
      switch (marker_type) {
          // horizontal + vertical lines
          case 0:
          case 2:
              // Pattern 7 is not one of drawLine's dash cases, so marker strokes are solid;
              // thickness code 1 keeps them one pixel wide.
              drawLine(cx-s, cy, cx+s, cy, c, 7, 1);
              drawLine(cx, cy-s, cx, cy+s, c, 7, 1); break;
          // diagonal cross
          case 1:
              drawLine(cx-s, cy-s, cx+s, cy+s, c, 7, 1);
              drawLine(cx-s, cy+s, cx+s, cy-s, c, 7, 1); break;
          // diamond outline
          case 3:
              drawLine(cx, cy-s, cx+s, cy, c, 7, 1);
              drawLine(cx+s, cy, cx, cy+s, c, 7, 1);
              drawLine(cx, cy+s, cx-s, cy, c, 7, 1);
              drawLine(cx-s, cy, cx, cy-s, c, 7, 1); break;
          // square outline
          case 4:
              drawLine(cx-s, cy-s, cx+s, cy-s, c, 7, 1);
              drawLine(cx+s, cy-s, cx+s, cy+s, c, 7, 1);
              drawLine(cx+s, cy+s, cx-s, cy+s, c, 7, 1);
              drawLine(cx-s, cy+s, cx-s, cy-s, c, 7, 1); break;
          // horizontal line with two steep diagonals
          case 5:
              drawLine(cx-s, cy, cx+s, cy, c, 7, 1);
              drawLine(cx-s/2, cy-s, cx+s/2, cy+s, c, 7, 1);
              drawLine(cx-s/2, cy+s, cx+s/2, cy-s, c, 7, 1); break;
          // cross with both diagonals
          case 6:
              drawLine(cx-s, cy, cx+s, cy, c, 7, 1);
              drawLine(cx, cy-s, cx, cy+s, c, 7, 1);
              drawLine(cx-s, cy-s, cx+s, cy+s, c, 7, 1);
              drawLine(cx-s, cy+s, cx+s, cy-s, c, 7, 1); break;
          // filled diamond
          case 7:
              // Fill style 16 takes the solid branch of fillArea, with the border off.
              fillArea(new int[]{cx,cx+s,cx,cx-s}, new int[]{cy-s,cy,cy+s,cy}, 4, c, 16, false, 0, 0, 0); break;
          // filled square
          case 8:
              fillArea(new int[]{cx-s,cx+s,cx+s,cx-s}, new int[]{cy-s,cy-s,cy+s,cy+s}, 4, c, 16, false, 0, 0, 0); break;
          // filled dot
          case 9:
              // Fixed radius-2 dot of 13 pixels that ignores half_size.
              for (int dy2=-2; dy2<=2; dy2++) for (int dx2=-2; dx2<=2; dx2++)
                  if (dx2*dx2+dy2*dy2<=4) setPixel(cx+dx2, cy+dy2, c); break;
          // circle
          default:
              // Any unlisted marker type draws a full circle of radius s.
              drawArc(cx, cy, s, s, 0, 360, c, 7, 1, true); break;
      }
      hasContent = true;
  }

  // =========================================================================
  // Vector text using the VSS software font
  // =========================================================================

  /**
   * Draws text using the VSS vector software font.
   * @param hw_x      left-side X coordinate of the first character box
   * @param hw_y      top Y coordinate of the first character box
   * @param str       text string to draw
   * @param color     drawing color
   * @param width     character cell width in pixels
   * @param height    character cell height in pixels
   * @param path      text path: 1=right(default),2=down,3=left,4=up
   * @param ori_angle text orientation angle (not applied)
   */
  public synchronized void drawVectorText(int hw_x, int hw_y, String str, int color, int width, int height, int path, double ori_angle) {
      if (str == null || str.isEmpty()) return;
      int c = color != 0 ? color : 0xFFFFFFFF;
      // VSS units are 0..80 in x and 0..110 in y, scaled to cell width x cell height
      int curX = hw_x, curY = hw_y;
      // Non-positive cell sizes fall back to 12 by 20 pixels.
      int cWidth  = width  > 0 ? width  : 12;
      int cHeight = height > 0 ? height : 20;

      for (int ci = 0; ci < str.length(); ci++) {
          char ch = str.charAt(ci);
          // Each character is drawn at its cell origin, then the cursor moves one cell along the
          // path; characters with no glyph, including space, still advance it.
          drawVssChar(curX, curY, ch, c, cWidth, cHeight);
          // advance
          switch (path) {
              case 2: curY += cHeight; break; // down
              case 3: curX -= cWidth;  break; // left
              case 4: curY -= cHeight; break; // up
              default: curX += cWidth; break; // right
          }
      }
      hasContent = true;
  }

  /**
   * Start offset of each character's stroke data in the VSS data, indexed by character code; -1 if absent.
   */
  private static final int[] VSS_OFFSETS = new int[256];
  static {
    // Initialize all to -1
    Arrays.fill(VSS_OFFSETS, -1);
    // Parse VSS_data to build index
    int idx = 0x21; // first char is '!'
    // Records in vss_data lie back to back in character order starting at '!', each ended by the
    // terminator, so the k-th terminator starts the record for code 0x21+k. A terminator as the
    // last element opens no further record, and codes below 0x21 or beyond the data stay -1.
    VSS_OFFSETS[idx] = 0;
    for (int i = 0; i < VectorSymbolData.vss_data.length; i++) {
      if (VectorSymbolData.vss_data[i] == '\u00ff') { // terminator
        idx++;
        if (idx < 256 && i + 1 < VectorSymbolData.vss_data.length) {
          VSS_OFFSETS[idx] = i + 1;
        }
      }
    }
  }

  /**
   * Parses VSS character stroke data and draws it onto the canvas.
   * Format: 0xC1 nbytes hi lo hj lj — each point is (x,y) pair of 2 bytes each.
   * VSS coordinate space is 0..80 for x, 0..110 for y.
   */
  private void drawVssChar(int ox, int oy, char ch, int color, int cellWidth, int cellHeight) {
      // Only codes 0x21 to 0xFF can index the table; anything else draws nothing.
      if (ch < 0x21 || ch >= 0x100) return;
      int offset = VSS_OFFSETS[ch];
      if (offset < 0) return;
      int i = offset;
      while (i < VectorSymbolData.vss_data.length && VectorSymbolData.vss_data[i] != '\u00ff') {
          // A stroke record is the marker 0xC1, a length byte, then points of four bytes each:
          // big-endian 16-bit x followed by y. Any other byte is skipped one at a time.
          if ((VectorSymbolData.vss_data[i] & 0xFF) == 0xC1) {
              int nbytes = VectorSymbolData.vss_data[i+1] & 0xFF;
              int npoints = nbytes / 4;
              int p = i + 2;
              // A stroke of fewer than two points draws nothing but is still skipped by its
              // length.
              if (npoints >= 2) {
                  int pi = ((VectorSymbolData.vss_data[p] & 0xFF) << 8) | (VectorSymbolData.vss_data[p+1] & 0xFF);
                  int pj = ((VectorSymbolData.vss_data[p+2] & 0xFF) << 8) | (VectorSymbolData.vss_data[p+3] & 0xFF);
                  int lastX = ox + (int)Math.round((double)pi / 80 * cellWidth);
                  // VSS x (0..80) scales across the cell width, and y (0..110) is flipped so that
                  // 110 is the cell top. With a 12x20 cell, the point (40, 0) lands at ox+6,
                  // oy+20.
                  int lastY = oy + (int)Math.round((110 - pj) / 110.0 * cellHeight);
                  for (int pt = 1; pt < npoints; pt++) {
                      int ai = ((VectorSymbolData.vss_data[p+pt*4]   & 0xFF) << 8) | (VectorSymbolData.vss_data[p+pt*4+1] & 0xFF);
                      int aj = ((VectorSymbolData.vss_data[p+pt*4+2] & 0xFF) << 8) | (VectorSymbolData.vss_data[p+pt*4+3] & 0xFF);
                      int nx = ox + (int)Math.round((double)ai / 80 * cellWidth);
                      int ny = oy + (int)Math.round((110 - aj) / 110.0 * cellHeight);
                      drawLine(lastX, lastY, nx, ny, color, 7, 1);
                      lastX = nx; lastY = ny;
                  }
              }
              // Jumps past the marker, the length byte and all nbytes of point data to the next
              // record.
              i += 2 + nbytes;
          } else {
              i++;
          }
      }
  }

  // =========================================================================
  // drawImage — blit 1-bit bitmap
  // =========================================================================

  public synchronized void drawImage(int x, int y, int width, int height, byte[] data, int color) {
      if (data == null || width <= 0 || height <= 0) return;
      int c = color != 0 ? color : 0xFFFFFFFF;
      for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
              // Bits are packed row after row with no row padding, most significant bit first.
              // With width 10, pixel (col 0, row 1) is bit 10, which is byte 1 at bit position 5.
              int bitIndex  = row * width + col;
              int byteIndex = bitIndex / 8;
              // When the data is too short, the remaining pixels are left untouched instead of
              // failing.
              if (byteIndex >= data.length) continue;
              int bitPos = 7 - (bitIndex % 8);
              boolean on = ((data[byteIndex] >> bitPos) & 1) != 0;
              if (on) setPixel(x + col, y + row, c);
          }
      }
      hasContent = true;
  }
}
