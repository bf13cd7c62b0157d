/*
 * Renders a styled string into an ARGB texture and hands its pixels to native code. createBitmap
 * asks splitString to break the text into lines of runs, where each run is plain text, digits, or
 * a color change taken from '#RRGGBB' markup. It then draws each line with the requested alignment
 * and optional shadow onto a bitmap whose sides are rounded up to powers of two, and passes the
 * bytes to nativeInitBitmapDC. Paints are cached per font name in a static map and reconfigured on
 * every call, so setContext must run before the first .ttf font is loaded.
 */
package org.elmetra.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public final class GameBitmap {
	/**
	 * Alignment packs the horizontal choice in the low four bits and the vertical choice in the
	 * next four. 1 is top or left, which no case handles because it is the default; 2 is bottom or
	 * right; 3 centers. So 0x33 centers on both axes.
	 */
	private static final int VERTICAL_TOP = 0x01<<0;
	private static final int VERTICAL_BOTTOM = 0x01<<1;
	private static final int VERTICAL_CENTER = 0x01<<0 | 0x01<<1;
	private static final int HORIZONTAL_LEFT = 0x01<<0;
	private static final int HORIZONTAL_RIGHT = 0x01<<1;
	private static final int HORIZONTAL_CENTER = 0x01<<0 | 0x01<<1;
	
	private static Context msContext = null;
	/**
	 * Keyed by font name; every later call with the same name gets back and mutates the same
	 * Paint.
	 */
	private static final HashMap<String, Paint> msCache = new HashMap<String, Paint>();

	public static void setContext(Context tContext) {
		msContext = tContext;
	}
	
	/**
	 * Returns true on every path that completes, since the result goes to native code. Being
	 * static synchronized, calls run one at a time, which matters because the cached Paints are
	 * shared and get a new size and color on each call.
	 */
	public synchronized static boolean createBitmap(String text, String fontName, int size, int color, int alignment, int width, int height, boolean shadow, int shadowColor, int shadowBlur, boolean isMultiline) {
		// text is drawn two points smaller than requested
		size -= 2;
		final Paint textPaint = newPaint(fontName);
		setupPaint(textPaint, size, color, alignment, shadowBlur);
		// Digit runs are drawn with the DejaVuSans.ttf asset whatever fontName is.
		final Paint digitPaint = newPaint("DejaVuSans.ttf");
		setupPaint(digitPaint, size, color, alignment, shadowBlur);
		final LineGroup lineGroup = splitString(text, textPaint, digitPaint, width, height, isMultiline);
		final Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
		final int lineHeight = fontMetricsInt.bottom - fontMetricsInt.top;
		final int totalHeight = lineGroup.lineGroup.size() * (fontMetricsInt.bottom - fontMetricsInt.top);
		// top is negative, so -top puts the first baseline one ascent below the bitmap edge.
		// Example: top -20, bottom 5, three lines, height 100, centered: lineHeight 25,
		// totalHeight 75, y = (100 - 75) / 2 + 20 = 32.
		int y = -fontMetricsInt.top;
		// Declared outside the line loop, so a color set by markup carries over into later lines.
		int currentColor = color;
		switch (alignment >> 4 & 0x0F) {
		case VERTICAL_BOTTOM:
			y = (height - totalHeight) - fontMetricsInt.top;
			break;
		case VERTICAL_CENTER:
			y = (height - totalHeight) / 2 - fontMetricsInt.top;
			break;
		}
		// The bitmap is rounded up to powers of two while layout uses the requested width and
		// height, so the text fills only the upper-left part; a 100x60 request gives a 128x64
		// bitmap.
		final Bitmap tBitmap = Bitmap.createBitmap(pow2(width), pow2(height), Config.ARGB_8888);
		final Canvas tCanvas = new Canvas(tBitmap);
		tCanvas.drawColor(Color.TRANSPARENT);
		for (int i = 0; i < lineGroup.lineGroup.size(); i++) {
			final TextGroup textGroup = lineGroup.lineGroup.get(i);
			int x = 0;
			switch (alignment & 0x0F) {
			case HORIZONTAL_RIGHT:
				// The line's maxWidth is the sum of its run widths.
				x = width - textGroup.maxWidth;
				break;
			case HORIZONTAL_CENTER:
				x = (width - textGroup.maxWidth) / 2;
				break;
			}
			for (int j = 0; j < textGroup.textGroup.size(); j++) {
				final Group tCurrentGroup = textGroup.textGroup.get(j);
				if (tCurrentGroup.isColor) {
					// Color groups have no width and only change the color of the runs after them.
					currentColor = tCurrentGroup.color;
				} else {
					final Paint paint;
					if (tCurrentGroup.isDigit) {
						paint = digitPaint;
					} else {
						paint = textPaint;
					}
					// The shadow is four copies offset one pixel diagonally, drawn first so the
					// main text covers their centre.
					if (shadow) {
						paint.setStyle(Style.FILL);
						paint.setColor(shadowColor);
						tCanvas.drawText(tCurrentGroup.string, x - 1, y - 1, paint);
						tCanvas.drawText(tCurrentGroup.string, x - 1, y + 1, paint);
						tCanvas.drawText(tCurrentGroup.string, x + 1, y - 1, paint);
						tCanvas.drawText(tCurrentGroup.string, x + 1, y + 1, paint);
					}
					// Style and color are set for every run because the shadow pass changed the
					// shared paint.
					paint.setStyle(Style.FILL);
					paint.setColor(currentColor);
					tCanvas.drawText(tCurrentGroup.string, x, y, paint);
					// Advances by the width splitString measured for this run.
					x += tCurrentGroup.maxWidth;
				}
			}
			y += lineHeight;
		}
		// Four bytes per pixel for ARGB_8888, sized to the padded bitmap rather than the requested
		// area.
		final byte[] pixels = new byte[tBitmap.getWidth() * tBitmap.getHeight() * 4];
		final ByteBuffer buffer = ByteBuffer.wrap(pixels);
		buffer.order(ByteOrder.nativeOrder());
		tBitmap.copyPixelsToBuffer(buffer);
		// The two floats give the fraction of the texture holding content, e.g. 100 / 128 =
		// 0.78125 across.
		nativeInitBitmapDC(tBitmap.getWidth(), tBitmap.getHeight(), (float) width / tBitmap.getWidth(), (float) height / tBitmap.getHeight(), pixels);
		// The pixels are already copied into the byte array, so the bitmap is released here.
		tBitmap.recycle();
		return true;
	}
	
	private static native void nativeInitBitmapDC(int nWidth, int nHeight, float sX, float sY, byte[] pixels);
	
	
	/*
	 * Inner Method
	 */
	
	private static Paint newPaint(String fontName) {
		final Paint paint;
		// Names ending in .ttf in any case load from assets through msContext; any other name gets
		// a named system family.
		if (!msCache.containsKey(fontName)) {
			paint = new Paint();
			paint.setAntiAlias(true);
			if (fontName.toLowerCase(Locale.getDefault()).endsWith(".ttf")) {
				paint.setTypeface(Typeface.createFromAsset(msContext.getAssets(), fontName));
			} else {
				paint.setTypeface(Typeface.create("宋体", Typeface.NORMAL));
			}
			msCache.put(fontName, paint);
		} else {
			paint = msCache.get(fontName);
		}
		return paint;
	}
	
	private static void setupPaint(Paint paint, int size, int color, int alignment, int shadowBlur) {
		// Overwrites size, color and stroke width on a Paint that may be cached and shared.
		paint.setTextSize(size);
		paint.setColor(color);
		paint.setStrokeWidth(shadowBlur);
	}
	
	private final static int pow2(int n) {
		// Rounds up to a power of two: for 100, log2 is about 6.64, p = 6, and 64 < 100, so 128 is
		// returned.
		final int p = (int) (Math.log(n) / Math.log(2));
		return 1 << p >= n ? 1 << p : 1 << p + 1;
	}
	
	private final static LineGroup splitString(String string, Paint textPaint, Paint digitPaint, int maxWidth, int maxHeight, boolean isMultiline) {
		// Maps a hex digit character to its value, indexed by (ch - '0') & 0x3F so that '0'-'9',
		// 'A'-'F' and 'a'-'f' all fit in 64 slots; unset slots, '0' among them, read 0.
		final char[] convertColor = new char[64];
		convertColor['1' - '0' & 0x3F] = 0x01; convertColor['2' - '0' & 0x3F] = 0x02;
		convertColor['3' - '0' & 0x3F] = 0x03; convertColor['4' - '0' & 0x3F] = 0x04;
		convertColor['5' - '0' & 0x3F] = 0x05; convertColor['6' - '0' & 0x3F] = 0x06;
		convertColor['7' - '0' & 0x3F] = 0x07; convertColor['8' - '0' & 0x3F] = 0x08;
		convertColor['9' - '0' & 0x3F] = 0x09; convertColor['A' - '0' & 0x3F] = 0x0A;
		convertColor['B' - '0' & 0x3F] = 0x0B; convertColor['C' - '0' & 0x3F] = 0x0C;
		convertColor['D' - '0' & 0x3F] = 0x0D; convertColor['E' - '0' & 0x3F] = 0x0E;
		convertColor['F' - '0' & 0x3F] = 0x0F;
		convertColor['a' - '0' & 0x3F] = 0x0A; convertColor['b' - '0' & 0x3F] = 0x0B;
		convertColor['c' - '0' & 0x3F] = 0x0C; convertColor['d' - '0' & 0x3F] = 0x0D;
		convertColor['e' - '0' & 0x3F] = 0x0E; convertColor['f' - '0' & 0x3F] = 0x0F;
		final int length = string.length();
		// The result is lines (TextGroup) made of runs (Group). tCurrentGroup is the run still
		// being grown and joins its line only when it is closed.
		LineGroup lineGroup = new LineGroup(0, null);
		TextGroup textGroup = null;
		Group tCurrentGroup = null;
		char ch;
		for (int i = 0; i < length; i++) {
			ch = string.charAt(i);
			// CR, LF, CRLF and NEL each end the current line. A line with no runs is still added,
			// so blank lines keep their height.
			if (ch == '\r' || ch == '\u0085' || ch == '\n') {
				if (ch == '\r' && i + 1 < length && string.charAt(i + 1) == '\n') {
					i++;
				}
				textGroup = textGroup == null ? new TextGroup(0, 0, null) : textGroup;
				textGroup = tCurrentGroup != null ? textGroup.addGroup(tCurrentGroup.maxWidth, tCurrentGroup) : textGroup;
				lineGroup.addGroup(textGroup);
				tCurrentGroup = null;
				textGroup = null;
				continue;
			} else if (ch == '#') {
				// a trailing '#' is dropped, "##" stands for a literal '#'
				if (i + 1 >= length) {
					continue;
				}
				i++;
				ch = string.charAt(i);
				if (ch != '#') {
					// A color marker first closes the pending run so the color applies only to
					// text after it.
					textGroup = textGroup == null ? new TextGroup(0, 0, null) : textGroup;
					textGroup = tCurrentGroup != null ? textGroup.addGroup(tCurrentGroup.maxWidth, tCurrentGroup) : textGroup;
					tCurrentGroup = null;
					int fontColor = convertColor[ch - '0' & 0x3F];
					// Reads up to five more digits, six in total: '#FF0000' gives 0xFF0000, and
					// the OR forces full alpha, 0xFFFF0000. Near the string's end fewer digits are
					// read, and a marker with a single digit gets no alpha.
					for (int j = 0; j < 5; j++) {
						if (i + 1 < length) {
							i++;
							ch = string.charAt(i);
							fontColor <<= 4;
							fontColor += convertColor[ch - '0' & 0x3F];
							fontColor |= 0xFF000000;
						}
					}
					textGroup = textGroup.addGroup(0, new Group(true, false, null, fontColor, 0));
					continue;
				}
			}
			textGroup = textGroup == null ? new TextGroup(0, 0, null) : textGroup;
			// A run breaks wherever the text switches between digits and non-digits, because the
			// two kinds use different paints.
			if (Character.isDigit(ch) && (tCurrentGroup == null || !tCurrentGroup.isDigit)) {
				textGroup = tCurrentGroup != null ? textGroup.addGroup(tCurrentGroup.maxWidth, tCurrentGroup) : textGroup;
				tCurrentGroup = new Group(false, true, "", 0, 0);
			} else if (!Character.isDigit(ch) && (tCurrentGroup == null || tCurrentGroup.isDigit)) {
				textGroup = tCurrentGroup != null ? textGroup.addGroup(tCurrentGroup.maxWidth, tCurrentGroup) : textGroup;
				tCurrentGroup = new Group(false, false, "", 0, 0);
			}
			final int textWidth;
			if (tCurrentGroup.isDigit) {
				// The whole run plus the new character is measured, and the result becomes the
				// run's width if it fits.
				textWidth = (int) digitPaint.measureText(tCurrentGroup.string + ch);
			} else {
				textWidth = (int) textPaint.measureText(tCurrentGroup.string + ch);
			}
			// textGroup.textWidth counts only closed runs, so this adds the open run's width. On
			// overflow, the run without ch closes the line.
			if (textGroup.textWidth + textWidth > maxWidth) {
				textGroup = textGroup.addGroup(tCurrentGroup.maxWidth, tCurrentGroup);
				lineGroup.addGroup(textGroup);
				textGroup = null;
				tCurrentGroup = null;
				// Single-line mode stops at the first overflow and drops the rest of the text.
				if (!isMultiline) {
					break;
				}
				// The overflowing character starts the next line as a one-character run.
				textGroup = new TextGroup(0, 0, null); 
				tCurrentGroup = new Group(false, Character.isDigit(ch), String.valueOf(ch), 0, 0);
				tCurrentGroup.maxWidth = tCurrentGroup.isDigit ? (int) digitPaint.measureText(tCurrentGroup.string) : (int) textPaint.measureText(tCurrentGroup.string);
			} else {
				tCurrentGroup.string += ch;
				tCurrentGroup.maxWidth = textWidth;
			}
		}
		// Adds the last open run together with its line; an empty string yields no lines.
		if (tCurrentGroup != null) {
			textGroup = textGroup == null ? new TextGroup(0, 0, null) : textGroup;
			textGroup = textGroup.addGroup(tCurrentGroup.maxWidth, tCurrentGroup);
			lineGroup.addGroup(textGroup);
		}
		return lineGroup;
	}
	
	
	/*
	 * Inner Class
	 */
	
	private final static class Group {
		/**
		 * A Group is either a color change (isColor with color) or a text run (string with its
		 * measured width in maxWidth).
		 */
		private boolean isColor = false;
		private boolean isDigit = false;
		private String string = null;
		private int color = 0;
		private int maxWidth = 0;

		public Group(boolean isColor, boolean isDigit, String string, int color, int maxWidth) {
			this.isColor = isColor;
			this.isDigit = isDigit;
			this.string = string;
			this.color = color;
			this.maxWidth = maxWidth;
		}
	}
	
	private final static class TextGroup {
		private int maxWidth = 0;
		/**
		 * Running sum of added widths; maxWidth tracks its largest value.
		 */
		private int textWidth = 0;
		private Vector<Group> textGroup = null;
		
		private TextGroup(int maxWidth, int fontWidth, Vector<Group> textGroup) {
			this.maxWidth = maxWidth;
			this.textGroup = textGroup != null ? textGroup : new Vector<Group>();
		}
		
		/**
		 * Returns this so calls can be chained inside conditional expressions.
		 */
		private TextGroup addGroup(int fontWidth, Group tGroup) {
			textGroup.add(tGroup);
			textWidth += fontWidth;
			maxWidth = Math.max(maxWidth, textWidth);
			return this;
		}
	}
	
	private final static class LineGroup {
		private int maxWidth = 0;
		private Vector<TextGroup> lineGroup = null;
		
		private LineGroup(int maxWidth, Vector<TextGroup> lineGroup) {
			this.maxWidth = maxWidth;
			this.lineGroup = lineGroup != null ? lineGroup : new Vector<TextGroup>();
		}
		
		private void addGroup(TextGroup textGroup) {
			lineGroup.add(textGroup);
			// Tracks the widest line added.
			maxWidth = Math.max(textGroup.maxWidth, maxWidth);
		}
	}
}
