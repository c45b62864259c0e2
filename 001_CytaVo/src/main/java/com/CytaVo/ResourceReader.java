/*
 * Looks up one string entry by id in a packed data file and returns the part for the current
 * language. readString builds a private reader whose constructor opens the file and seeks to the
 * entry; it then reads a UTF string and splits it on '|'. The language index and read mode are
 * static, so setLanguage affects all later reads.
 */
package com.CytaVo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads strings from the packed resource file /res/data.res.
 * Each entry is a UTF string; language variants inside an entry are separated by '|'.
 */
public final class ResourceReader {
    private DataInputStream stream;
    private static int mode = 1;
    private static int languageIndex = 0;
    private static int dataVersion = 0;
    private static byte[][] cache = null;

    /**
     * Opens /res/data.res for file index 0, or /res/dataN.res otherwise. It reads an int and a
     * version byte, then skips 30 more header bytes for version 1 or 31 for version 2. Any
     * exception leaves the stream where it stopped, or null.
     */
    private ResourceReader(int entry, int fileIndex) {
        this.stream = null;

        try {
            if (mode == 0) {
                if (stream != null) {
                    this.stream.close();
                }

                this.stream = new DataInputStream(new ByteArrayInputStream(null));
            } else if(mode == 1) {
                if (this.stream != null) {
                    this.stream.close();
                }

                this.stream = new DataInputStream(openResource("/res/data" + (fileIndex == 0 ? "" : fileIndex + "") + ".res"));
                this.stream.readInt();
                dataVersion = this.stream.readByte();

                if (dataVersion == 1) {
                    this.stream.skipBytes (30);
                } else  if (dataVersion == 2) {
                    this.stream.skipBytes (31);
                }
            }

            // Entry ids are counted from the first id stored in the table; a smaller id returns
            // with the stream positioned at the table.
            int tableIndex = entry - this.stream.readInt();
            if (tableIndex < 0) {
                return;
            }

            // Skip to the entry's offset in the table, then move to its data
            this.stream.skipBytes(tableIndex << 2);
            // Table offsets count from the start of the file, so the bytes already read are
            // subtracted. For version 1, table slot 3 with offset 200 leaves 200 - 20 - 35 = 145
            // bytes to skip.
            int skip = this.stream.readInt() - (tableIndex + 2 << 2);

            if (dataVersion == 1) {
                skip -= 35;
            } else if (dataVersion == 2) {
                skip -= 36;
            }

            this.stream.skipBytes(skip);
        } catch (Exception e) {
        }

    }

    public static void useResourceFiles() {
        mode = 1;
    }

    public static void reset() {
    }

    public static InputStream openResource(String path) {
        return ResourceReader.class.getResourceAsStream(path);
    }

    public static String readString(int entry, int kind) {
        try {
            DataInputStream in = new ResourceReader(entry, kind).stream;
            String text;
            try {
                text = in.readUTF();
            } finally {
                in.close();
            }
            // For "Yes|Oui|Ja", language 1 gives Oui. A string without '|' is returned whole for
            // any language, and a string with too few parts gives Bad Language.
            if(text.indexOf("|") != -1) {
                int start = 0;
                int end = text.indexOf("|");

                int part;
                for(part = 0; part != languageIndex && end != -1; ++part) {
                    start = end + 1;
                    end = text.indexOf("|", end + 1);
                }

                if(part == languageIndex) {
                    if(end != -1) {
                        text = text.substring(start, end);
                    } else {
                        text = text.substring(start);
                    }
                } else {
                    text = "Bad Language";
                }
            }

            return text;
        } catch (Exception e) {
            return null;
        }
    }

    public static void setLanguage(int index) {
        languageIndex = index;
    }
}
