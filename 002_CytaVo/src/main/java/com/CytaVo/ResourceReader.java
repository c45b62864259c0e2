/*
 * Reads strings and length-prefixed byte arrays from indexed resource files "/res/data.res",
 * "/res/data1.res" and so on. The private constructor opens the file and moves the stream to an
 * entry; readString and readBytes then read that entry, close the stream and return null on any
 * failure. readString keeps only the "|"-separated segment for the language set by setLanguage.
 */
package com.CytaVo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceReader {
    private DataInputStream stream = null;
    private static int mode = 1;

    private static int language = 0;

    private static int formatVersion = 0;

    private static byte[][] preloaded = null;

    /**
     * Header: an int, a version byte and 30 (version 1) or 31 (version 2) more bytes, then the
     * first index and a table of int offsets. Exceptions are swallowed, so callers fail later and
     * return null.
     */
    private ResourceReader(final int index, final int fileIndex) {
        try {
            if (ResourceReader.mode == 0) {
                if (this.stream != null) {
                    this.stream.close();
                }
                this.stream = new DataInputStream(new ByteArrayInputStream(null));
            } else if (ResourceReader.mode == 1) {
                if (this.stream != null) {
                    this.stream.close();
                }
                this.stream = new DataInputStream(openResource("/res/data" + ((fileIndex == 0) ? "" : (new StringBuffer().append(fileIndex).append("")).toString()) + ".res"));
                this.stream.readInt();
                if ((ResourceReader.formatVersion = this.stream.readByte()) == 1) {
                    this.stream.skipBytes(30);
                }
                else if (ResourceReader.formatVersion == 2) {
                    this.stream.skipBytes(31);
                }
            }
            // An index below the first table index returns at once, leaving the stream just after
            // that first index.
            final int skip = index - this.stream.readInt();
            if (skip < 0) {
                return;
            }
            this.stream.skipBytes(skip << 2);
            int offset = this.stream.readInt();
            // Offsets in the table count from file start. For version 1, first index 10 and index
            // 12: skip 2, bytes read so far 35 + 4 + 8 + 4 = 51, so subtracting (2+2)*4 and 35
            // leaves the distance to the entry.
            offset -= skip + 2 << 2;
            if(ResourceReader.formatVersion == 1)
              offset -= 35;
            else if(ResourceReader.formatVersion == 2)
                offset -= 36;
            this.stream.skipBytes(offset);
        }
        catch (Exception ex) {}
    }

    public static void reset() {
        ResourceReader.mode = 1;
    }

    public static void release() {
    }

    public static InputStream openResource(final String s) {
        // The lookup goes through this class, so paths must be absolute, as in "/res/...".
        return ResourceReader.class.getResourceAsStream(s);
    }

    public static String readString(final int index, final int fileIndex) {
        try {
            final ResourceReader resourceReader = new ResourceReader(index, fileIndex);
            String str;
            try {
                str = resourceReader.stream.readUTF();
            }
            finally {
                resourceReader.stream.close();
            }
            // With "Yes|Oui|Ja", language 1 gives "Oui", language 2 gives "Ja" and language 3
            // gives "Bad Language". A string with no "|" is returned whole for any language.
            if (str.indexOf("|") != -1) {
                int start = 0;
                int i = str.indexOf("|");
                int j = 0;
                while (j != ResourceReader.language) {
                    if (i != -1) {
                        start = i + 1;
                        i = str.indexOf("|", i + 1);
                        ++j;
                    }
                    else {
                        break;
                    }
                }
                if (j == ResourceReader.language) {
                    if (i != -1) {
                        str = str.substring(start, i);
                    }
                    else {
                        str = str.substring(start);
                    }
                }
                else {
                    str = "Bad Language";
                }
            }
            return str;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static byte[] readBytes(final int index, final int fileIndex) {
        try {
            final ResourceReader resourceReader = new ResourceReader(index, fileIndex);
            try {
                // The entry starts with a 4-byte length; a short file makes readFully throw, and
                // null is returned.
                final byte[] b = new byte[resourceReader.stream.readInt()];
                resourceReader.stream.readFully(b);
                return b;
            }
            finally {
                resourceReader.stream.close();
            }
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Applies only to later readString calls.
     */
    public static void setLanguage(final int language) {
        ResourceReader.language = language;
    }
}
