/*
 * Static engine services for a MIDP game: a resource manager that finds numbered resources through
 * an index file and caches one packed resource file plus a separate image file, decoders that turn
 * those bytes into images, arrays and strings, a scrolling tile renderer that draws into a
 * wrap-around back buffer, a small four-slot key buffer, and integer angle and square-root
 * helpers. All state sits in static fields, so initEngine must run first: it builds the CRC table,
 * loads the index, reads the math tables through the resource path and creates the back buffer. A
 * resource lookup goes from findIndexEntry to loadChunk, which fills the chunk buffers, and then
 * to extractChunk and getChunkSize, which slice one resource out of them. releaseAll nulls these
 * fields, and initEngine must run again before the resource, text, tile or key methods are used.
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

/**
 * Every member is static, so one set of buffers and tables serves the whole program and lives in
 * the fields below until releaseAll nulls them.
 */
final public class GameEngine {

    // shared buffer used when building strings
    private static StringBuffer textBuffer;

    /**
     * Bit cursor into bitData for readBits and writeBits, counted from the most significant bit of
     * byte 0, so bit n lives in byte n >> 3. setBitData resets it to 0, and other classes in the
     * package may read or move it.
     */
    protected static int bitPosition;


    ///////////////////////
    // RESOURCE DATA
    //

    private static byte[] bitData;

    // precalculated CRC array, used when generating PNG images
    //
    private static int[] crcTable;

    // resource file indices
    //
    // each entry is three bytes: the 16-bit first resource ID of the
    // entry, followed by the resource file identifier
    //
    private static int[] chunkIndexKeys;
    /**
     * Raw bytes of the index file '/h'. Entry i sits at bytes 3i to 3i + 2, and chunkIndexKeys is
     * used only for its length, the loop count in findIndexEntry.
     */
    private static byte[] chunkIndexEntries;

    // cached chunk files and resource IDs
    //
    private static int cachedChunkKey;
    /**
     * Offset table of the main cached file: readChunkFile fills it with N + 1 offsets, and
     * resource k of that file starts at offsets[k] - offsets[0] in chunkData, where k is the
     * resource ID minus its index entry's first ID.
     */
    private static int[] chunkOffsets;
    private static byte[] chunkData;
    /**
     * Same layout for the file keyed 'i', which decodeFrames reads images from. It is loaded once
     * and survives resetCache(2); any other command drops it.
     */
    private static int[] chunkOffsetsAlt;
    private static byte[] chunkDataAlt;



    ///////////////////////
    // TILE ENGINE VARIABLES
    //

    // Default transform array, defines how to transform a source image. The
    // index is a transform identifier, and the index value is the type of
    // transform to use with GraphicsUtil.drawImageRegion
    //
    public static final int[] transformModes = {
        0, 1, 2, 3, 4, 5, 6, 7 };

    // canvas/level clipping dimensions
    //
    private static int canvasWidth, canvasHeight;
    /**
     * Back-buffer size set in initEngine: the canvas size in 40-pixel cells, rounded up, plus two
     * spare cells, so a 40-pixel canvas gives 120. scrollLayer wraps its buffer origin modulo
     * these values.
     */
    private static int paddedWidth, paddedHeight;

    // back buffer for level rendering
    //
    private static ImageBank backBufferSet;
    /**
     * Graphics of the single back-buffer image; drawTile paints every tile through it, and it is
     * created with backBufferSet only while that is null.
     */
    private static Graphics backGraphics;

    // key input buffer
    //
    private static int inputFlags;
    /**
     * Four slots filled by queueKey, each packing a key code in the high 16 bits and a game code
     * in the low 16, and -1 after clearPendingKeys. inputFlags marks slot n filled with bit n, any
     * key pending with 0x10 and the buffer busy with 0x20.
     */
    private static int[] pendingKeys;



    ///////////////////////
    // PUBLIC VARIABLES
    //

    protected static int[] lookupTable;

    // math look-up tables, used in angle and distance calculations
    //
    private static int[] sqrtTable;
    /**
     * Loaded from resources 64 and 83 in initEngine. angleOf indexes atanTable from 0 to 64, and
     * each isqrt and distance branch shifts its input so the sqrtTable index stays within 0..255.
     */
    private static int[] atanTable;

    // PRNG utilities
    //
    protected static Random random;



    // attempt to run the garbage collector and clear the garbage collection
    // flag
    //
    public static void collectGarbage() {
        // System.gc is only a request to the VM, and any exception from it is ignored. Clearing
        // bit 0x10 of GameMidlet.stateFlags undoes the bit resetCache sets, so that bit stays set
        // only until the next pass through here.
        try {
            System.gc();
        }
        catch(Exception e) {
        }

        GameMidlet.stateFlags &= ~0x10;
    }


    /////////////////////////////////////////////////////////////////
    // api compatibility functions
    //

    public static String parseProperty(String key, String name) {
        // With a null key the value comes from the application descriptor through getAppProperty.
        // Otherwise key is read as one 'name: value' line: key 'Speed: 5' with name 'Speed' gives
        // '5', and a line starting with any other name gives null.
        if(key == null) return MidletContext.midlet.getAppProperty(name);

        // The colon is added only after the null check, so the name passed to getAppProperty stays
        // bare.
        name += ":";
        return ((key != null) && key.startsWith(name)) ? key.substring(name.length(), key.length()).trim() : null;
    }

    /**
     * Maps a raw key code to a game action. Soft keys -6 and -7 and the codes 1, 2, 5 and 6, which
     * equal the MIDP UP, LEFT, RIGHT and DOWN actions, pass through unchanged.
     */
    public static int toGameAction(GameCanvasView gameCanvas, int keyCode) {
        switch(keyCode) {
            case -7:
            case -6:
                // soft keys
                return keyCode;
            case 1:
                // up
                return keyCode;
            case 2:
                // left
                return keyCode;
            case 5:
                // right
                return keyCode;
            case 6:
                // down
                return keyCode;
            // Codes 50, 52, 53, 54 and 56 are the characters '2', '4', '5', '6' and '8'; they
            // return the MIDP actions UP, LEFT, FIRE, RIGHT and DOWN, so the number pad steers
            // like the direction keys.
            case 50:
                // num 2, up
                return 1;
            case 52:
                // num 4, left
                return 2;
            case 53:
                // num 5, fire
                return 8;
            case 54:
                // num 6, right
                return 5;
            case 56:
                // num 8, down
                return 6;
        }

        return gameCanvas.getGameAction(keyCode);
    }

    public static int getCurrentYear() {
        // Takes the year of the current time from a Calendar in the default time zone.
        return Calendar.getInstance().get(java.util.Calendar.YEAR);
    }

    public static void playTrack(String trackName) {
        // Any exception from MidletContext.playTrack is swallowed, so a track that cannot play
        // never reaches the caller as an error.
        try {
            MidletContext.playTrack(trackName);
        }
        catch(Exception exception) {
        }
    }

    /**
     * Returns in with each occurrence of to replaced by from, built in the shared textBuffer, so
     * initEngine must have run first. Example: in 'a-b-c', to '-', from '+' gives 'a+b+c'. When to
     * never occurs the result is null rather than in.
     */
    public static String replaceAll(String in, String to, String from) {
        textBuffer.delete(0, textBuffer.length());

        int posIn = 0, posTemp = 0;
        int inLen = in.length();

        int toLen = to.length();
        int count = 0;

        // Each pass copies the text between the previous match end posIn and this match, appends
        // the replacement and moves posIn past the match; for 'a-b-c' posIn goes 0, 2, 4 before
        // the tail 'c' is added.
        while((posTemp = in.indexOf(to, posIn)) != -1) {
            count = posTemp - posIn;
            posTemp = posIn;

            for(int i = 0; i < count; ++i) {
                textBuffer.append(in.charAt(posTemp + i));
            }

            textBuffer.append(from);
            posIn = posTemp + count + toLen;
        }

        // posIn is still 0 only when no match was found, which returns null; a match at index 0
        // also moves posIn forward, so it counts as found.
        if(posIn != 0) {
            for(int i = 0; i < inLen - posIn; ++i) {
                textBuffer.append(in.charAt(posIn + i));
            }

            return textBuffer.toString();
        }

        return null;
    }

