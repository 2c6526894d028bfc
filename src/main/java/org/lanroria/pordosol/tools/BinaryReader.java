/*
 * Reads little-endian integers and length-prefixed UTF-8 strings in order from a byte array. One
 * cursor is shared by all reads; each read advances it, and SetPosition can move it.
 */
package org.lanroria.pordosol.tools;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BinaryReader {
    ByteBuffer buffer;

    public BinaryReader(byte[] data)
    {
        buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public byte[] getData()
    {
        return buffer.array();
    }

    public short ReadShort()
    {
        return buffer.getShort();
    }

    public int ReadInt()
    {
        return buffer.getInt();
    }

    public byte ReadByte()
    {
        return buffer.get();
    }

    /**
     * Decodes exactly length bytes as UTF-8; if fewer bytes remain, the bulk get throws
     * BufferUnderflowException and the cursor does not move.
     */
    public String ReadString(int length)
    {
        String value = "";
        try
        {
            byte[] strdata = new byte[length];
            buffer.get(strdata);
            value = new String(strdata, 0, length, "UTF-8");
        }
        catch(UnsupportedEncodingException iox)
        {
        }

        return value;
    }

    /**
     * The three string readers differ only in the width of the length prefix: one, two or four
     * bytes, e.g. a prefix byte of 5 followed by five bytes of text.
     */
    public String ReadString()
    {
        return ReadString(ReadByte());
    }

    public String ReadMediumString()
    {
        return ReadString(ReadShort());
    }

    public String ReadLongString()
    {
        return ReadString(ReadInt());
    }

    public int GetPosition()
    {
        return buffer.position();
    }

    public void SetPosition(int position)
    {
        ((Buffer) buffer).position(position);
    }

    /**
     * Copies raw bytes and advances the cursor by length, with the same underflow rule as
     * ReadString.
     */
    public byte[] ReadBytes(int length) {

        byte[] bytedata = new byte[length];
        buffer.get(bytedata);

        return bytedata;
    }
}
