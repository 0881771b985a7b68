/*
 * Adds RTMP-specific reads on top of DataInputStream. The main one is readNextAmf, which reads a
 * type byte and then the matching payload, calling itself for the values inside objects and
 * arrays. Strings come through readAmfString, which reads exactly the given number of bytes and
 * decodes them as UTF-8. A type it doesn't handle throws IOException, so the caller can't read any
 * further in that stream.
 */
package com.syvitix.androidgvnu.media.rtmp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * Big-endian reads of the RTMP stream: 24-bit integers, whole buffers and AMF0 values.
 */
public class XDataInputStream extends DataInputStream {
    public XDataInputStream(InputStream in){
        super(in);
    }

    /**
     * Fills the whole buffer and returns its length.
     */
    public int readFull(byte[] buf) throws IOException{
        readFully(buf);
        return buf.length;
    }

    public int readInt24() throws IOException{
        // One unsigned byte gives the high 8 bits and an unsigned short gives the low 16. For
        // example, bytes 01 02 03 give 0x010203, which is 66051.
        return (readUnsignedByte()<<16) | (readUnsignedShort());
    }

    /**
     * The next AMF0 value: Double for a number, Boolean, String, HashMap for an object or an
     * ECMA array, Object[] for a strict array, null for null and undefined.
     */
    public Object readNextAmf() throws IOException{
        int type=readUnsignedByte();
        switch(type){
            case 0x00:
                return readDouble();
            case 0x01:
                return readUnsignedByte()!=0;
            case 0x02:
                // A short string has a 16-bit length. A long string (0x0c) has a 32-bit length.
                return readAmfString(readUnsignedShort());
            case 0x08: // ECMA array: its count, then the same pairs as an object
                readInt();
            case 0x03:
                HashMap<String, Object> obj=new HashMap<String, Object>();
                String key;
                // Key-value pairs continue until a key of length zero, and that empty key is what
                // ends the loop.
                while((key=readAmfString(readUnsignedShort())).length()>0){
                    obj.put(key, readNextAmf());
                }
                readUnsignedByte(); // object end marker
                return obj;
            case 0x05:
            case 0x06:
                return null;
            case 0x0a:
                Vector<Object> items=new Vector<Object>();
                // The 32-bit count says how many values follow, and each one is read in turn.
                for(int n=readInt();n>0;n--){
                    items.add(readNextAmf());
                }
                return items.toArray();
            case 0x0c:
                return readAmfString(readInt());
            default:
                throw new IOException("Unsupported AMF0 type "+type);
        }
    }

    private String readAmfString(int len) throws IOException{
        byte[] b=new byte[len];
        readFully(b);
        return new String(b, "UTF-8");
    }
}