    /**
     * Splits in at each occurrence of to into separators + 1 pieces, keeping empty ones: 'a,b,c'
     * with ',' gives {'a', 'b', 'c'} and 'a,' gives {'a', ''}. Returns null if a substring call
     * throws.
     */
    public static String[] splitString(String in, String to) {
        int posIn = -1;
        int count = 0, i = 0;

        // Counts separators found from index 0 on, plus one piece.
        do {
            // posIn starts at -1 so the first search begins at index 0; each later search starts
            // one character after the previous hit, and the final miss still counts, giving one
            // more piece than separators.
            posIn++;
            posIn = in.indexOf(to, posIn);
            count++;
        } while(posIn != -1);

        String[] result = new String[count];
        posIn = 0;

        for(i = 0; i < count; ++i) {
            int posTo = in.indexOf(to, posIn);

            if(posTo == -1) {
                result[i] = in.substring(posIn);
            }
            else {
                try {
                    result[i] = in.substring(posIn, posTo);
                    // The next piece starts one character after the start of the separator just
                    // found.
                    posIn = posTo + 1;
                }
                catch(Exception exception) {
                    return null;
                }
            }
        }

        return result;
    }



    /////////////////////////////////////////////////////////////////
    // BIT rw
    // 
    // NOTE: all bit rw also increments the bit position pointer
    //

    public static void setBitData(byte[] data) {
        // Installs the array that readBits and writeBits work on and rewinds the cursor to bit 0;
        // the array reference is kept, so writes change the caller's array.
        bitData = data;
        bitPosition = 0;
    }

    /**
     * Reads bits most significant first and returns them as an unsigned value, advancing
     * bitPosition by bits. Example: byte 0xA0 (1010 0000) at position 0 and readBits(3) read 1, 0,
     * 1 into weights 4, 2, 1, return 5 and leave the cursor at 3. Reading past the array's end
     * throws.
     */
    public static int readBits(int bits) {
        int i;
        int result = 0;

        for(i = 1; i <= bits; ++i) {
            int byteIndex = (bitPosition >> 3);
            // bitPosition - (byteIndex << 3) is the bit's place inside its byte with 0 as the top
            // bit, so shifting right by 7 minus that brings it to bit 0.
            result += (((bitData[byteIndex] >> (7 - (bitPosition - (byteIndex << 3)))) & 0x01) << (bits - i));
            bitPosition++;
        }

        return result;
    }

    /**
     * Writes the low bits of data, highest first, at the cursor, setting or clearing each target
     * bit and leaving the rest of each byte alone. Example: writeBits(5, 3) at position 0 makes
     * the top three bits of byte 0 read 101 and moves the cursor to 3.
     */
    public static void writeBits(int data, int bits) {
        byte bit;
        int byteIndex;

        for(int i = 1; i <= bits; ++i) {
            byteIndex = (bitPosition >> 3);
            bit = (byte)(1 << (7 - (bitPosition - (byteIndex << 3))));

            if((data & (1 << (bits - i))) != 0) bitData[byteIndex] |= bit;
            else bitData[byteIndex] &= (0xFF ^ bit);

            bitPosition++;
        }
    }



    /////////////////////////////////////////////////////////////////
    // IMAGE utilities
    //

    public static void releaseImages(ImageBank imageBank) {
        // Nulls every image slot and then the array so the images can be collected; a null bank or
        // one already released is ignored.
        if(imageBank == null) return;
        if(imageBank.images == null) return;

        int i;

        for(i = 0; i < imageBank.images.length; ++i) {
            imageBank.images[i] = null;
        }

        imageBank.images = null;
    }

    /**
     * Rebuilds each frame of an image set with new pixel data: frames are decoded again from the
     * resource recorded in currentIndex, the data of each frame's second PNG chunk is replaced by
     * the first bytes of imageData, and that chunk's CRC is recomputed. Needs crcTable from
     * initEngine and a bank made by loadImageSet.
     */
    public static ImageBank patchImages(ImageBank sourceImages, byte[] imageData) {
        try {
            int i;

            ImageBank imageBank = new ImageBank(sourceImages.images.length);
            // A bank from loadImageSet has as many slots as this repository, so slot i here
            // matches images[i].
            Object[] imageRepository = decodeFrames(sourceImages.currentIndex);

            int length;
            byte[] image;
            byte[] tempImage;
    
            for(i = 0; i < sourceImages.images.length; ++i) {
                if((image = (byte[])imageRepository[i]) == null) continue;

                // add encoded image data to this image
                length = ((image[33] & 0xFF) << 24) + ((image[34] & 0xFF) << 16) + ((image[35] & 0xFF) << 8) + (image[36] & 0xFF);
                // In PNG layout the 8-byte signature is followed by the 25-byte header chunk, so
                // bytes 33-36 hold the next chunk's big-endian data length, 37-40 its type, and
                // its data starts at 41. The copy keeps the frame's size, so imageData must supply
                // at least length bytes.
                tempImage = new byte[image.length];

                // create byte array that contains the image data
                System.arraycopy(image, 0, tempImage, 0, image.length);
                System.arraycopy(imageData, 0, tempImage, 41, length);

                // The PNG CRC covers chunk type and data but not the length, hence length + 4
                // bytes from 37; the loop is the byte-wise CRC-32 with an all-ones start and a
                // final inversion.
                int ciRemaining = length + 4;
                int crc, j2 = 37;

                crc = 0xFFFFFFFF;

                while(ciRemaining-- != 0) {
                    crc = crcTable[(crc ^ tempImage[j2++]) & 0xFF] ^ (crc >>> 8);
                }

                crc = ~crc;
                // The new CRC is stored big-endian straight after the data, over the old CRC at 41
                // + length.
                tempImage[41 + length] = (byte)(crc >> 24);
                tempImage[41 + length + 1] = (byte)(crc >> 16);
                tempImage[41 + length + 2] = (byte)(crc >> 8);
                tempImage[41 + length + 3] = (byte)crc;

                // generate image with array
                imageBank.images[i] = Image.createImage(tempImage, 0, tempImage.length);
            }

            return imageBank;
        }
        catch(Exception e) {
        }

        // Any exception, such as a resource that fails to load or bytes the platform cannot
        // decode, returns the original bank unchanged.
        return sourceImages;
    }

    /**
     * Stores a 24-bit color as three bytes at pixel index times 3, highest byte first: index 2
     * with 0x123456 writes 0x12, 0x34, 0x56 to bytes 6, 7 and 8; bits above 23 are dropped.
     */
    public static void writeRgb(byte[] rgb, int index, int color) {
        rgb[index * 3] = (byte)(color >> 16);
        rgb[index * 3 + 1] = (byte)(color >> 8);
        rgb[index * 3 + 2] = (byte)color;
    }

    /**
     * Returns num / den with 8 fraction bits: fixedRatio(3, 4) = 768 / 4 = 192, which is 0.75 ×
     * 256. A zero den gives 0 instead of throwing.
     */
    public static int fixedRatio(int num, int den) {
        if(den == 0) return 0;
        return (num << 8) / den;
    }




