/*
 * Static toolkit for a MIDP game, grouped around shared static state. Resources come from packed
 * archives: a header file "/h" maps resource ids to archive files, and each archive holds an
 * offset table and a payload. Image frames are decoded from those archives, and PNG chunks can be
 * re-patched with a new CRC. The rest covers tile layers scrolled into a wrapping off-screen
 * buffer, four sound channels driven by queued requests, fixed-point sqrt and angle lookups,
 * bit-level I/O, a save record and string helpers. init must run before the rest, since it builds
 * the CRC table, header and lookup tables, buffer and players, and initChannels must run before
 * the sound methods.
 */
package com.CytaVo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources
{
	/**
	 * Scratch buffer reused by replaceString. It is emptied at the start of each call and
	 * allocated in init with capacity 512.
	 */
	private static StringBuffer textBuffer;
	/**
	 * Bit cursor into bitBuffer, counted from the most significant bit of byte 0. readBits and
	 * writeBits advance it and setBitSource resets it.
	 */
	protected static int bitPosition;
	private static byte[] bitBuffer;
	/**
	 * CRC-32 lookup table built in init and used by patchImages.
	 */
	private static int[] crcTable;
	/**
	 * Header arrays loaded from "/h". headerData holds 3-byte records (16-bit little-endian first
	 * resource id, then a kind byte), and findIndex takes headerOffsets.length as the record
	 * count.
	 */
	private static int[] headerOffsets;
	private static byte[] headerData;
	/**
	 * Base id of the archive currently held in offsets and data. A value of -1 forces
	 * selectSection to reload.
	 */
	private static int loadedIndex;
	/**
	 * Offset table and payload of the archive that selectSection last loaded for a kind other than
	 * 'i'. The payload starts at offsets[0], so an entry's position in data is offsets[k] -
	 * offsets[0].
	 */
	private static int[] offsets;
	protected static byte[] data;
	/**
	 * Archive of kind 'i', kept apart so that image loads do not evict the other archive.
	 * readFrames reads only from this pair.
	 */
	private static int[] altOffsets;
	private static byte[] altData;
	/**
	 * Maps the 2-bit flip value of a tile cell to the transform argument of Painter.drawRegion.
	 */
	public static final int[] transforms = new int[] {
		0, 1, 2, 3, 4, 5, 6, 7
	};
	/**
	 * View size used by scrollTo to cap the requested width and height, set to 80 by init.
	 */
	private static int viewWidth;
	private static int viewHeight;
	/**
	 * Size of the wrapping tile buffer, computed once in init from the view size.
	 */
	private static int bufferWidth;
	private static int bufferHeight;
	/**
	 * Off-screen image that drawTile paints into through bufferGraphics.
	 */
	private static ImageSet buffer;
	private static Graphics bufferGraphics;
	/**
	 * One player per channel, index-aligned with channels.
	 */
	private static SoundPlayer[] players;
	/**
	 * Single flag shared by all channels. While it is true, updateChannels marks channels as
	 * started but creates no player.
	 */
	private static boolean paused;
	/**
	 * Per channel, true when the sound loops indefinitely, that is, when state bit 4 was clear.
	 * setChannelPaused stops such players and releases the others.
	 */
	private static boolean[] loaded;
	/**
	 * Each entry packs the sound id in bits 0-7, the slot index in bits 8-15 and state bits in
	 * 16-31, and -1 means free. State bit 1 marks sound effects, 2 music and 4 a one-shot sound.
	 * Bit 8 asks for a restart, 64 means started and 128 means finished.
	 */
	protected static int[] channels;
	/**
	 * Queued requests: 0x2000/0x1000 enable/disable sound effects and 0x800/0x400 enable/disable
	 * music. setAudioFlag sets them and updateChannels consumes them.
	 */
	private static int audioFlags;
	private static boolean sfxEnabled;
	private static boolean musicEnabled;
	protected static int[] frameTable;
	/**
	 * Lookup tables loaded in init from resources 104, 105 and 124. The way sqrt scales sqrtTable
	 * entries implies they hold about 16 times the square root of their index.
	 */
	private static int[] sqrtTable;
	private static int[] angleTable;
	protected static Random random;

	/**
	 * reset raises appFlags bit 0x10 and this clears it after requesting a collection, so the bit
	 * is set only between the two calls.
	 */
	public static void collectGarbage() {
		try {
			System.gc();
		} catch (Exception e) {}
		
		GameConfig.appFlags &= ~0x10;
	}

	public static String getManifestValue(final String line, final String key) {
		// A null line reads the application property directly. Otherwise the line is parsed as
		// "key: value", so "Name: Foo" with key "Name" gives "Foo", and a line starting with
		// another key gives null.
		if (line == null) {
			return GameBase.midlet.getAppProperty(key);
		}
		final String prefix = new StringBuffer().append(key).append(':').toString();
		String value;
		if (line != null && line.startsWith(prefix)) {
			value = line.substring(prefix.length(), line.length()).trim();
		} else {
			value = null;
		}
		return value;
	}

	public static int toGameAction(
		final GameScreen screen, final int keyCode
		) {
		int action;
		// MIDP digit-key codes 50, 52, 53, 54 and 56 (KEY_NUM2/4/5/6/8), plus codes 101, 115, 100,
		// 102 and 120, map to the Canvas actions UP, LEFT, FIRE, RIGHT and DOWN. Four other codes
		// map to the KEY_NUM1/3/7/9 codes, and unlisted codes fall back to the screen's
		// getGameAction.
		switch (keyCode) {
			case 1:
				action = -10;
				break;
			case 2:
				action = -9;
				break;
			case 5:
				action = -11;
				break;
			case 6:
				action = -12;
				break;
			case 50:
			case 101:
				action = 1;
				break;
			case 52:
			case 115:
				action = 2;
				break;
			case 53:
			case 100:
				action = 8;
				break;
			case 54:
			case 102:
				action = 5;
				break;
			case 56:
			case 120:
				action = 6;
				break;
			case 99:
				action = 57;
				break;
			case 112:
				action = -7;
				break;
			case 113:
				action = -6;
				break;
			case 114:
				action = 51;
				break;
			case 119:
				action = 49;
				break;
			case 122:
				action = 55;
				break;
			default:
				action = screen.getGameAction(keyCode);
		}
		
		return action;
	}

	public static int currentYear() {
		// Field 1 is Calendar.YEAR.
		return Calendar.getInstance().get(1);
	}

	public static void platformRequest(final String url) {
		try {
			// Only passes the string to GameBase.showMessage, and any exception is swallowed.
			GameBase.showMessage(url);
		} catch (Exception ex) {}
	}

	public static String replaceString(
		final String text, final String target, final String replacement
		) {
		// The shared buffer is emptied first, so each call returns a fresh string.
		textBuffer.delete(0, textBuffer.length());
		final int textLength = text.length();
		final int targetLength = target.length();
		int pos;
		int matchIndex;
		int segmentLength;
		// Copies the text between matches, then the replacement, and moves pos past the match. For
		// "a-b-c" with "-" → "+", pos goes 0→2→4 and the buffer holds "a+b+", then the tail "c" is
		// appended.
		for (pos = 0; (matchIndex = text.indexOf(target, pos)) != -1; pos += segmentLength + targetLength) {
			segmentLength = matchIndex - pos;
			for (int j = 0; j < segmentLength; j++) {
				textBuffer.append(text.charAt(pos + j));
			}
			textBuffer.append(replacement);
		}
		
		// pos stays 0 only when no match was found, and then the result is null rather than the
		// unchanged text, so callers must keep their original.
		if (pos != 0) {
			for (int j = 0; j < textLength - pos; j++) {
				textBuffer.append(text.charAt(pos + j));
			}
			
			return textBuffer.toString();
		}
		
		return null;
	}

	/**
	 * Splits text at delim: "a,b,c" gives {"a","b","c"} and "" gives {""}. start moves one past
	 * each match, so delim is treated as one character. A delimiter at position 0 gives an empty
	 * first part.
	 */
	public static String[] split(final String text, final String delim) {
		// First pass counts matches plus one. For "a,b,c" indexOf finds 1 and 3, then -1, giving
		// count 3.
		int count = 0;
		int index = -1;
		do {
			index++;
			index = text.indexOf(delim, index);
			count++;
		} while (index != -1);
		
		final String[] parts = new String[count];
		int start = 0;
		// The last part (no further delimiter) takes the rest of the text.
		for (int i = 0; i < count; i++) {
			int end;
			if ((end = text.indexOf(delim, start)) == -1) {
				parts[i] = text.substring(start);
				continue;
			}
			
			try {
				parts[i] = text.substring(start, end);
				start = end + 1;
			} catch (Exception e) {
				return null;
			}
		}
		
		return parts;
	}

	public static void setBitSource(final byte[] source) {
		bitBuffer = source;
		bitPosition = 0;
	}

	/**
	 * Reads count bits MSB-first and assembles them big-endian. With byte 0 = 10110000b and
	 * bitPosition 0, readBits(3) takes 1,0,1 and returns 5.
	 */
	public static int readBits(final int count) {
		int result = 0;
		for (int i = 1; i <= count; i++) {
			final int byteIndex = bitPosition >> 3;
			result += (bitBuffer[byteIndex] >> 7 - (bitPosition - (byteIndex << 3)) & 0x1) << count - i;
			bitPosition++;
		}
		
		return result;
	}

	/**
	 * Writes the low bitCount bits of value MSB-first at bitPosition. Each target bit is set or
	 * cleared individually, so neighbouring bits in the same byte are kept.
	 */
	public static void writeBits(final int value,
		final int bitCount
		) {
		for (int i = 1; i <= bitCount; i++) {
			final int byteIndex = bitPosition >> 3;
			// Mask for the current bit inside its byte, where bit offset 0 is the byte's top bit.
			final byte mask = (byte) (1 << 7 - (bitPosition - (byteIndex << 3)));
			if ((value & 1 << bitCount - i) != 0) {
				bitBuffer[byteIndex] = (byte) (bitBuffer[byteIndex] | mask);
			} else {
				bitBuffer[byteIndex] = (byte) (bitBuffer[byteIndex] & (byte) (0xFF ^ mask));
			}
			bitPosition++;
		}
	}

	public static void clearImageSet(final ImageSet imageSet) {
		// A null set or a set already cleared is ignored.
		if (imageSet == null || imageSet.images == null) {
			return;
		}
		
		for (int i = 0; i < imageSet.images.length; i++) {
			imageSet.images[i] = null;
		}
		
		imageSet.images = null;
	}

	/**
	 * Rebuilds each frame of the set's resource with new chunk data and returns a new set. If
	 * anything throws, the original set is returned unchanged.
	 */
	public static ImageSet patchImages(final ImageSet images, final byte[] patch) {
		try {
			final ImageSet patchedImages = new ImageSet(images.images.length);
			final Object[] frameData = readFrames(images.resourceId);
			for (int i = 0; i < images.images.length; i++) {
				byte[] source;
				// Empty frame slots stay null in the patched set.
				if ((source = (byte[]) frameData[i]) == null) {
					continue;
				}
				
				// Under PNG layout, 8 signature bytes plus the 25-byte IHDR chunk put the next
				// chunk's big-endian length at byte 33, its type at 37 and its data at 41. The
				// patch replaces exactly that many data bytes, so it must be at least that long.
				final int patchLength = (source[33] & 255) << 24
					| (source[34] & 255) << 16
					| (source[35] & 255) << 8
					| (source[36] & 255);
				final byte[] destination = new byte[source.length];
				System.arraycopy(source, 0, destination, 0, source.length);
				System.arraycopy(patch, 0, destination, 41, patchLength);
				// CRC-32 over the chunk type and the patched chunk data
				int checksumLength = patchLength + 4;
				// The CRC starts at the chunk type (byte 37) and covers 4 + patchLength bytes, as
				// the PNG chunk CRC requires.
				int checksumOffset = 37;
				int checksum = -1;
				while (checksumLength-- != 0) {
					checksum = checksum >>> 8 ^ crcTable[(checksum ^ destination[checksumOffset++]) & 255];
				}
				
				checksum = ~checksum;
				// The CRC is stored big-endian right after the chunk data, where PNG expects it.
				destination[patchLength + 41] = (byte) (checksum >> 24);
				destination[patchLength + 41 + 1] = (byte) (checksum >> 16);
				destination[patchLength + 41 + 2] = (byte) (checksum >> 8);
				destination[patchLength + 41 + 3] = (byte) checksum;
				final Image patchedImage = Image.createImage(destination, 0, destination.length);
				patchedImages.images[i] = patchedImage;
			}
			
			return patchedImages;
		} catch (Exception e) {
			return images;
		}
	}

	/**
	 * Stores 24-bit rgb as three bytes R,G,B at index*3. For example index 2 with 0x112233 fills
	 * bytes 6, 7 and 8.
	 */
	public static void writeRgb(final byte[] buffer, final int index, final int rgb) {
		final int pos = index * 3;
		buffer[pos] = (byte) (rgb >> 16);
		buffer[pos + 1] = (byte) (rgb >> 8);
		buffer[pos + 2] = (byte) rgb;
	}

	/**
	 * Gives a/b in 8.8 fixed point, e.g. ratio(1, 4) = 256/4 = 64, which is 0.25. A zero divisor
	 * gives 0.
	 */
	public static int ratio(final int a, final int b) {
		if (b == 0) {
			return 0;
		}
		
		return (a << 8) / b;
	}

	/**
	 * Mode 2 drops only the general archive and keeps the 'i' archive. loadedIndex -1 makes the
	 * next selectSection reload, and bit 0x10 stays raised until collectGarbage.
	 */
	public static void reset(final int mode) {
		offsets = null;
		data = null;
		loadedIndex = -1;
		if (mode != 2) {
			altOffsets = null;
			altData = null;
		}
		
		ResourceReader.release();
		GameConfig.appFlags |= 0x10;
	}

	/**
	 * Ensures the archive holding resourceId is in memory. The archive path is "/" followed by the
	 * kind character from findIndex's packed result.
	 */
	private static void selectSection(final int resourceId) {
		final String root = "/";
		final int packed = findIndex(resourceId);
		char kind;
		final String path = new StringBuffer().
			append(root).
			append(kind = (char) (packed >> 16 & 255)).
			toString()
			;
		// The 'i' archive loads once into altOffsets/altData. loadFile writes into offsets/data,
		// so those are saved and restored around it to keep the general archive loaded.
		if (kind == 'i') {
			if (altOffsets == null) {
				final int[] previousOffsets = offsets;
				final byte[] previousData = data;
				loadFile(path);
				altOffsets = offsets;
				altData = data;
				offsets = previousOffsets;
				data = previousData;
			}
		} else {
			// Other kinds reload only when the base id from the header differs from the one
			// cached.
			final int index = packed & 65535;
			if (loadedIndex != index) {
				loadedIndex = index;
				loadFile(path);
			}
		}
	}

	/**
	 * Expects a 4-byte little-endian highest index N, then N+1 little-endian offsets, then
	 * offsets[N] - offsets[0] payload bytes.
	 */
	private static boolean loadFile(final String path) {
		offsets = null;
		data = null;
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(
				ResourceReader.openResource(path)
				);
			
			final int highestIndex = (stream.readByte() & 255)
				| (stream.readByte() & 255) << 8
				| (stream.readByte() & 255) << 16
				| (stream.readByte() & 255) << 24;

			offsets = new int[highestIndex + 1];
			int i;
			for (i = 0; i < offsets.length; i++) {
					offsets[i] = (stream.readByte() & 255)
						| (stream.readByte() & 255) << 8
						| (stream.readByte() & 255) << 16
						| (stream.readByte() & 255) << 24;

			}
			
			// Payload size is the last offset minus the first, matching how positions are later
			// made relative to offsets[0].
			data = new byte[offsets[i - 1] - offsets[0]];
			int j = 0;
			int bytesRead;
			// read may return fewer bytes than asked, so the loop repeats until the buffer is full
			// or the stream ends.
			do {
				bytesRead = stream.read(data, j, data.length - j);
				j += bytesRead;
			} while (bytesRead != -1 && j < data.length);
		} catch (IOException e) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {}
			}
		}
		
		collectGarbage();
		return true;
	}

	/**
	 * Scans the header records in order and keeps the last record whose id is at or below
	 * resourceId. Returns that id in bits 0-15 and its kind byte in bits 16-23.
	 */
	private static int findIndex(final int resourceId) {
		int packedIndex = 0;
		byte packedKind = 0;
		final int length = headerOffsets.length;
		int i = 0;
		while (i < length) {
			final int headerIndex = (headerData[i * 3] & 255) | ((headerData[i * 3 + 1] & 255) << 8);
			// Example with record ids 0, 100 and 200 and resourceId 150: ids 0 and 100 are below
			// it, so i reaches 2. Then 200 is above, so i steps back to 1 and the result is 100
			// with record 1's kind.
			if (resourceId > headerIndex) {
				packedIndex = headerIndex;
				i++;
			} else if (resourceId < headerIndex) {
				i--;
				packedKind = headerData[i * 3 + 2];
				break;
			} else {
				packedIndex = headerIndex;
				packedKind = headerData[i * 3 + 2];
				break;
			}
		}
		
		return packedIndex & 65535 | (packedKind & 255) << 16;
	}

	/**
	 * Frames that are null stay null in the set. The stored resourceId lets patchImages re-read
	 * the same frames later.
	 */
	public static ImageSet loadImages(final int resourceId) {
		final Object[] frameData = readFrames(resourceId);
		final ImageSet array = new ImageSet(frameData.length);
		for (int j = 0; j < frameData.length; j++) {
			if (frameData[j] != null) {
				final byte[] frame = (byte[])frameData[j];
				final Image image = Image.createImage(frame, 0, frame.length);
				array.images[j] = image;
			}
		}
		
		array.resourceId = resourceId;
		return array;
	}

	/**
	 * Frames are taken from the 'i' archive pair, so resourceId should map to kind 'i'. The
	 * section starts with a little-endian frame count n, followed by n+2 little-endian ints.
	 */
	private static Object[] readFrames(final int resourceId) {
		selectSection(resourceId);
		final byte[] section = extractSection(resourceId, altOffsets, altData);
		int offset = 0;
		final int[] frameOffsets = new int[(section[offset++] & 255
										   | (section[offset++] & 255) << 8
										   | (section[offset++] & 255) << 16
										   | (section[offset++] & 255) << 24) + 2];
		for (int i = 0; i < frameOffsets.length; i++) {
			frameOffsets[i] = (section[offset++] & 255);
			frameOffsets[i] += (section[offset++] & 255) << 8;
			frameOffsets[i] += (section[offset++] & 255) << 16;
			frameOffsets[i] += (section[offset++] & 255) << 24;
		}
		
		// the first entry is a bit mask of the slots that hold a frame
		int mask = frameOffsets[0];
		// Two or more frames give four slots, and fewer give one slot.
		final Object[] result = new Object[(frameOffsets.length > 3) ? 4 : 1];
		int slot = 0;
		for (int frame = 0; frame < frameOffsets.length - 2; frame++) {
			// Frame sizes are the differences between consecutive boundary entries,
			// frameOffsets[1] onward.
			final byte[] buffer = new byte[frameOffsets[frame + 2] - frameOffsets[frame + 1]];
			System.arraycopy(section, offset, buffer, 0, buffer.length);
			offset += buffer.length;
			// Skips slots whose mask bit is clear. With mask 1010b and two frames, the frames land
			// in slots 1 and 3 and slots 0 and 2 stay null.
			while ((mask & 1) == 0) {
				slot++;
				mask >>= 1;
			}
			
			result[slot++] = buffer;
			mask >>= 1;
		}
		
		return result;
	}

	public static void clearTileMap(final TileLayer layer) {
		layer.cells = null;
		layer.params = null;
		layer.tiles = null;
	}

	/**
	 * Moves a tile layer's view to (x, y) and updates the wrapping buffer. params[0] is the row
	 * stride in cells, params[2..3] the tile size, params[4..7] the view, params[8..9] the map
	 * size in pixels and params[10..11] the previous position. params[16..17] hold the buffer
	 * origin, params[18..21] the view's unwrapped and wrapped widths and heights, and
	 * params[22..25] the tile-aligned bounds already drawn.
	 */
	public static void scrollTo(
		final TileLayer layer,
		final int x,
		final int y,
		final int width,
		final int height
		) {
		// Flag 0x1 in params[15] forces a full redraw: MAX_VALUE as the previous position makes
		// the move larger than any tile.
		if ((layer.params[15] & 0x1) != 0) {
			layer.params[10] = Integer.MAX_VALUE;
			layer.params[11] = Integer.MAX_VALUE;
			layer.params[15] &= ~0x1;
		}
		
		int viewW = width;
		int viewH = height;
		if (viewW > GameResources.viewWidth) {
			viewW = GameResources.viewWidth;
		}
		
		if (viewH > GameResources.viewHeight) {
			viewH = GameResources.viewHeight;
		}
		
		// The previous position becomes the last requested one, unless a full redraw is pending.
		if (layer.params[10] != Integer.MAX_VALUE) {
			layer.params[10] = layer.params[4];
			layer.params[11] = layer.params[5];
		}
		
		layer.params[4] = x;
		layer.params[5] = y;
		layer.params[6] = viewW;
		layer.params[7] = viewH;
		final int tileW = layer.params[2];
		final int tileH = layer.params[3];
		final int curX = layer.params[4];
		final int curY = layer.params[5];
		final int curW = layer.params[6];
		final int curH = layer.params[7];
		// A view lying entirely outside the map leaves the buffer untouched.
		if (curX >= layer.params[8] || curY >= layer.params[9] || curX + curW <= 0 || curY + curH <= 0) {
			return;
		}
		
		final int moveX = curX - layer.params[10];
		final int moveY = curY - layer.params[11];
		if (moveX == 0 && moveY == 0) {
			return;
		}
		
		int clipFlags = 0;
		int workCurX = curX;
		int workCurY = curY;
		int workCurW = curW;
		int workCurH = curH;
		// Clips the view to the map. Flags record the clipped sides: 1 left, 2 right, 4 bottom, 8
		// top, and a clipped side draws no new edge.
		if (workCurX < 0) {
			workCurW += workCurX;
			workCurX = 0;
			clipFlags = 1;
		}
		
		if (workCurY < 0) {
			workCurH += workCurY;
			workCurY = 0;
			clipFlags |= 8;
		}
		
		if (workCurX + workCurW >= layer.params[8]) {
			workCurW = layer.params[8] - workCurX;
			clipFlags |= 2;
		}
		
		if (workCurY + workCurH >= layer.params[9]) {
			workCurH = layer.params[9] - workCurY;
			clipFlags |= 4;
		}
		
		if (Math.abs(moveX) <= tileW && Math.abs(moveY) <= tileH) {
			// small move: only the newly exposed column and row are drawn into the wrapping buffer
			int bufX = 0;
			int bufY = 0;
			int row = 0;
			int col = 0;
			boolean drawColumn = false;
			boolean drawRow = false;
			boolean redrawn = false;
			// Adding the buffer size before the modulo keeps the origin non-negative for moves
			// down to minus one tile.
			layer.params[16] = (layer.params[16] + moveX + bufferWidth) % bufferWidth;
			layer.params[17] = (layer.params[17] + moveY + bufferHeight) % bufferHeight;
			if (moveX > 0) {
				// A column is drawn only once the view's right edge passes the right bound already
				// drawn, params[24]. It goes to the buffer column just past the view, at origin +
				// width.
				drawColumn = workCurX >= layer.params[24] - workCurW && (clipFlags & 0x2) == 0x0;
				col = (workCurX + workCurW) / tileW;
				bufX = (layer.params[16] + workCurW
							   + bufferWidth) % bufferWidth;
			} else if (moveX < 0) {
				drawColumn = workCurX < layer.params[22] && (clipFlags & 0x1) == 0x0;
				col = workCurX / tileW;
				bufX = layer.params[16];
			}
			
			if (moveX != 0) {
				// Splits the view width at the buffer's wrap point. With bufferWidth 240, origin
				// 200 and width 80, 40 pixels lie before the wrap and 40 wrap to the start.
				layer.params[18] = bufferWidth - layer.params[16];
				if (layer.params[18] >= workCurW) {
					layer.params[18] = workCurW;
					layer.params[20] = 0;
				} else {
					layer.params[20] = workCurW - layer.params[18];
				}
				
				if (drawColumn) {
					row = workCurY / tileH;
					final int lastRow = (workCurY + workCurH
										 - 1) / tileH;
					bufY = layer.params[17];
					int rowStart = row * layer.params[0];
					for (int r = row; r <= lastRow; r++) {
						final int cell = layer.cells[rowStart + col];
						drawTile(layer,
									bufX,
									bufY,
									cell,
									cell >> 16,
									cell >> 24
									);

						rowStart += layer.params[0];
						// Each tile in the new column advances one tile down the buffer, wrapping
						// at the bottom.
						bufY = (bufY + tileH + bufferHeight) % bufferHeight;
					}
					
					redrawn = true;
				}
			}
			
			if (moveY > 0) {
				// Vertical counterpart of the column case: a row is drawn only past the drawn
				// bottom bound params[25] and only when that side is not clipped.
				drawRow = workCurY >= layer.params[25] - workCurH && (clipFlags & 0x4) == 0x0;
				row = (workCurY + workCurH) / tileH;
				bufY = (layer.params[17] + workCurH
							   + bufferHeight) % bufferHeight;
			} else if (moveY < 0) {
				drawRow = workCurY < layer.params[23] && (clipFlags & 0x8) == 0x0;
				row = workCurY / tileH;
				bufY = layer.params[17];
			}
			
			if (moveY != 0) {
				layer.params[19] = bufferHeight - layer.params[17];
				if (layer.params[19] >= workCurH) {
					layer.params[19] = workCurH;
					layer.params[21] = 0;
				} else {
					layer.params[21] = workCurH - layer.params[19];
				}
				
				if (drawRow) {
					final int firstCol = workCurX / tileW;
					final int lastCol = (workCurX + workCurW
										 - 1) / tileW;
					int columnX = layer.params[16];
					final int rowStart = row * layer.params[0];
					for (int c = firstCol; c <= lastCol; c++) {
						final int cell = layer.cells[rowStart + c];
						drawTile(layer,
									columnX,
									bufY,
									cell,
									cell >> 16,
									cell >> 24
									);

						columnX = (columnX + tileW + bufferWidth) % bufferWidth;
					}
					
					redrawn = true;
				}
			}
			
			if (redrawn) {
				// Drawn bounds round left/top down and right/bottom up to tile multiples. For
				// right edge 170 with 16-pixel tiles, 170 % 16 = 10, so the bound is (170 + 16) /
				// 16 * 16 = 176.
				layer.params[22] = workCurX / tileW * tileW;
				layer.params[23] = workCurY / tileH * tileH;
				layer.params[24] = (workCurX + workCurW
											 + ((workCurX + workCurW)
												% tileW
												> 0 ? tileW : 0)) / tileW * tileW;
				layer.params[25] = (workCurY + workCurH
											 + ((workCurY + workCurH) % tileH
												> 0 ? tileH : 0)) / tileH * tileH;
			}
		} else {
			// large move: redraw the whole visible area
			final int firstCol = workCurX / tileW;
			final int lastCol = (workCurX + workCurW - 1) / tileW;
			final int firstRow = workCurY / tileH;
			final int lastRow = (workCurY + workCurH - 1) / tileH;
			int rowStart = firstRow * layer.params[0];
			// The origin restarts at params[26..27] rounded up to a tile multiple, and tiles are
			// laid out unwrapped from there.
			layer.params[16] = (layer.params[26] + tileW - 1) / tileW * tileW;
			layer.params[17] = (layer.params[27] + tileH - 1) / tileH * tileH;
			int targetY = layer.params[17];
			for (int row = firstRow; row <= lastRow; row++) {
				int targetX = layer.params[16];
				for (int col = firstCol; col <= lastCol; col++) {
					final int cell = layer.cells[rowStart + col];
					drawTile(layer,
								targetX,
								targetY,
								cell,
								cell >> 16,
								cell >> 24
								);

					targetX += tileW;
				}
				
				rowStart += layer.params[0];
				targetY += tileH;
			}
			
			// Adds the sub-tile offset so the origin points at the view's first pixel. With
			// 16-pixel tiles and x = 37, the drawing starts at column 2 and the origin moves 5
			// pixels in.
			layer.params[16] += workCurX % tileW;
			layer.params[17] += workCurY % tileH;
			layer.params[18] = workCurW;
			layer.params[19] = workCurH;
			layer.params[21] = 0;
			layer.params[20] = 0;
			layer.params[22] = firstCol * tileW;
			layer.params[23] = firstRow * tileH;
			layer.params[24] = (workCurX + workCurW
										 + ((workCurX + workCurW) % tileW
											> 0 ? tileW : 0)) / tileW * tileW;
			layer.params[25] = (workCurY + workCurH
										 + ((workCurY + workCurH) % tileH
											> 0 ? tileH : 0)) / tileH * tileH;
		}
		
		// Stores the clipped position, which the next call's move is measured against unless a
		// reset is pending.
		layer.params[10] = workCurX;
		layer.params[11] = workCurY;
	}

	public static void setTile(
		final TileLayer layer,
		final int col,
		final int row,
		final int tileIndex,
		final int flipFlags,
		final int paletteIndex
		) {
		// Packs palette into bits 24-31, flip flags into 16-23 and tile index into 0-15. Tile 5,
		// flip 1 and palette 2 give 0x02010005, and index 0 is an empty cell that drawTile skips.
		layer.cells[row * layer.params[0] + col] =
			(paletteIndex & 255) << 24
			| (flipFlags & 255) << 16
			| tileIndex & 65535;
	}

	private static void drawTile(final TileLayer layer, final int x, final int y, final int cell, final int transformFlags, final int paletteIndex) {
		final int tileIndex = cell & 65535;
		// Only the low two flip bits select a transform, and the palette uses eight bits.
		final int flipFlags = transformFlags & 3;
		final int palette = paletteIndex & 255;
		if (tileIndex - 1 < 0) {
			return;
		}
		
		final int adjustedIndex = tileIndex - 1;
		final int tileWidth = layer.params[2];
		final int tileHeight = layer.params[3];
		// Target coordinates snap down to the tile grid of the buffer.
		final int baseX = x / tileWidth * tileWidth;
		final int baseY = y / tileHeight * tileHeight;
		// Sheet width in tiles comes from the high 16 bits of tileMap when present, otherwise from
		// the image width.
		final int sheetColumns = (layer.tileMap == null)
			? layer.tiles[palette].images[0].getWidth() / tileWidth : layer.tileMap[palette] >> 16;
		// Tile indices are 1-based and run row by row across the sheet. Index 11 with 4 columns
		// and 16-pixel tiles becomes 10 and reads from (32, 32).
		final int sourceY = adjustedIndex / sheetColumns * tileHeight;
		final int sourceX = adjustedIndex % sheetColumns * tileWidth;
		Painter.drawRegion(bufferGraphics,
				  layer.tiles[palette].images[0],
				  sourceX,
				  sourceY,
				  tileWidth,
				  tileHeight,
				  transforms[flipFlags],
				  baseX,
				  baseY
				  );
	}

	/**
	 * With the flag true it sets paused, stops a looping player or releases a one-shot one. With
	 * it false it clears paused and restarts a looping player. Exceptions are swallowed and the
	 * shared paused value is returned.
	 */
	private static boolean setChannelPaused(final int channel, final boolean mute) {
		try {
			if (mute) {
				paused = true;
				if (!loaded[channel]) {
					releasePlayer(channel);
				} else if (players[channel] != null) {
					players[channel].stop();
				}
			} else {
				paused = false;
				if (loaded[channel] && players[channel] != null) {
					players[channel].start();
				}
			}
		} catch (Exception e) {}
		
		return paused;
	}

	private static void releasePlayer(final int index) {
		try {
			// Frees the player's resources before dropping it so the channel can be given a new
			// one.
			if (players[index] != null) {
				players[index].deallocate();
				players[index].close();
				players[index] = null;
			}
		} catch (Exception e) {}
	}

	public static void initChannels() {
		// Four slots, matching the four players created in init. No requests are queued and both
		// categories start enabled.
		channels = new int[4];
		audioFlags = 0;
		for (int i = 0; i < channels.length; i++) {
			channels[i] = -1;
		}
		
		sfxEnabled = true;
		musicEnabled = true;
	}

	public static int playSound(
		final int soundId, final int flags
		) {
		// A set 0x1 flag with isAudioEnabled(1) true, or a set 0x2 flag with isAudioEnabled(2)
		// true, rejects the request.
		if ((flags & 0x1) != 0 && isAudioEnabled(1)) {
			return -1;
		}
		
		if ((flags & 0x2) != 0 && isAudioEnabled(2)) {
			return -1;
		}
		
		final int type = flags & 63;
		// The type must name sound effects (bit 1) or music (bit 2).
		if (soundId < 0 || (type & 0x3) == 0x0) {
			return -1;
		}
		
		final int count = channels.length;
		int freeSlot = -1;
		int i = 0;
		// Remembers the first free slot and looks for the same id already queued.
		while (i < count) {
			if (channels[i] == -1) {
				if (freeSlot == -1) {
					freeSlot = i;
				}
			} else {
				final int playingId = channels[i] & 255;
				final int state = channels[i] >> 16 & 65535;
				if (playingId == soundId) {
					// Music with the same id is rejected outright. A sound effect with the same id
					// is rejected while unstarted (64 clear) or when bit 16 is set.
					if ((type & 0x2) != 0 && (state & 0x2) != 0) {
						return -1;
					}
					if ((type & 0x1) != 0 && (state & 0x1) != 0 && ((state & 64) == 0 || (state & 16) != 0)) {
						return -1;
					}
				}
			}
			
			i++;
		}
		
		// All four slots busy means the request is dropped with -1.
		if (i == channels.length && freeSlot == -1) {
			return -1;
		}
		
		final int slot = freeSlot;
		// Reserves the slot without playing. updateChannels starts it because bit 64 is clear. Id
		// 7, flags 5 and slot 2 give 0x00050207.
		channels[slot] = (soundId & 255);
		channels[slot] |= (type & 255) << 16;
		channels[slot] |= (slot & 255) << 8;
		return slot;
	}

	public static boolean updateChannels() {
		// A pending music request sets musicEnabled from the enable bit and passes it to
		// setChannelPaused for each music channel. Only the matching request bit is then cleared
		// (-2049 is ~0x800, -1025 is ~0x400), so when both are queued the disable bit remains.
		if ((audioFlags & 3072) != 0) {
			musicEnabled = ((audioFlags & 2048) != 0);
			for (int i = 0; i < channels.length; i++) {
				if (channels[i] != -1) {
					if ((channels[i] >> 16 & 65535 & 2) != 0) {
						setChannelPaused(i, musicEnabled);
					}
				}
			}
			
			audioFlags &= (musicEnabled ? -2049 : -1025);
		}
		
		// Same handling for sound effects, with -8193 as ~0x2000 and -4097 as ~0x1000.
		if ((audioFlags & 12288) != 0) {
			sfxEnabled = ((audioFlags & 8192) != 0);
			for (int i = 0; i < channels.length; i++) {
				if (channels[i] != -1) {
					if ((channels[i] >> 16 & 65535 & 1) != 0) {
						setChannelPaused(i, sfxEnabled);
					}
				}
			}
			
			audioFlags &= (sfxEnabled ? -8193 : -4097);
		}
		
		// Frees every channel whose category is enabled, and returns false when both categories
		// are enabled.
		if (sfxEnabled || musicEnabled) {
			final int count = channels.length;
			for (int i = 0; i < count; i++) {
				if (channels[i] != -1) {
					int state;
					if (((state = (channels[i] >> 16 & 65535)) & 2) != 0) {
						if (musicEnabled) {
							channels[i] = -1;
						}
					}
					
					if ((state & 1) != 0) {
						if (sfxEnabled) {
							channels[i] = -1;
						}
					}
				}
			}
			
			if (sfxEnabled && musicEnabled) {
				return false;
			}
		}
		
		final int count = channels.length;
		for (int i = 0; i < count; i++) {
			if (channels[i] != -1) {
				final int soundId = channels[i] & 255;
				int state;
				// Finished channels (bit 128) get their player released and the slot freed.
				if (((state = (channels[i] >> 16 & 65535)) & 128) != 0) {
					releasePlayer(i);
					loaded[i] = false;
					channels[i] = -1;
				} else if ((state & 8) != 0 || (state & 64) == 0) {
					if ((state & 64) != 0) {
						releasePlayer(i);
						loaded[i] = false;
						channels[i] = -1;
					}
					
					loaded[i] = ((state & 4) == 0);
					// Music plays as MIDI and everything else as WAV. A one-shot sound gets loop
					// count 1 and the others -1 (endless).
					final String mimeType = ((state & 2) != 0) ? "audio/midi" : "audio/x-wav";
					try {
						if (!paused) {
							releasePlayer(i);
							final byte[] soundData = ResourceReader.readBytes(soundId, soundId - 32 + 1);
							players[i] = SoundPlayer.create(soundData, mimeType);
							players[i].setLoopCount(loaded[i] ? -1 : 1);
							players[i].prefetch();
							players[i].start();
						}
					} catch (Exception ex) {}
					
					// -137 is ~0x88, which clears the finished and restart bits. Bit 64 then marks
					// the channel as started.
					state &= -137;
					state |= 64;
					channels[i] = (soundId & 255);
					channels[i] |= (state & 65535) << 16;
					channels[i] |= (i & 255) << 8;
				}
			}
		}
		
		return true;
	}

	/**
	 * Negative ids select groups: -1 all channels, -2 music, -3 sound effects. Other negative ids
	 * do nothing. Flag 256 releases the player but keeps the slot's record.
	 */
	public static void stopSounds(final int soundId, final int stopFlags) {
		if (soundId < 0) {
			final int count = channels.length;
			for (int i = 0; i < count; i++) {
				if (channels[i] != -1) {
					final int state = channels[i] >> 16 & 65535;
					if (soundId == -2 && (state & 2) != 0) {
						if ((stopFlags & 256) == 0x0) {
							channels[i] = -1;
						}
						releasePlayer(i);
						loaded[i] = false;
					} else if (soundId == -3 && (state & 1) != 0) {
						if ((stopFlags & 256) == 0x0) {
							channels[i] = -1;
						}
						releasePlayer(i);
						loaded[i] = false;
					} else if (soundId == -1) {
						if ((stopFlags & 256) == 0x0) {
							channels[i] = -1;
						}
						releasePlayer(i);
						loaded[i] = false;
					}
				}
			}
		} else {
			final int count = channels.length;
			for (int i = 0; i < count; i++) {
				if (channels[i] != -1) {
					// For a single id, the matching channels are released and freed only when
					// stopFlags has bit 1 or bit 2 set.
					if ((channels[i] & 255) == soundId) {
						if ((stopFlags & 2) == 0x0) {
							if ((stopFlags & 1) != 0) {
								releasePlayer(i);
								loaded[i] = false;
								channels[i] = -1;
							}
						} else {
							releasePlayer(i);
							loaded[i] = false;
							channels[i] = -1;
						}
					}
				}
			}
		}
	}

	public static void resumeChannels() {
		for (int i = 0; i < channels.length; i++) {
			if (channels[i] != -1) {
				final int soundId = channels[i] & 255;
				int state;
				// For a one-shot channel whose player reports state 1, the channel is marked
				// finished (128) so updateChannels releases it.
				if (((state = (channels[i] >> 16 & 65535)) & 4) != 0) {
					boolean finished;
					if (soundId >= 0 && players[i] != null && !paused) {
						finished = (players[i].getState() == 1);
					} else {
						finished = false;
					}
					
					if (finished) {
						state |= 128;
						channels[i] = (channels[i] & 255);
						channels[i] |= (state & 65535) << 16;
						channels[i] |= (i & 255) << 8;
					}
				}
			}
		}
		
		// The second part runs only while appFlags bit 0x8 is set.
		if ((GameConfig.appFlags & 0x8) == 0x0) {
			return;
		}
		
		// Flags 3 include 0x2, so isAudioEnabled returns the music state here.
		if (isAudioEnabled(3)) {
			GameConfig.appFlags &= ~0x8;
			return;
		}
		
		final int count = channels.length;
		for (int i = 0; i < count; i++) {
			if (channels[i] != -1) {
				final int soundId = channels[i] & 255;
				int state;
				// A looping channel whose categories are all disabled gets a restart request (bit
				// 8), and bit 0x8 is then cleared.
				if (((state = (channels[i] >> 16 & 65535)) & 1) == 0
					|| !isAudioEnabled(1)) {
					if ((state & 2) == 0
						|| !isAudioEnabled(2)) {
						if ((state & 4) == 0) {
							state |= 8;
							channels[i] = soundId;
							channels[i] |= (state & 65535) << 16;
							channels[i] |= (i & 255) << 8;
							GameConfig.appFlags &= ~0x8;
						}
					}
				}
			}
		}
	}

	/**
	 * Requests are queued only and take effect in updateChannels. The enable argument is returned
	 * unchanged.
	 */
	public static boolean setAudioFlag(
		final int flags, final boolean enable
		) {
		if (enable) {
			if ((flags & 0x1) != 0) {
				audioFlags |= 8192;
			}
			
			if ((flags & 0x2) != 0) {
				audioFlags |= 2048;
			}
		} else {
			if ((flags & 0x1) != 0) {
				audioFlags |= 4096;
			}
			
			if ((flags & 0x2) != 0) {
				audioFlags |= 1024;
			}
		}
		
		return enable;
	}

	public static boolean isAudioEnabled(final int flags) {
		boolean musicState = false;
		boolean sfxState = false;
		// A queued disable request wins over a queued enable, which wins over the current setting.
		if ((flags & 0x1) != 0) {
			if ((audioFlags & 0x1000) != 0) {
				sfxState = false;
			} else if ((audioFlags & 0x2000) != 0) {
				sfxState = true;
			} else {
				sfxState = sfxEnabled;
			}
		}
		
		if ((flags & 0x2) != 0) {
			if ((audioFlags & 0x400) != 0) {
				musicState = false;
			} else if ((audioFlags & 0x800) != 0) {
				musicState = true;
			} else {
				musicState = musicEnabled;
			}
		}
		
		// When 0x2 is set the music state is returned even if 0x1 is also set. Flags with neither
		// bit give false.
		if ((flags & 0x2) == 0x2) {
			return musicState;
		}
		
		if ((flags & 0x1) == 0x1) {
			return sfxState;
		}
		
		if (musicState && sfxState) {
			return true;
		}
		
		return false;
	}

	/**
	 * Rotates (a, b) into the quadrant a > 0, b >= 0 and adds a base of 23040 per quarter turn.
	 * The sum is divided by 360, so a full turn spans 256 units and a quarter 64. The vector (0,
	 * 0) returns 0.
	 */
	public static int angle(int a, int b) {
		int quadrantBase;
		if (a > 0 && b >= 0) {
			quadrantBase = 0;
		} else if (a <= 0 && b > 0) {
			quadrantBase = 23040;
			final int previous = a;
			a = b;
			b = -previous;
		} else if (a < 0 && b <= 0) {
			quadrantBase = 46080;
			a = -a;
			b = -b;
		} else {
			if (a < 0 || b >= 0) {
				return 0;
			}
			
			quadrantBase = 69120;
			final int previous = a;
			a = -b;
			b = previous;
		}
		
		// The table is indexed by the smaller-over-larger ratio in 16.16, shifted down 10, so
		// indices run 0 to 64. When b exceeds a, the complement 23040 - entry is used.
		if (a >= b) {
			final int tableIndex = divide(b, a) >> 10;
			return (quadrantBase + angleTable[tableIndex]) / 360;
		}
		
		final int tableIndex = divide(a, b) >> 10;
		return (quadrantBase + (23040 - angleTable[tableIndex])) / 360;
	}

	/**
	 * Returns numerator/denominator in 16.16 fixed point with the sign applied afterwards.
	 * divide(1, 4) = 16384 and divide(-3, 2) = -98304. A zero denominator gives
	 * ±Integer.MAX_VALUE.
	 */
	private static int divide(int numerator, int denominator) {
		int sign = 1;
		if (numerator < 0) {
			numerator = -numerator;
			sign = -1;
		}
		
		if (denominator < 0) {
			denominator = -denominator;
			sign = -sign;
		}
		
		int quotient;
		if (denominator == 0) {
			quotient = Integer.MAX_VALUE;
		} else {
			quotient = (int) (((long) numerator << 16) / denominator);
		}
		
		if (sign < 0) {
			return -quotient;
		}
		
		return quotient;
	}

	/**
	 * Returns the integer square root rounded to the nearest square, or -1 for negative input.
	 */
	public static int sqrt(final int v) {
		// Each range shifts v right by an even count 2k to get a table index, then scales the
		// entry by 2^(k-4). Large inputs get up to two Newton steps, each averaging the estimate
		// with v divided by it, before refineSqrt.
		if (v >= 65536) {
			if (v >= 16777216) {
				int estimate;
				if (v >= 268435456) {
					if (v >= 1073741824) {
						estimate = sqrtTable[v >> 24] << 8;
					} else {
						estimate = sqrtTable[v >> 22] << 7;
					}
				} else if (v >= 67108864) {
					estimate = sqrtTable[v >> 20] << 6;
				} else {
					estimate = sqrtTable[v >> 18] << 5;
				}
				
				final int sqrtLoc1 = (estimate + 1 + v / estimate) >> 1;
				return refineSqrt(v, sqrtLoc1 + 1 + v / sqrtLoc1 >> 1);
			} else {
				int estimate;
				if (v >= 1048576) {
					if (v >= 4194304) {
						estimate = sqrtTable[v >> 16] << 4;
					} else {
						estimate = sqrtTable[v >> 14] << 3;
					}
				} else if (v >= 262144) {
					estimate = sqrtTable[v >> 12] << 2;
				} else {
					estimate = sqrtTable[v >> 10] << 1;
				}
				
				return refineSqrt(v, estimate + 1 + v / estimate >> 1);
			}
		} else if (v >= 256) {
			int estimate;
			if (v >= 4096) {
				if (v >= 16384) {
					estimate = sqrtTable[v >> 8] + 1;
				} else {
					estimate = (sqrtTable[v >> 6] >> 1) + 1;
				}
			} else if (v >= 1024) {
				estimate = (sqrtTable[v >> 4] >> 2) + 1;
			} else {
				estimate = (sqrtTable[v >> 2] >> 3) + 1;
			}
			
			return refineSqrt(v, estimate);
		} else if (v >= 0) {
			return refineSqrt(v, sqrtTable[v] >> 4);
		}
		
		return -1;
	}

	/**
	 * Measures the distance from (x, y) to the origin. The sum of squares is taken in long and
	 * narrowed to int. It uses the same estimates as sqrt but corrects at most once downward
	 * instead of calling refineSqrt.
	 */
	public static int distance(int x, int y) {
		final long dx = 0 - x;
		final long dy = 0 - y;
		int v;
		if ((v = Math.abs((int) (dx * dx + dy * dy))) >= 65536) {
			if (v >= 16777216) {
				int estimate;
				if (v >= 268435456) {
					if (v >= 1073741824) {
						estimate = sqrtTable[v >> 24] << 8;
					} else {
						estimate = sqrtTable[v >> 22] << 7;
					}
				} else if (v >= 67108864) {
					estimate = sqrtTable[v >> 20] << 6;
				} else {
					estimate = sqrtTable[v >> 18] << 5;
				}
				
				final int sqrtLoc2 = (estimate + 1 + v / estimate) >> 1;
				
				// After two Newton steps, a root whose square exceeds v is lowered by one.
				int root = (sqrtLoc2 + 1 + v / sqrtLoc2 >> 1);
				if (root * root > v) {
					root--;
				}
				
				return root;
			} else {
				int estimate;
				if (v >= 1048576) {
					if (v >= 4194304) {
						estimate = sqrtTable[v >> 16] << 4;
					} else {
						estimate = sqrtTable[v >> 14] << 3;
					}
				} else if (v >= 262144) {
					estimate = sqrtTable[v >> 12] << 2;
				} else {
					estimate = sqrtTable[v >> 10] << 1;
				}
				
				int root;
				if ((root = (estimate + 1 + v / estimate) >> 1) * root > v) {
					root--;
				}
				
				return root;
			}
		} else if (v >= 256) {
			int estimate;
			if (v >= 4096) {
				if (v >= 16384) {
					estimate = sqrtTable[v >> 8] + 1;
				} else {
					estimate = (sqrtTable[v >> 6] >> 1) + 1;
				}
			} else if (v >= 1024) {
				estimate = (sqrtTable[v >> 4] >> 2) + 1;
			} else {
				estimate = (sqrtTable[v >> 2] >> 3) + 1;
			}
			
			if (estimate * estimate > v) {
				estimate--;
			}
			
			return estimate;
		} else if (v >= 0) {
			// Below 256 the entry shifted right by 4 is the result with no correction.
			return sqrtTable[v] >> 4;
		}
		
		return -1;
	}

	public static int squaredDistance(int x, int y) {
		// Squares are summed in long and the sum is narrowed to int.
		final long dx = 0 - x;
		final long dy = 0 - y;
		return (int) (dx * dx + dy * dy);
	}

	// picks candidate - 1, candidate or candidate + 1, whichever square lies nearest to v
	private static int refineSqrt(final int v, final int candidate) {
		// errorLower is |v - (c-1)^2|, expanded as v - c^2 + 2c - 1, and errorUpper is (c+1)^2 -
		// v. For v = 57 and c = 7 the errors are 8, 20 and 7, so 8 is returned.
		final int square = candidate * candidate;
		int errorSame;
		if ((errorSame = square - v) < 0) {
			errorSame = -errorSame;
		}
		
		int errorLower;
		if ((errorLower = v - square + (candidate << 1) - 1) < 0) {
			errorLower = -errorLower;
		}
		
		final int errorUpper = square + (candidate << 1) + 1 - v;
		if (errorSame > errorLower) {
			if (errorLower > errorUpper) {
				return candidate + 1;
			}
			
			return candidate - 1;
		} else {
			if (errorSame > errorUpper) {
				return candidate + 1;
			}
			
			return candidate;
		}
	}

	/**
	 * Releases every player, then drops all shared state. reset(-1) drops both archives. init must
	 * run again before any other call.
	 */
	public static void shutdown() {
		for (int i = 0; i < players.length; i++) {
			releasePlayer(i);
		}
		
		players = null;
		loaded = null;
		random = null;
		frameTable = null;
		angleTable = null;
		sqrtTable = null;
		bitBuffer = null;
		clearImageSet(buffer);
		buffer = null;
		bufferGraphics = null;
		bufferGraphics = null;
		textBuffer = null;
		headerOffsets = null;
		headerData = null;
		reset(-1);
		crcTable = null;
	}

	/**
	 * Fills data from the "savPF" record, creating the record at data.length if missing.
	 * Exceptions are swallowed, which can leave data unfilled.
	 */
	public static void loadSaveData(final byte[] data) {
		try {
			if (!ByteReader.recordExists("savPF")) {
				ByteReader.createRecord("savPF", data.length);
			}
			
			System.arraycopy(
				ByteReader.readRecord("savPF"), 0, data, 0, data.length
				);

			collectGarbage();
		} catch (Exception ex) {}
	}

	/**
	 * Creates the record when missing, then writes it. Exceptions here reach the caller.
	 */
	public static void saveSaveData(final byte[] data) {
		if (!ByteReader.recordExists("savPF")) {
			ByteReader.createRecord("savPF", data.length);
		}
		
		ByteReader.writeRecord("savPF", data);
		collectGarbage();
	}

	public static void fillArea(final Graphics g, final int x, final int y, final int width, final int height) {
		Painter.fillRect(g, x, y, width, height);
	}

	/**
	 * Loads the right archive and wraps a copy of the resource's bytes and its size in a reader.
	 */
	public static ByteReader openStream(final int resourceId) {
		selectSection(resourceId);
		final byte[] section = extractSection(resourceId, GameResources.offsets, data);
		return new ByteReader(section, sectionSize(resourceId));
	}

	public static String readString(final int n) {
		final String string = ResourceReader.readString(n, 0);
		collectGarbage();
		return string;
	}

	public static byte[] loadBytes(final int resourceId) {
		// Skips the first int, then reads a length-prefixed byte block. Dropping reader.data
		// releases the copied section.
		final ByteReader reader = openStream(resourceId);
		readInt(reader);
		final byte[] readBytes = readBytes(reader, readInt(reader));
		reader.data = null;
		return readBytes;
	}

	public static short[] loadShorts(final int resourceId) {
		final ByteReader reader = openStream(resourceId);
		readInt(reader);
		final int count = readInt(reader);
		final short[] values = new short[count];
		for (int i = 0; i < count; i++) {
			// Little-endian 16-bit values stay signed: bytes FF FF give 255 + (short) 0xFF00 = -1.
			values[i] = (short) (reader.data[reader.position++] & 255);
			values[i] += (short) ((reader.data[reader.position++] & 255) << 8);
		}
		
		reader.data = null;
		return values;
	}

	public static int[] loadInts(final int resourceId) {
		final ByteReader reader = openStream(resourceId);
		readInt(reader);
		final int count = readInt(reader);
		final int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			// Values are read as little-endian 32-bit integers after skipping the first int and
			// reading a count.
			values[i] = (reader.data[reader.position++] & 255);
			values[i] += (reader.data[reader.position++] & 255) << 8;
			values[i] += (reader.data[reader.position++] & 255) << 16;
			values[i] += (reader.data[reader.position++] & 255) << 24;
		}
		
		reader.data = null;
		return values;
	}

	public static int readInt(final ByteReader reader) {
		// Little-endian order, so bytes 01 02 00 00 give 513.
		return (reader.data[reader.position++] & 255)
			| (reader.data[reader.position++] & 255) << 8
			| (reader.data[reader.position++] & 255) << 16
			| (reader.data[reader.position++] & 255) << 24;
	}

	public static byte[] readBytes(final ByteReader reader, final int length) {
		final byte[] result = new byte[length];
		System.arraycopy(reader.data, reader.position, result, 0, result.length);
		reader.position += length;
		return result;
	}

	/**
	 * The size runs from the resource's relative entry to the next entry, or to the one after when
	 * the next is 0. With base 100, n = 103 and offsets 500, 0, 620 at indices 3-5, the size is
	 * 620 - 500 = 120.
	 */
	private static int sectionSize(final int n) {
		final int packed = findIndex(n);
		final int n2 = n - (packed & 65535);
		final int[] array = (char) (packed >> 16 & 255) == 'i'
			? altOffsets
			: GameResources.offsets;
		final int n3 = (array[n2 + 1] == 0) ? (n2 + 2) : (n2 + 1);
		return array[n3] - array[n2];
	}

	/**
	 * Copies sectionSize(n) bytes from the payload, whose position 0 corresponds to offsets[0].
	 * The arrays passed in must be the pair that sectionSize picks for the resource's kind.
	 */
	private static byte[] extractSection(final int n, final int[] offsets, final byte[] array) {
		final byte[] array2 = new byte[sectionSize(n)];
		System.arraycopy(
			array, offsets[n - (findIndex(n) & 65535)] - offsets[0],
			array2, 0, array2.length
			);

		return array2;
	}

	/**
	 * Opens "/"+path and reports whether a stream came back. An IOException counts as absent.
	 */
	public static boolean resourceExists(final String path) {
		boolean found = false;
		try {
			final InputStream stream = ResourceReader.openResource(
				new StringBuffer().append("/").append(path).toString()
				);

			if (stream != null) {
				stream.close();
				found = true;
			}
		}
		catch (final IOException e) {
		}
		return found;
	}

	/**
	 * Reads the whole resource one byte at a time. loadMode 2 decodes it into a one-image set and
	 * other modes return the raw bytes. A missing resource or an IOException gives null.
	 */
	public static Object loadResource(final String path, final int loadMode) {
		try {
			final InputStream stream = ResourceReader.openResource(
				new StringBuffer().append("/").append(path).toString()
				);

			if (stream == null) {
				return null;
			}
			
			final ByteArrayOutputStream output = new ByteArrayOutputStream();
			int value;
			while ((value = stream.read()) != -1) {
				output.write(value);
			}
			
			stream.close();
			output.close();
			final byte[] array = output.toByteArray();
			if (loadMode != 2) {
				return array;
			}
			
			final ImageSet set = new ImageSet(1);
			final Image image = Image.createImage(array, 0, array.length);
			set.images[0] = image;
			return set;
		}
		catch (final IOException ex) {
			return null;
		}
	}

	public static void init(final int i, final int j) {
		// CRC-32 lookup table
		crcTable = new int[256];
		// Builds the standard reflected CRC-32 table with polynomial 0xEDB88320, as used by PNG
		// chunk checksums.
		for (int n = 0; n < 256; n++) {
			int value = n;
			int k = 8;
			while (k > 0) {
				if ((value & 0x1) == 0x1) {
					value = value >>> 1 ^ 0xEDB88320;
				} else {
					value >>>= 1;
				}
				k--;
			}
			crcTable[n] = value;
		}
		
		ResourceReader.reset();
		// The header loads through the same path as archives, and its arrays are then moved to the
		// header fields. loadedIndex -1 keeps those arrays from being taken for a cached archive.
		loadFile("/h");
		headerOffsets = offsets;
		headerData = data;
		loadedIndex = -1;
		final Random rand = new Random();
		random = rand;
		// The generator is reseeded with one of its own outputs.
		rand.setSeed(rand.nextInt());
		// Must follow the header load, because loadInts looks up these ids through findIndex.
		frameTable = loadInts(104);
		angleTable = loadInts(105);
		sqrtTable = loadInts(124);
		viewWidth = 80;
		viewHeight = 80;
		// The buffer is created only once and survives repeated init calls unless shutdown cleared
		// it.
		if (buffer == null) {
			// Whole 80-pixel tiles of the view plus two spare, plus one for a partial tile. A view
			// of 80 gives (1 + 2 + 0) * 80 = 240.
			bufferWidth = (viewWidth / 80 + 2 + ((viewWidth % 80 > 0) ? 1 : 0)) * 80;
			bufferHeight = (viewHeight / 80 + 2 + ((viewHeight % 80 > 0) ? 1 : 0)) * 80;
			final ImageSet set = new ImageSet(1);
			final Image image = Image.createImage(bufferWidth, bufferHeight);
			set.images[0] = image;
			buffer = set;
			bufferGraphics = buffer.images[0].getGraphics();
		}
		
		players = new SoundPlayer[4];
		// Sound starts paused, so updateChannels creates no player until setChannelPaused clears
		// the flag.
		paused = true;
		loaded = new boolean[players.length];
		textBuffer = new StringBuffer(512);
	}
}
