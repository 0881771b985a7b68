/*
 * Adds RTMP-specific writes on top of DataOutputStream: 24-bit and little-endian integers, AMF0
 * values, and chunking. writeAMF chooses a marker by the Java type and calls itself for map
 * values. writeChunked splits a body using the static chunkSize, which every instance shares, so
 * changing it affects all streams at once. The caller writes the first chunk's full header itself.
 */
package com.syvitix.androidgvnu.media.rtmp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Big-endian writes of the RTMP stream: 24-bit and little-endian integers, AMF0 values, and
 * message bodies split into chunks.
 */
public class XDataOutputStream extends DataOutputStream {
    /**
     * The size of the chunks that this side sends (128 until a Set Chunk Size message changes it).
     */
    public static int chunkSize=128;

    public XDataOutputStream(OutputStream out){
        super(out);
    }

    public void writeInt24(int v) throws IOException{
        // write keeps only the low 8 bits of each shift, so 0x010203 is written as 01 02 03.
        write(v>>16);
        write(v>>8);
        write(v);
    }

    /**
     * Little-endian, as the message stream ID of a chunk header is.
     */
    public void writeIntFlipped(int v) throws IOException{
        // The least significant byte goes first, so 1 is written as 01 00 00 00.
        write(v);
        write(v>>8);
        write(v>>16);
        write(v>>24);
    }

    /**
     * Writes the message body in chunks of chunkSize, each after the first one led by a type 3
     * header of the chunk stream csID.
     */
    public void writeChunked(byte[] data, int csID) throws IOException{
        // With chunkSize 128, a 300-byte body is written as 128 bytes, a header, 128 bytes, a
        // header, then 44 bytes. An empty body writes nothing.
        for(int off=0;off<data.length;off+=chunkSize){
            if(off>0){
                // 0xC0 puts the type 3 format in the top two bits and the chunk stream id in the
                // low six.
                write(0xC0 | csID);
            }
            write(data, off, Math.min(chunkSize, data.length-off));
        }
    }

    public void writeAmfString(String s) throws IOException{
        byte[] b=s.getBytes("UTF-8");
        write(0x02);
        writeShort(b.length);
        write(b);
    }

    public void writeAmfNumber(double n) throws IOException{
        write(0x00);
        writeDouble(n);
    }

    /**
     * Writes null, a number, a boolean, a string or a map (as an AMF0 object).
     */
    public void writeAMF(Object obj) throws IOException{
        if(obj==null){
            write(0x05);
        }else if(obj instanceof Number){
            // Every Number, integers included, is sent as an AMF0 double.
            writeAmfNumber(((Number)obj).doubleValue());
        }else if(obj instanceof Boolean){
            write(0x01);
            write((Boolean)obj ? 1 : 0);
        }else if(obj instanceof Map){
            write(0x03);
            for(Map.Entry<?, ?> e:((Map<?, ?>)obj).entrySet()){
                // Object keys are written as a length and bytes with no type marker, unlike
                // values.
                byte[] key=e.getKey().toString().getBytes("UTF-8");
                writeShort(key.length);
                write(key);
                writeAMF(e.getValue());
            }
            // An empty key followed by 0x09 ends the object.
            writeShort(0);
            write(0x09);
        }else{
            writeAmfString(obj.toString());
        }
    }
}