    /////////////////////////////////////////////////////////////////
    // RESOURCE manager
    //

    public static void resetCache(int command) {
        // Drops the main resource cache and sets cachedChunkKey to -1, which no entry's 16-bit
        // first ID can equal, so the next loadChunk rereads its file.
        chunkOffsets = null;
        chunkData = null;
        cachedChunkKey = -1;

        // Command 2 keeps the alternate 'i' file cached; any other value drops it too, and
        // releaseAll passes -1.
        if(command != 2) {
            chunkOffsetsAlt = null;
            chunkDataAlt = null;
        }

        ResourceReader.reset();
        // Sets bit 0x10 of GameMidlet.stateFlags; collectGarbage clears it again.
        GameMidlet.stateFlags |= 0x10;
    }

    /**
     * Makes sure the file holding resource index is cached. findIndexEntry yields the entry's
     * first ID in the low 16 bits and a one-character file key in bits 16-23, and the file is
     * opened as '/' plus that character.
     */
    private static void loadChunk(int index) {
        String chunkFileName;

        int chunkFileID = findIndexEntry(index);

        // resource file identifier
        char fileKey = (char)((chunkFileID >> 16) & 0xFF);

        if(fileKey != 'i') {
            // resource file offset
            chunkFileID = (chunkFileID & 0xFFFF);

            // The main cache is keyed by the entry's first ID, not the file key, so moving to a
            // resource in another entry rereads the file even when both entries name the same
            // file.
            if(cachedChunkKey != chunkFileID) {
                cachedChunkKey = chunkFileID;

                // cache resource file
                readChunkFile("/" + fileKey);
            }
        }
        else {
            chunkFileName = "/" + fileKey;

            // readChunkFile always writes into chunkOffsets and chunkData, so the main cache is
            // saved, the 'i' file is read and moved to the alternate fields, and the saved main
            // cache is put back. This happens only while chunkOffsetsAlt is null.
            if(chunkOffsetsAlt == null) {
                int[] tempOffsets = chunkOffsets;
                byte[] tempData = chunkData;

                readChunkFile(chunkFileName);
                chunkOffsetsAlt = chunkOffsets;
                chunkDataAlt = chunkData;

                chunkOffsets = tempOffsets;
                chunkData = tempData;
            }
        }
    }

    // read the specified resource file index and data into the chunk
    // buffers...
    //
    private static boolean readChunkFile(String fileName) {
        // Reads a resource file into chunkOffsets and chunkData. The file starts with a
        // little-endian count N, then N + 1 little-endian offsets, then the data, whose length is
        // the last offset minus the first. After an IOException the fields are left null or partly
        // filled and true is still returned.
        chunkOffsets = null;
        chunkData = null;
        InputStream input = null;

        try {
            input = ResourceReader.openResource(fileName);

            DataInputStream dataInput = new DataInputStream(input);
            int dataSize, pos;

            dataSize = ((dataInput.readByte() & 0xFF)) + ((dataInput.readByte() & 0xFF) << 8) + ((dataInput.readByte() & 0xFF) << 16) + ((dataInput.readByte() & 0xFF) << 24);

            chunkOffsets = new int[1 + dataSize];

            for(pos = 0; pos < chunkOffsets.length; ++pos) {
                chunkOffsets[pos] = (dataInput.readByte() & 0xFF) + ((dataInput.readByte() & 0xFF) << 8) + ((dataInput.readByte() & 0xFF) << 16) + ((dataInput.readByte() & 0xFF) << 24);
            }

            // Example: offsets {16, 40, 100} give a 84-byte data array, and item k of the file
            // starts at offsets[k] - 16 in it.
            chunkData = new byte[chunkOffsets[pos - 1] - chunkOffsets[0]];

            pos = 0;

            // read may deliver fewer bytes than asked, so it repeats until the array is full or
            // the stream reports its end.
            do {
                int bytesRead = dataInput.read(chunkData, pos, chunkData.length - pos);
                pos += bytesRead;

                if(bytesRead == -1) break;
            } while(pos < chunkData.length);
        }
        catch(IOException ioException) {
        }
        finally {
            try {
                if(input != null) input.close();
            }
            catch(IOException closeException) {
            }
        }

        // collectGarbage runs after every load, failed ones included, which also clears the 0x10
        // state bit.
        GameEngine.collectGarbage();
        return true;
    }

    /**
     * Finds the index entry whose first ID is the largest one not above key. Entries are 3 bytes,
     * a little-endian 16-bit first ID then a file key byte, and must be in rising ID order.
     * Example with first IDs 0, 60, 80: key 63 stops at 80, steps back to the entry for 60 and
     * returns 60 with that entry's file key, so resource 63 is item 3 of its file.
     */
    private static int findIndexEntry(int key) {
        int entry = 0x0000, index = 0x00;
        int keyTemp = 0;

        for(int i = 0, len = chunkIndexKeys.length; i < len; ++i) {
            keyTemp = (chunkIndexEntries[(i * 3)] & 0xFF) + ((chunkIndexEntries[(i * 3) + 1] & 0xFF) << 8);

            if(key > keyTemp) {
                entry = keyTemp;
            }
            else {
                if(key < keyTemp) {
                    // key is below this entry's first ID, so the previous entry holds it; on an
                    // exact match the current entry is used.
                    i--;
                }
                else {
                    entry = keyTemp;
                }

                index = chunkIndexEntries[(i * 3) + 2];
                break;
            }
        }

        // The file key byte is signed, and & 0xFF keeps it to 8 bits before it moves into bits
        // 16-23.
        return (entry & 0xFFFF) | ((index & 0xFF) << 16);
    }



    /////////////////////////////////////////////////////////////////
    // IMAGE loading
    //   *currently handles animations up to 4 frames...
    //

    public static ImageBank loadImageSet(int imageID) {
        Image image;

        // Decodes each stored frame of an image resource into an Image, leaving slots without a
        // frame null; the bank has 4 slots when the resource holds more than one frame and 1
        // otherwise.
        Object[] imageRepository = decodeFrames(imageID);
        ImageBank imageBank = new ImageBank(imageRepository.length);

        for(int i = 0; i < imageRepository.length; ++i) {
            if(imageRepository[i] == null) continue;

            byte[] imageData = (byte[])imageRepository[i];

            image = Image.createImage(imageData, 0, imageData.length);
            imageBank.images[i] = image;
        }

        // The ID is kept so patchImages can decode the same frames again.
        imageBank.currentIndex = imageID;
        return imageBank;
    }

