/*
 * Lays out a block of text for drawing. setup measures the text by calling GameRenderer.drawString
 * with null Graphics, uses the result for the line count, caps that count to fit a maximum height
 * and packs it into the stored color word. draw then passes those stored fields back to drawString
 * when flag bit 2 is set, and returns the height.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;

public final class AnimationTrack extends SpriteBase {
	private int anchor;
	private int image;
	private int rgb;
	private int state;
	int duration;
	int frameCount;
	private int color;
	private int count;
	public AnimationTrack(int h) {
		super(h);
		speed = 8;
		state = -1;
	}
	public final void setup(int image, int rgb, int flags, int font, int spacing, int maximumHeight, int color) {
		// Flag 0x2000 selects anchor 11, or 15 when 0x4000 is also set. The low byte of spacing
		// then goes into bits 8..15.
		if ((flags & 0x2000) != 0) {
			if ((flags & 0x4000) != 0) anchor = 15;
			else anchor = 11;
		} else anchor = 0;
		anchor |= (spacing & 0xFF) << 8;
		this.rgb = (short)rgb;
		this.duration = font;
		this.image = image;
		this.state = 0;
		// With color 0, the value measured with null Graphics serves as both frameCount and line
		// count.
		if (color == 0) {
			this.color = 0xFF000000 | this.rgb;
			frameCount = GameRenderer.drawString(null, this.image, 0, 0, anchor, this.color, 0, this.duration);
			count = frameCount;
		} else {
			this.color = (color << 24) | this.rgb;
			this.frameCount = color;
			count = GameRenderer.drawString(null, this.image, 0, 0, anchor, this.color, 0, this.duration);
		}
		int itemHeight = GameRenderer.fontHeight(this.duration) + spacing;
		height = count * itemHeight;
		// The cap applies only when the limit exceeds one line. Example: itemHeight 12, count 6,
		// limit 50 gives height 72, so count becomes 4 and height 48.
		if ((maximumHeight != -1) && (height > maximumHeight) && (maximumHeight > itemHeight)) {
			count = maximumHeight / itemHeight;
			height = count * itemHeight;
		}
		// line count is packed into bits 16..23 of the stored value
		this.color = this.rgb | ((count & 0xFF) << 16);
	}
	public final int draw(Graphics G, int width, int x, int y) {
		if ((G != null) && ((flags & 2) != 0)) GameRenderer.drawString(G, image, x, y, anchor, color, state, duration);
		this.width = rgb;
		return height;
	}
}
