/*
 * Accumulates binary data in a growable in-memory byte array and later copies it to an output
 * stream. Multi-byte numbers are written big-endian, floating-point values through their raw bit
 * patterns, and strings in modified UTF-8 behind a 2- or 4-byte length prefix. A separate char
 * scratch array is reused across string writes. Nothing resets bufSize, so each writeTo sends
 * everything written so far.
 */
package javelin.java.codegen;

import java.io.IOException;
import java.io.OutputStream;

public class DataBuffer {

    /**
     * bufSize counts the bytes in use; bytes beyond it are spare capacity.
     */
    private byte[] buf = new byte[4096];
    private int bufSize = 0;

    /**
     * Scratch space for a string's characters, grown by doubling and never shrunk; a 300-character
     * string grows it from 256 to 512.
     */
    private char[] cbuf = new char[256];

    public DataBuffer()
    {
    }

    public void writeTo(OutputStream out)
    throws IOException
    {
        // Writes only the used portion and leaves the buffer unchanged, so it can be called again.
        out.write(buf, 0, bufSize);
    }

    /**
     * Doubling keeps repeated appends cheap; the new upper half starts zeroed and lies beyond
     * bufSize until written.
     */
    private void expand() {
        byte[] oldBuf = buf;
        int oldLength = buf.length;
        buf = new byte[oldLength*2];
        System.arraycopy(oldBuf, 0, buf, 0, oldLength);
    }

    private void expandChars() {
        char[] oldCBuf = cbuf;
        int oldLength = cbuf.length;
        cbuf = new char[oldLength*2];
        System.arraycopy(oldCBuf, 0, cbuf, 0, oldLength);
    }

    public void writeBytes(byte[] bytes)
    throws IOException
    {
        writeBytes(bytes, 0, bytes.length);
    }

    public void writeBytes(byte[] bytes, int offset, int length)
    throws IOException
    {
        // Loops because a large array can need several doublings: appending 10000 bytes to an
        // empty 4096-byte buffer doubles it to 8192 and then to 16384.
        while (bufSize+length>buf.length)
            expand();
        System.arraycopy(bytes, offset, buf, bufSize, length);
        bufSize+=length;
    }

    public void writeLong(long val)
    throws IOException
    {
        // One doubling suffices here: the buffer starts at 4096 bytes and bufSize never exceeds
        // its length, so doubling always leaves more than 8 free bytes.
        if (bufSize+8>buf.length)
            expand();
        buf[bufSize]=(byte)((val>>56)&0xFF);
        buf[bufSize+1]=(byte)((val>>48)&0xFF);
        buf[bufSize+2]=(byte)((val>>40)&0xFF);
        buf[bufSize+3]=(byte)((val>>32)&0xFF);
        buf[bufSize+4]=(byte)((val>>24)&0xFF);
        buf[bufSize+5]=(byte)((val>>16)&0xFF);
        buf[bufSize+6]=(byte)((val>>8)&0xFF);
        buf[bufSize+7]=(byte)(val&0xFF);
        bufSize+=8;
    }


    public void writeInt(int val)
    throws IOException
    {
        if (bufSize+4>buf.length)
            expand();
        // Most significant byte first, so 0x12345678 becomes 12 34 56 78.
        buf[bufSize]=(byte)((val>>24)&0xFF);
        buf[bufSize+1]=(byte)((val>>16)&0xFF);
        buf[bufSize+2]=(byte)((val>>8)&0xFF);
        buf[bufSize+3]=(byte)(val&0xFF);
        bufSize+=4;
    }

    public void writeShort(int val)
    throws IOException
    {
        if (bufSize+2>buf.length)
            expand();
        buf[bufSize]=(byte)((val>>8)&0xFF);
        buf[bufSize+1]=(byte)(val&0xFF);
        bufSize+=2;
    }

    public void writeByte(int val)
    throws IOException
    {
        if (bufSize+1>buf.length)
            expand();
        buf[bufSize]=(byte)val;
        bufSize++;
    }

    public void writeDouble(double val)
    throws IOException
    {
        writeLong(Double.doubleToLongBits(val));
    }

    public void writeFloat(float val)
    throws IOException
    {
        writeInt(Float.floatToIntBits(val));
    }

    public void writeUTF8_2(String str)
    throws IOException
    {
        writeUTF(str, 2);
    }

    public void writeUTF8_4(String str)
    throws IOException
    {
        writeUTF(str, 4);
    }

    private void writeUTF(String str, int lengthSize)
    throws IOException
    {
        assert lengthSize==2 || lengthSize==4;

        int charlen=str.length();
        while (charlen>cbuf.length)
            expandChars();

        str.getChars(0, charlen, cbuf, 0);


        // First pass sizes the encoding: characters 1 to 0x7F take one byte, those above 0x7FF
        // three bytes, and the rest, including character 0, two bytes. Each surrogate half of a
        // supplementary character is counted on its own as three bytes.
        int utflen = 0;
        for (int i=0; i<charlen; i++) {
            int ch = cbuf[i];
            if ((ch >= 0x0001) && (ch <= 0x007F)) {
                utflen++;
            } else if (ch > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }

        // Room for the prefix and every encoded byte is ensured before any write, so the second
        // pass needs no further capacity checks.
        while (bufSize+utflen+lengthSize>buf.length)
            expand();

        int index = -9;

        if (lengthSize==4) {
            buf[bufSize]=(byte)((utflen>>24)&0xFF);
            buf[bufSize+1]=(byte)((utflen>>16)&0xFF);
            buf[bufSize+2]=(byte)((utflen>>8)&0xFF);
            buf[bufSize+3]=(byte)(utflen&0xFF);
            index = bufSize + 4;
        } else {
            buf[bufSize]=(byte)((utflen>>8)&0xFF);
            buf[bufSize+1]=(byte)(utflen&0xFF);
            index = bufSize+2;
        }


        // Worked example: writeUTF8_2 of "aé" counts 1 + 2 = 3 bytes and emits 00 03 61 C3 A9,
        // where é (0xE9) splits into 0xC0|0x03 and 0x80|0x29.
        for(int i=0; i<charlen; i++) {
            int ch = cbuf[i];
            if ((ch >= 0x0001) && (ch <= 0x007F)) {
                buf[index++] = (byte)ch;
            } else if (ch > 0x07FF) {
                buf[index+2] = (byte)(0x80 | ((ch >>  0) & 0x3F));
                buf[index+1] = (byte)(0x80 | ((ch >>  6) & 0x3F));
                buf[index] = (byte)(0xE0 | ((ch >> 12) & 0x0F));
                index += 3;
            } else {
                buf[index+1] = (byte)(0x80 | ((ch >>  0) & 0x3F));
                buf[index] = (byte)(0xC0 | ((ch >>  6) & 0x1F));
                index += 2;
            }
        }

        // bufSize advances only after the whole string is encoded, by the prefix length plus the
        // counted bytes.
        bufSize+=utflen+lengthSize;
    }

}