    private static Object[] decodeFrames(int index) {
        // Images are always sliced from the alternate buffers, so the index entry for index must
        // name file 'i'; loadChunk has just made sure that file is loaded.
        loadChunk(index);
        byte[] resourceData = extractChunk(index, chunkOffsetsAlt, chunkDataAlt);

        int pos = 0;

        // number of frames stored in the resource
        int frameCount = (resourceData[pos++] & 0xFF) + ((resourceData[pos++] & 0xFF) << 8) + ((resourceData[pos++] & 0xFF) << 16) + ((resourceData[pos++] & 0xFF) << 24);

        // decode the frame index array
        int[] frameIndex = new int[frameCount + 2];

        // After the frame count come frameCount + 2 little-endian ints: a slot mask, then
        // frameCount + 1 offsets whose differences are the frame sizes. The frame bytes follow
        // back to back.
        for(int i = 0; i < frameIndex.length; ++i) {
            frameIndex[i] = (resourceData[pos++] & 0xFF);
            frameIndex[i] += ((resourceData[pos++] & 0xFF) << 8);
            frameIndex[i] += ((resourceData[pos++] & 0xFF) << 16);
            frameIndex[i] += ((resourceData[pos++] & 0xFF) << 24);
        }

        // create image repository to contain all frame data
        Object[] imageRepository = new Object[(frameCount > 1 ? 0x4 : 0x1)];
        // Example: mask 0b1010 with two frames skips slot 0, puts frame 0 in slot 1, skips slot 2
        // and puts frame 1 in slot 3, leaving slots 0 and 2 null.
        byte[] imgData;

        int bitFlags = frameIndex[0], frameIndexPos = 0;

        // With one frame only slot 0 exists, so the mask's lowest bit must be set; in general the
        // mask needs one set bit per frame within the slot count.
        for(int i = 0; i < frameCount; ++i) {
            // create the frame array
            imgData = new byte[frameIndex[i + 2] - frameIndex[i + 1]];

            // copy the frame data
            System.arraycopy(resourceData, pos, imgData, 0, imgData.length);
            pos += imgData.length;

            // if this frame isn't used, skip...
            while((bitFlags & 0x1) == 0) {
                // Each zero bit leaves one slot empty and moves the mask on to the next slot.
                frameIndexPos++;
                bitFlags >>= 1;
            }

            // store the frame data
            imageRepository[frameIndexPos++] = imgData;

            // skip over to the next frame
            bitFlags >>= 1;
        }

        // return image repository containing all frame data
        return imageRepository;
    }




    /////////////////////////////////////////////////////////////////
    // BINARY READER
    //   *utilities to manage loading of resources
    //

    public static RecordStoreUtil openResource(int resourceID) {
        // Returns a reader over a new copy of one resource from the main cache, together with its
        // size; the loaders below walk its data and position fields.
        loadChunk(resourceID);
        byte[] buffer = extractChunk(resourceID, chunkOffsets, chunkData);

        return new RecordStoreUtil(buffer, getChunkSize(resourceID));
    }





    /////////////////////////////////////////////////////////////////
    // RESOURCE loading
    //   *loads the specified resource ID of the type specified
    //     by the function
    //

    public static String loadString(int stringID) {
        // Strings come through ResourceReader.readString rather than the chunk cache, followed by
        // a garbage collection pass.
        String stringData = ResourceReader.readString(stringID, 0);

        // collect garbage
        GameEngine.collectGarbage();
        return stringData;
    }

    public static byte[] loadBytes(int byteDataID) {
        // open binary reader and read the data
        RecordStoreUtil binaryData = openResource(byteDataID);
        // The first int of each array resource read here is skipped; the second is the element
        // count.
        readInt(binaryData);

        // The bytes after the count are copied as they stand, so the result has exactly count
        // bytes.
        byte[] buffer = readByteArray(binaryData,
                        (binaryData.data[binaryData.position++] & 0xFF) + ((binaryData.data[binaryData.position++] & 0xFF) << 8) +
                        ((binaryData.data[binaryData.position++] & 0xFF) << 16) + ((binaryData.data[binaryData.position++] & 0xFF) << 24));

        // Dropping the reader's data lets the resource copy be collected; the returned array is a
        // separate one.
        binaryData.data = null;
        return buffer;
    }

    public static short[] loadShortArray(int shortArrayID) {
        // open binary reader and read the data
        RecordStoreUtil binaryData = openResource(shortArrayID);
        readInt(binaryData);

        // store short array data in buffer
        short[] buffer = new short[(binaryData.data[binaryData.position++] & 0xFF) + ((binaryData.data[binaryData.position++] & 0xFF) << 8) +
                                   ((binaryData.data[binaryData.position++] & 0xFF) << 16) + ((binaryData.data[binaryData.position++] & 0xFF) << 24)];

        // Each element is two little-endian bytes: 0x34, 0x12 give 0x1234, and a high byte of 0x80
        // or more gives a negative short.
        for(int i = 0; i < buffer.length; ++i) {
            buffer[i] = (short)(binaryData.data[binaryData.position++] & 0xFF);
            buffer[i] += (short)((binaryData.data[binaryData.position++] & 0xFF) << 8);
        }

        binaryData.data = null;
        return buffer;
    }

    public static int[] loadIntArray(int intArrayID) {
        // open binary reader and read the data
        RecordStoreUtil binaryData = openResource(intArrayID);
        readInt(binaryData);

        // store int array data in buffer
        int[] buffer = new int[(binaryData.data[binaryData.position++] & 0xFF) + ((binaryData.data[binaryData.position++] & 0xFF) << 8) +
                               ((binaryData.data[binaryData.position++] & 0xFF) << 16) + ((binaryData.data[binaryData.position++] & 0xFF) << 24)];

        // Each element is four little-endian bytes, combined the same way as in readInt.
        for(int i = 0; i < buffer.length; ++i) {
                buffer[i] = (binaryData.data[binaryData.position++] & 0xFF);
                buffer[i] += ((binaryData.data[binaryData.position++] & 0xFF) << 8);
                buffer[i] += ((binaryData.data[binaryData.position++] & 0xFF) << 16);
                buffer[i] += ((binaryData.data[binaryData.position++] & 0xFF) << 24);
        }

        binaryData.data = null;
        return buffer;
    }




    /////////////////////////////////////////////////////////////////
    // READERS
    //   *there are also some misc binary reading functions...
    //

    public static int readInt(RecordStoreUtil binaryReader) {
        // Reads a little-endian 32-bit int at the reader's position and advances it by 4: bytes
        // 0x10, 0x00, 0x00, 0x00 give 16, and a top byte of 0x80 or more gives a negative value.
        return ((binaryReader.data[binaryReader.position++] & 0xFF) + ((binaryReader.data[binaryReader.position++] & 0xFF) << 8) +
                ((binaryReader.data[binaryReader.position++] & 0xFF) << 16) + ((binaryReader.data[binaryReader.position++] & 0xFF) << 24));
    }

    /**
     * Copies length bytes from the reader's position into a new array and moves the position past
     * them; asking for more than remains throws from System.arraycopy.
     */
    public static byte[] readByteArray(RecordStoreUtil binaryReader, int length) {
        byte[] buffer = new byte[length];

        System.arraycopy(binaryReader.data, binaryReader.position, buffer, 0, buffer.length);

        binaryReader.position += length;
        return buffer;
    }




    /////////////////////////////////////////////////////////////////
    // RESOURCE management
    //   *these are little utilities to handle some of the resource
    //     loading plumbing...
    //

    private static int getChunkSize(int resourceID) {
        // Size of a resource as the gap between its offset and the next one. The file key picks
        // the alternate table for 'i' and the main one otherwise, so the right file must already
        // be loaded.
        int buffer = findIndexEntry(resourceID);

        int key = resourceID - (buffer & 0xFFFF);

        int[] offsets = ((char)((buffer >> 16) & 0xFF) == 'i' ? chunkOffsetsAlt : chunkOffsets);

        // A next offset of 0 is skipped and the size runs to the offset after it: offsets[k] =
        // 500, offsets[k + 1] = 0 and offsets[k + 2] = 620 give 120.
        if(offsets[key + 1] == 0x00) {
            return offsets[key + 2] - offsets[key];
        }

        return offsets[key + 1] - offsets[key];
    }

    /**
     * Copies one resource into a new array of getChunkSize bytes, starting at its offset minus
     * offsets[0], because the data array begins at offsets[0].
     */
    private static byte[] extractChunk(int resourceID, int[] offsets, byte[] data) {
        byte[] buffer = new byte[getChunkSize(resourceID)];

        int indexEntry = findIndexEntry(resourceID);

        int key = (indexEntry & 0xFFFF);
        key = offsets[resourceID - key] - offsets[0];

        System.arraycopy(data, key, buffer, 0, buffer.length);
        return buffer;
    }

    public static boolean resourceExists(String resource) {
        // Reports whether ResourceReader can open '/' + resource, closing the stream at once; a
        // null stream or an IOException gives false.
        boolean result = false;

        try {
            InputStream inputStream;
            inputStream = ResourceReader.openResource((resource = ("/" + resource)));

            if(inputStream != null) {
                inputStream.close();
                result = true;
            }
        }
        catch(IOException exception) {
            result = false;
        }

        return result;
    }

    public static Object loadResource(String resource, int type) {
        byte[] byteArray;
        ByteArrayOutputStream byteArrayStream;

        try {
            // create input and output streams
            InputStream inputStream;
            // A leading slash is added, so callers pass names without one.
            inputStream = ResourceReader.openResource((resource = ("/" + resource)));

            if(inputStream == null) return null;

            byteArrayStream = new ByteArrayOutputStream();

            // read and write the file
            int b;

            // The stream is copied a byte at a time until read returns -1, so the whole resource
            // is held in memory.
            while((b = inputStream.read()) != -1) {
                byteArrayStream.write(b);
            }

            // close the streams
            inputStream.close();
            byteArrayStream.close();

            // create the image data array
            byteArray = byteArrayStream.toByteArray();

            // type 2 requests an image
            if(type != 2) {
                // Any type other than 2 returns the raw bytes; type 2 wraps them in a one-image
                // bank. An IOException returns null, while bytes that are not an image make
                // createImage throw an unchecked exception that passes to the caller.
                return byteArray;
            }

            // create image bank and image
            ImageBank imageBank;

            imageBank = new ImageBank(1);
            imageBank.images[0] = Image.createImage(byteArray, 0, byteArray.length);

            return imageBank;
        }
        catch(IOException ioException) {
            return null;
        }
    }




    /////////////////////////////////////////////////////////////////
    // initializers
    //

    public static void initEngine(int levelCompression, int chunkSize) {
        // CRC-32 table for patchImages: each entry is its byte run through eight shift steps with
        // the reversed polynomial 0xEDB88320, so the checksum can advance one byte per lookup.
        crcTable = new int[256];

        int x, y, c;
        for(x = 0; x < 256; x++) {
            c = x;

            for(y = 8; y > 0; --y) {
                if((c & 1) == 1) c = 0xEDB88320 ^ (c >>> 1);
                else c >>>= 1;
            }

            crcTable[x] = c;
        }

        // initialize resource reader
        ResourceReader.useResourceFiles();
        // The index file '/h' is read through the normal chunk path and then moved into the index
        // fields, because later loads overwrite chunkOffsets and chunkData; cachedChunkKey -1
        // makes the first resource load read its file.
        readChunkFile("/h");

        chunkIndexKeys = chunkOffsets;
        chunkIndexEntries = chunkData;
        cachedChunkKey = -1;

        // generate randomizer
        random = new Random();
        // The generator reseeds itself with one of its own outputs.
        random.setSeed(random.nextInt());

        // load math look-up tables
        lookupTable = loadIntArray(63);
        // These loads go through the index set up above, so they must come after it; they fill the
        // tables used by angleOf, isqrt and distance.
        atanTable = loadIntArray(64);
        sqrtTable = loadIntArray(83);

        // setup tile engine buffers...
        canvasWidth = 40;
        // With a 40 by 40 canvas the padding below gives (1 + 2 + 0) × 40 = 120 pixels each way.
        canvasHeight = 40;

        // if the backbuffer isn't setup, then set it...
        if(backBufferSet == null) {
            // Only the first call, or the first after releaseAll, creates the buffer; later calls
            // keep the existing one.
            paddedWidth = ((canvasWidth / 40) + 2 + ((canvasWidth % 40) > 0 ? 1 : 0)) * 40;
            paddedHeight = ((canvasHeight / 40) + 2 + ((canvasHeight % 40) > 0 ? 1 : 0)) * 40;

            int width = paddedWidth;
            int height = paddedHeight;

            backBufferSet = new ImageBank(1);
            backBufferSet.images[0] = Image.createImage(width, height);

            // setup graphics for backbuffer set
            backGraphics = backBufferSet.images[0].getGraphics();
        }

        // key input buffer control
        pendingKeys = new int[4];
        // Keys start unlocked with nothing pending, and every slot holds -1.
        inputFlags = 0x0;

        clearPendingKeys();

        // initialize string buffer
        textBuffer = new StringBuffer(512);
    }

    /**
     * Nulls the static buffers and tables so they can be collected; afterwards initEngine must run
     * again before the resource, text, tile or key methods are used.
     */
    public static void releaseAll() {
        // dispose of all static assets to conserve memory...
        random = null;
        lookupTable = null;

        atanTable = null;
        sqrtTable = null;

        bitData = null;

        releaseImages(backBufferSet);

        backBufferSet = null;
        backGraphics = null;
        backGraphics = null;

        pendingKeys = null;

        // reset string buffer
        textBuffer = null;

        // releasing resource file data
        chunkIndexKeys = null;
        chunkIndexEntries = null;

        // -1 is not 2, so both resource caches are dropped.
        GameEngine.resetCache(-1);
        crcTable = null;
    }

    /**
     * Fills the caller's array from the record store 'savPF', first creating the store sized to
     * the array if it is missing. Any exception is swallowed, so on failure the array keeps its
     * previous contents.
     */
    public static void loadSaveData(byte[] saveData) {
        try {
            if(!RecordStoreUtil.hasStore("savPF")) {
                RecordStoreUtil.createStore("savPF", saveData.length);
            }

            // read the save data
            byte[] buffer = RecordStoreUtil.loadData("savPF");
            // Exactly saveData.length bytes are copied, so a stored record shorter than the array
            // throws and ends in the catch.
            System.arraycopy(buffer, 0, saveData, 0, saveData.length);

            GameEngine.collectGarbage();
        }
        catch(Exception exception) {
        }
    }

    /**
     * Writes the array to 'savPF', creating the store sized to the array first if it is missing.
     */
    public static void saveData(byte[] saveData) {
        if(!RecordStoreUtil.hasStore("savPF")) {
            RecordStoreUtil.createStore("savPF", saveData.length);
        }

        RecordStoreUtil.saveData("savPF", saveData);
        GameEngine.collectGarbage();
    }

    public static void drawClipped(Graphics g, int x, int y, int width, int height) {
        GraphicsUtil.fillRoundBox(g, x, y, width, height);
    }


    /////////////////////////////////////////////////////////////////
    // TILE ENGINE functions
    //

    public static void clearLayer(ObjectTable locationData) {
        // Drops the layer's tile grid, parameters and tile sheets so they can be collected; the
        // layer cannot be scrolled or drawn until they are set again.
        locationData.data = null;
        locationData.params = null;
        locationData.sprites = null;
    }

    /**
     * Packs one grid cell in row-major order with row width params[0]: low 16 bits tile number,
     * bits 16-23 flags, bits 24-31 tile-sheet index. Example: value 5, flags 2, tiles 1 gives
     * 0x01020005. drawTile treats tile number 0 as empty and uses only the low two flag bits.
     */
    public static void setPixel(ObjectTable locationData, int x, int y, int value, int flags, int tiles) {
        // set the pixel data
        locationData.data[(y * locationData.params[0]) + x] = (value & 0xFFFF) | ((flags & 0xFF) << 16) | ((tiles & 0xFF) << 24);
    }

    /**
     * Moves a layer's view to (x, y) and brings the wrap-around back buffer up to date. params
     * holds columns in [0], cell size in [2] and [3], the view in [4] to [7], right and bottom
     * bounds in [8] and [9], the previous view in [10] and [11], a dirty bit in [15] and the
     * buffer origin in [16] and [17]. A move of more than one cell redraws every visible tile;
     * smaller moves draw only the newly exposed column and row.
     */
    public static void scrollLayer(ObjectTable locationData, int x, int y, int width, int height) {
        // when the layer is flagged dirty, forget the previous scroll coords
        if((locationData.params[15] & 0x1) != 0) {
            // Integer.MAX_VALUE marks that no previous position is known; for a non-negative x the
            // offset from it is far beyond a cell, which forces the full redraw.
            locationData.params[10] = Integer.MAX_VALUE;
            locationData.params[11] = Integer.MAX_VALUE;

            locationData.params[15] &= ~0x1;
        }

        // constrain clipping dimensions to size of backbuffer
        if(width > canvasWidth) width = canvasWidth;
        if(height > canvasHeight) height = canvasHeight;

        // keep the old scroll coords unless they were reset
        if(locationData.params[10] != Integer.MAX_VALUE) {
            // The previous position is copied from [4] and [5] before those are overwritten just
            // below.
            locationData.params[10] = locationData.params[4];
            locationData.params[11] = locationData.params[5];
        }

        // update scroll coords and clip coords
        locationData.params[4] = x;
        locationData.params[5] = y;

        locationData.params[6] = width;
        locationData.params[7] = height;

        ObjectTable locationData2 = locationData;
        int flag2 = 0x0;

        int cellWidth = locationData.params[2];
        int cellHeight = locationData2.params[3];

        int clipX = locationData2.params[4];
        int clipY = locationData2.params[5];
        int clipWidth = locationData2.params[6];
        int clipHeight = locationData2.params[7];

        // A view entirely outside the layer draws nothing, and [10] and [11] then keep the old
        // position rather than this one.
        if((clipX >= locationData2.params[8])
           || (clipY >= locationData2.params[9])
           || ((clipX + clipWidth) <= 0)
           || ((clipY + clipHeight) <= 0)) {
            return;
        }

        int numColumns = locationData2.params[0];

        // determine the number of pixels scrolled...
        int xOffset = clipX - locationData2.params[10];
        int yOffset = clipY - locationData2.params[11];

        // No movement since the last call means the back buffer is already current.
        if(xOffset == 0 && yOffset == 0) {
            return;
        }

        // constrain scroll x-position
        if(clipX < 0) {
            clipWidth += clipX;
            clipX = 0;

            // Each clipped edge sets a bit: 0x1 left here, 0x8 top, 0x2 right, 0x4 bottom. The
            // incremental path checks them so no column or row is drawn past a clipped edge.
            flag2 = 0x1;
        }

        // constrain scroll y-position
        if(clipY < 0) {
            clipHeight += clipY;
            clipY = 0;

            flag2 |= 0x8;
        }

        // constrain width
        if((clipX + clipWidth) >= locationData2.params[8]) {
            clipWidth = (locationData2.params[8] - clipX);
            flag2 |= 0x2;
        }

        // constrain height
        if((clipY + clipHeight) >= locationData2.params[9]) {
            clipHeight = (locationData2.params[9] - clipY);
            flag2 |= 0x4;
        }

        // determine if we can do a section-based update, wider scroll ranges
        // will require a full update
        int i, j;
        // A move of more than one cell on either axis cannot be patched with one column and one
        // row, so every tile in view is drawn.
        if(Math.abs(xOffset) > cellWidth || Math.abs(yOffset) > cellHeight) {
            int startTileX = clipX / cellWidth;
            int endTileX = (clipX + clipWidth - 0x1) / cellWidth;

            int startTileY = clipY / cellHeight;
            int endTileY = (clipY + clipHeight - 0x1) / cellHeight;

            i = (startTileY * numColumns);

            // The buffer origin restarts at [26] and [27] rounded up to whole cells: with 40-pixel
            // cells, 50 becomes (50 + 39) / 40 × 40 = 80. Tiles are then laid out from there one
            // cell apart without wrapping.
            locationData2.params[16] = ((locationData2.params[26] + cellWidth - 0x1) / cellWidth) * cellWidth;
            locationData2.params[17] = ((locationData2.params[27] + cellHeight - 0x1) / cellHeight) * cellHeight;

            j = locationData2.params[17];

            for(int rows = startTileY; rows <= endTileY; ++rows) {
                int h = locationData2.params[16];

                for(int columns = startTileX; columns <= endTileX; ++columns) {
                    // get the tile data
                    int flag3 = locationData2.data[i + columns];

                    drawTile(locationData2, h, j, flag3, (flag3 >> 16), (flag3 >> 24));
                    h += cellWidth;
                }

                // next row...
                i += numColumns;
                j += cellHeight;
            }

            // adjust next offset coordinates (pixel-level)
            locationData2.params[16] += (clipX % cellWidth);
            // Both origins then gain the view's offset inside its first tile, so they point at the
            // pixel showing the view's top-left corner.
            locationData2.params[17] += (clipY % cellHeight);

            // set up the offset retention count array
            locationData2.params[18] = clipWidth;
            locationData2.params[19] = clipHeight;

            // A full redraw leaves one unbroken span the size of the view, so the wrap remainders
            // are zero.
            locationData2.params[20] = locationData2.params[21] = 0;

            // set range coordinates
            locationData2.params[22] = ((startTileX * cellWidth));
            locationData2.params[23] = ((startTileY * cellHeight));

            // [22] to [25] hold the tile-aligned box now drawn; clipX 30, width 40 and 40-pixel
            // cells give [22] = 0 and [24] = (70 + 40) / 40 × 40 = 80.
            locationData2.params[24] = (clipX + clipWidth + (((clipX + clipWidth) % cellWidth) > 0 ? cellWidth : 0x0))
                                     / cellWidth * cellWidth;

            locationData2.params[25] = (clipY + clipHeight + (((clipY + clipHeight) % cellHeight) > 0 ? cellHeight : 0x0))
                                     / cellHeight * cellHeight;
        }
        else {
            int drawX = 0, drawY = 0;
            int startTileX = 0, startTileY = 0;
            int endTileX, endTileY;

            boolean flag1, flag, redrawn;
            flag1 = flag = redrawn = false;

            // wrap the backbuffer offsets within the padded buffer
            locationData2.params[16] = (locationData2.params[16] + xOffset + paddedWidth) % paddedWidth;
            // Adding the padded size before the modulo keeps backward moves non-negative: origin
            // 10 moved by -20 in a 120-pixel buffer gives (10 - 20 + 120) % 120 = 110.
            locationData2.params[17] = (locationData2.params[17] + yOffset + paddedHeight) % paddedHeight;

            // find the column of tiles that scrolled into view
            if(xOffset > 0) {
                // Moving right, the tile column at the view's right edge is drawn only once the
                // view reaches the drawn box's right side and that side was not clipped; it goes
                // one view width past the origin, wrapped.
                flag1 = clipX >= (locationData2.params[24] - clipWidth) && (flag2 & 0x2) == 0;

                startTileX = (clipX + clipWidth) / cellWidth;
                drawX = (locationData2.params[16] + clipWidth + paddedWidth) % paddedWidth;
            }

            else if(xOffset < 0) {
                // Moving left, the column at the new left edge is drawn once the view passes the
                // drawn box's left side, unless the left side was clipped.
                flag1 = clipX < locationData2.params[22] && (flag2 & 0x1) == 0;

                startTileX = (clipX / cellWidth);
                drawX = locationData2.params[16];
            }

            // horizontal based scroll/redraw
            if(xOffset != 0) {
                // [18] is how much of the view fits before the buffer's right edge and [20] the
                // part that wraps round to x 0: origin 100 and width 40 in a 120-pixel buffer give
                // 20 and 20.
                locationData2.params[18] = paddedWidth - locationData2.params[16];

                if(locationData2.params[18] < clipWidth) {
                    locationData2.params[20] = (clipWidth - locationData2.params[18]);
                }
                else {
                    locationData2.params[18] = clipWidth;
                    locationData2.params[20] = 0;
                }

                if(flag1) {
                    startTileY = clipY / cellHeight;
                    endTileY = (clipY + clipHeight - 1) / cellHeight;

                    drawY = locationData2.params[17];
                    i = (startTileY * numColumns);

                    for(int rows = startTileY; rows <= endTileY; ++rows) {
                        int h = locationData2.data[i + startTileX];

                        drawTile(locationData2, drawX, drawY, h, (h >> 16), (h >> 24));
                        i += numColumns;
                        // Each step down the column wraps within the buffer height.
                        drawY = ((drawY + cellHeight + paddedHeight) % paddedHeight);
                    }

                    redrawn = true;
                }
            }

            // find the row of tiles that scrolled into view
            if(yOffset > 0) {
                // The same tests as for columns, applied to the bottom and top edges with [25],
                // [23] and the 0x4 and 0x8 clip bits.
                flag = clipY >= (locationData2.params[25] - clipHeight) && (flag2 & 0x4) == 0;

                startTileY = (clipY + clipHeight) / cellHeight;
                drawY = (locationData2.params[17] + clipHeight + paddedHeight) % paddedHeight;
            }

            else if(yOffset < 0) {
                flag = clipY < locationData2.params[23] && (flag2 & 0x8) == 0;

                startTileY = clipY / cellHeight;
                drawY = locationData2.params[17];
            }

            // vertical based scroll/redraw
            if(yOffset != 0) {
                // Same split as [18] and [20], applied to heights.
                locationData2.params[19] = paddedHeight - locationData2.params[17];

                if(locationData2.params[19] < clipHeight) {
                    locationData2.params[21] = (clipHeight - locationData2.params[19]);
                }
                else {
                    locationData2.params[19] = clipHeight;
                    locationData2.params[21] = 0;
                }

                if(flag) {
                    int z = locationData2.params[16];

                    startTileX = clipX / cellWidth;
                    endTileX = (clipX + clipWidth - 1) / cellWidth;

                    i = (startTileY * numColumns);

                    for(int columns = startTileX; columns <= endTileX; ++columns) {
                        int h = locationData2.data[i + columns];

                        drawTile(locationData2, z, drawY, h, (h >> 16), (h >> 24));
                        z = ((z + cellWidth + paddedWidth) % paddedWidth);
                    }

                    redrawn = true;
                }
            }
            
            // After any drawing the recorded box is reset to the tiles covering the new view,
            // which the next call's edge tests compare against.
            if(redrawn) {
                locationData2.params[22] = ((clipX / cellWidth) * cellWidth);
                locationData2.params[23] = ((clipY / cellHeight) * cellHeight);
                locationData2.params[24] = (clipX + clipWidth + (((clipX + clipWidth) % cellWidth) > 0 ? cellWidth : 0x0)) / cellWidth * cellWidth;

                locationData2.params[25] = (clipY + clipHeight + (((clipY + clipHeight) % cellHeight) > 0 ? cellHeight : 0x0)) / cellHeight * cellHeight;
            }
        }

        // set screen scroll coords
        locationData2.params[10] = clipX;
        // Saved as the previous position for the next call's offset.
        locationData2.params[11] = clipY;
    }

    /**
     * Paints one tile from a packed cell into the back buffer. tileID's low 16 bits are the tile
     * number plus one, tileCoords' low two bits choose the transform and data's low 8 bits the
     * tile sheet. The target point is snapped down to the cell grid, so a wrapped offset of 95
     * with 40-pixel cells draws at 80.
     */
    private static void drawTile(ObjectTable locationData, int x, int y, int tileID, int tileCoords, int data) {
        // retrieve tile data
        int tileData = (tileID & 0xFFFF);
        int flags = (tileCoords & 0xFF) & 0x3;
        int tiles = (data & 0xFF);

        // Tile number 0 marks an empty cell, and the buffer there is left untouched.
        if((tileData - 0x1) < 0) return;
        tileData--;

        int cellWidth = locationData.params[2];
        int cellHeight = locationData.params[3];

        // calculate tile coords
        int x1 = (x / cellWidth) * cellWidth;
        int y1 = (y / cellHeight) * cellHeight;

        // calculate image coords...
        int tw = (locationData.frameOffsets == null ? locationData.sprites[tiles].images[0].getWidth() / cellWidth : locationData.frameOffsets[tiles] >> 0x10);
        int x2 = ((tileData % tw) * cellWidth);
        int y2 = ((tileData / tw) * cellHeight);

        // painting backbuffer tile
        GraphicsUtil.drawImageRegion(backGraphics,
                                    locationData.sprites[tiles].images[0],
                                    x2, y2,
                                    cellWidth, cellHeight,
                                    transformModes[flags],
                                    x1, y1);
    }


    /////////////////////////////////////////////////////////////////
    // KEY input buffer functions
    //

    public static int pollKeys(int[] keys) {
        // if the key buffer is currently locked, return zero
        if((inputFlags & 0x20) != 0) {
            // Bit 0x20 set means the buffer is busy, so nothing is read.
            return 0;
        }

        // indicate that the keys are being read
        inputFlags |= 0x20;

        // if no keys were pressed, return zero...
        if((inputFlags & 0x10) == 0) {
            // With nothing pending, the busy bit taken just above is released before returning 0.
            inputFlags &= ~0x20;
            return 0;
        }

        // Copies all four slots into keys, which needs at least four entries, and returns the
        // filled-slot mask from bits 0-3. All flags are then cleared, but slots are not reset, so
        // a slot whose bit is clear may hold an older key.
        for(int i = 0; i < pendingKeys.length; ++i) {
            keys[i] = pendingKeys[i];
        }

        int result = (inputFlags & 0xF);
        inputFlags = 0x0;
        return result;
    }

    /**
     * Marks every slot empty with -1; pollKeys does not do this, so older codes stay until this
     * runs.
     */
    public static void clearPendingKeys() {
        for(int i = 0; i < pendingKeys.length; ++i) {
            pendingKeys[i] = -1;
        }
    }

    /**
     * Stores a key in slot mapIndex, which must be 0 to 3 for its bit to land in the slot mask,
     * and sets the pending bit. If the buffer is busy the key is dropped, and a second key for the
     * same slot before a poll replaces the first.
     */
    public static void queueKey(int keyCode, int gameCode, int mapIndex) {
        if((inputFlags & 0x20) != 0) {
            // the key buffer is locked, so the key is lost...
            return;
        }

        // lock the key buffer
        inputFlags |= 0x20;

        pendingKeys[mapIndex] = ((keyCode & 0xFFFF) << 16) | (gameCode & 0xFFFF);
        // One assignment sets the slot and pending bits and clears the busy bit together.
        inputFlags = (inputFlags | 0x10 | (1 << mapIndex)) & ~0x20;
    }



    /////////////////////////////////////////////////////////////////
    // MATH operators
    //

    public static int angleOf(int x, int y) {
        // Quadrant bases are spaced 23040 apart before the final division by 360, so a quarter
        // turn is 64 units and a full turn 256. The vector is rotated into the first quadrant,
        // where atanTable gives the angle for a slope of at most 1 and its complement covers
        // steeper slopes. (0, 0) returns 0.
        int converter = 0x0;

        // handle quadrants
        if(x > 0 && y >= 0) {
            // first quadrant...
            converter = 0;
        }
        else if(x <= 0 && y > 0) {
            // second quadrant...
            int temp = -x;
            x = y;
            y = temp;

            converter = 23040;
        }
        else if(x < 0 && y <= 0) {
            // third quadrant...
            x = -x;
            y = -y;

            converter = 46080;
        }
        else if(x >= 0 && y < 0) {
            // fourth quadrant...
            int temp = x;
            x = -y;
            y = temp;

            converter = 69120;
        }
        else {
            return 0x0;
        }

        int angle = 0x0;

        if(x >= y) {
            // fixedDivide gives the slope in 16.16 fixed point and >> 10 keeps 6 fraction bits, so
            // slopes 0 to 1 map to indices 0 to 64; x = y = 10 gives 65536 >> 10 = 64.
            int z = (fixedDivide(y, x) >> 10);
            angle = (converter + atanTable[z]);
        }
        else {
            int z = (fixedDivide(x, y) >> 10);
            angle = (converter + (23040 - atanTable[z]));
        }

        return (angle / 360);
    }

    /**
     * Divides the first argument by the second in 16.16 fixed point, working on magnitudes and
     * restoring the sign: fixedDivide(1, 2) = 32768 and fixedDivide(-1, 2) = -32768. A zero second
     * argument gives Integer.MAX_VALUE with the sign applied instead of throwing.
     */
    private static int fixedDivide(int divisor, int dividend) {
        int sign = 1;

        // get absolute values and determine sign bit
        if(divisor < 0) {
            sign = -1;
            divisor = -divisor;
        }

        if(dividend < 0) {
            sign = -sign;
            dividend = -dividend;
        }

        int quotient;

        // check for division by zero
        if(dividend == 0) {
            quotient = Integer.MAX_VALUE;
        }
        else {
            // Shifting as a long keeps the << 16 from overflowing; the quotient is cast back to
            // int.
            quotient = (int)((((long)divisor) << 16) / (long)dividend);
        }

        return (sign < 0 ? -quotient : quotient);
    }

    /**
     * Integer square root from a table estimate: the input is shifted down by an even amount so
     * the index stays 0..255, the entry is scaled back, one or two Newton steps sharpen inputs of
     * 65536 and above, and refineSqrt picks the nearest of the guess and its neighbours. Negative
     * input returns -1.
     */
    public static int isqrt(int value) {
        if(value >= 65536) {
            if (value >= 16777216) {
                int i;

                if (value >= 268435456) {
                    if (value >= 1073741824) i = (sqrtTable[value >> 24] << 8);
                    else i = (sqrtTable[value >> 22] << 7);
                }
                else if (value >= 67108864) i = (sqrtTable[value >> 20] << 6);
                else i = (sqrtTable[value >> 18] << 5);

                // Each Newton step is (i + value / i + 1) >> 1; for instance i = 33 against 1000
                // gives (33 + 30 + 1) >> 1 = 32.
                i = (i + value / i + 1) >> 1;
                return refineSqrt(value, (i + value / i + 1) >> 1);
            }

            int i;

            if(value >= 1048576) {
                if(value >= 4194304) i = (sqrtTable[value >> 16] << 4);
                else i = (sqrtTable[value >> 14] << 3);
            }
            else if(value >= 262144) i = (sqrtTable[value >> 12] << 2);
            else i = (sqrtTable[value >> 10] << 1);

            return refineSqrt(value, (i + value / i + 1) >> 1);
        }

        int result;
        
        if(value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) result = sqrtTable[value >> 8] + 1;
                else result = (sqrtTable[value >> 6] >> 1) + 1;
            }
            else if(value >= 1024) result = (sqrtTable[value >> 4] >> 2) + 1;
            else result = (sqrtTable[value >> 2] >> 3) + 1;

            return refineSqrt(value, result);
        }
        else if(value >= 0) {
            result = sqrtTable[value] >> 4;
            return refineSqrt(value, result);
        }

        return -1;
    }

    /**
     * Length of the vector (x, y): squares are summed in long and cast to int, so results hold
     * only while the sum stays below 2^31. The root follows the same table steps as isqrt, but
     * lowers the estimate by one when its square exceeds the sum instead of calling refineSqrt,
     * and sums below 256 take the table value as it stands.
     */
    public static int distance(int x, int y) {
        long x2, y2;

        x2 = 0 - x;
        y2 = 0 - y;

        int value = Math.abs((int)(x2 * x2 + y2 * y2));

        if(value >= 65536) {
            if(value >= 16777216) {
                int i;

                if(value >= 268435456) {
                    if(value >= 1073741824) i = (sqrtTable[value >> 24] << 8);
                    else i = (sqrtTable[value >> 22] << 7);
                }
                else if(value >= 67108864) i = (sqrtTable[value >> 20] << 6);
                else i = (sqrtTable[value >> 18] << 5);

                i = (i + value / i + 1) >> 1;
                i = (i + value / i + 1) >> 1;

                if((i * i) > value) i -= 1;
                return i;
            }

            int i;

            if(value >= 1048576) {
                if(value >= 4194304) i = (sqrtTable[value >> 16] << 4);
                else i = (sqrtTable[value >> 14] << 3);
            }
            else if(value >= 262144) i = (sqrtTable[value >> 12] << 2);
            else i = (sqrtTable[value >> 10] << 1);

            i = (i + value / i + 1) >> 1;

            if((i * i) > value) i -= 1;
            return i;
        }

        int result;

        if(value >= 256) {
            if(value >= 4096) {
                if(value >= 16384) result = sqrtTable[value >> 8] + 1;
                else result = (sqrtTable[value >> 6] >> 1) + 1;
            }
            else if(value >= 1024) result = (sqrtTable[value >> 4] >> 2) + 1;
            else result = (sqrtTable[value >> 2] >> 3) + 1;

            if((result * result) > value) result -= 1;
            return result;
        }
        else if(value >= 0) {
            result = sqrtTable[value] >> 4;
            return result;
        }

        return -1;
    }

    /**
     * Squared distance between two points; the differences are widened to long before squaring,
     * but the sum is cast back to int and wraps once it passes 2^31 - 1.
     */
    public static int squaredDistance(int x1, int y1, int x2, int y2) {
        long x, y;

        x = x1 - x2;
        y = y1 - y2;

        return (int)((x * x) + (y * y));
    }

    // pick the closest of result - 1, result and result + 1 as the root
    private static int refineSqrt(int value, int result) {
        // (result - 1)² and (result + 1)² differ from result² by 2·result ∓ 1, so a, c and d are
        // the distances of value from the three squares. Example: value 10, result 4 gives a = 6,
        // c = 1, d = 15, so 3 is returned.
        int quotient = result * result;

        int a = Math.abs(quotient - value);
        int b = result << 1;

        int c = Math.abs((value - quotient + b) - 1);
        int d = (quotient + b) + 1 - value;

        // result is kept unless a neighbour is strictly closer; when both neighbours beat it and
        // tie with each other, result - 1 wins.
        if(a > c) {
            return (c > d ? result + 1 : result - 1);
        }
        else if(a > d) {
            return (result + 1);
        }

        return result;
    }
}
