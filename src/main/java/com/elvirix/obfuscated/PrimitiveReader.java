/*
 * Decodes values in the formats PrimitiveWriter produces. Integers arrive as big-endian groups of
 * 7 bits, where a set bit 7 means another byte follows. Strings arrive as UTF-8 style bytes ended
 * by a zero byte, and doubles as millionths in a signed 32-bit varint. The integer and string
 * readers go through readByte, which throws EOFException at end of stream.
 */
package com.elvirix.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A helper class to read primitive data types from a stream.
 * 
 */
public class PrimitiveReader
{
	private static int readByte(InputStream in) throws IOException 
	{
		int ch = in.read();

		if (ch == -1)
		{
			throw new EOFException("end of stream");
		}

		return ch;
	}

	public static boolean readBoolean(InputStream in) throws IOException 
	{
		return readByte(in) == 1;
	}

	public static int readUInt32(InputStream in) throws IOException 
	{
		int ch = 0x80;
		int read = 0;

		// ch starts at 0x80 so the loop runs at least once; e.g. bytes 0x81 0x00 give (1<<7)|0 =
		// 128.
		while (((ch >> 7) & 1) == 1)
		{
			ch = readByte(in);
			read = (read << 7) | (ch & 0x7f);
		}

		return read;
	}

	public static int readSInt32(InputStream in) throws IOException 
	{
		int ch = readByte(in);
		int read;

		// Bit 6 of the first byte is the sign: when set, read starts as all ones so the shifted-in
		// groups sign-extend. E.g. the single byte 0x7f gives (-1<<7)|0x7f = -1, and 0x3f gives
		// 63.
		if (((ch >> 6) & 1) == 1)
		{
			read = -1;
		}
		else
		{
			read = 0;
		}

		for (;;)
		{
			read = (read << 7) | (ch & 0x7f);

			if (((ch >> 7) & 1) == 1)
			{
				ch = readByte(in);
			}
			else
			{
				return read;
			}
		}
	}

	public static long readSInt64(InputStream in) throws IOException 
	{
		long ch = readByte(in);
		// Same sign rule as readSInt32, but each group is ORed in before shifting; e.g. for 0x7f,
		// read starts at -128 and -128|0x7f = -1.
		long read = -(((ch >> 6) & 1) == 1 ? 1 : 0) << 7;

		for (;;)
		{
			read |= (ch & 0x7f);

			if (((ch >> 7) & 1) == 1)
			{
				ch = readByte(in);
				read <<= 7;
			}
			else
			{
				return read;
			}
		}
	}

	public static long readInt64(InputStream in) throws IOException 
	{
		return readSInt64(in);
	}

	public static String readString(InputStream in) throws IOException 
	{
		StringBuffer b = new StringBuffer();

		try
		{
			for (;;)
			{
				int ch = readByte(in);

				// A zero byte ends the string. Bytes of the form 10xxxxxx in lead position are
				// skipped, and lead bytes 11110xxx and above add nothing.
				if (ch == 0)
				{
					break;
				}
				else if ((ch & 0x80) == 0)   
				{                                                     
					// 0xxxxxxx
					b.append((char)ch);
				}
				else if ((ch & 0x40) == 0)   
				{                                                     
					// invalid
				}
				else if ((ch & 0x20) == 0)   
				{                                                     
					// 110xxxxx 
					int next = readByte(in);
					// E.g. 0xC3 0xA9 gives (3<<6)|0x29 = 0xE9.
					int value = ((ch & 0x1F) << 6) | (next & 0x3F);

					b.append((char)value);
				}
				else if ((ch & 0x10) == 0)   
				{                                                     
					// 1110xxxx
					int next1 = readByte(in);
					int next2 = readByte(in);
					int value = ((ch & 0x0F) << 12) | ((next1 & 0x3F) << 6)
					| (next2 & 0x3F);

					b.append((char)value);
				}
			}
		} catch (EOFException e)
		{
			/* a missing terminator at the end of the stream is accepted */
		}

		return b.toString();
	}

	public static byte[] readBytes(InputStream in, int len) throws IOException 
	{
		byte[] data = new byte[len];

		for (int i = 0; i < len; i++)
		{
			int ch = in.read();
			if (ch == -1)
			{
				// Unlike the varint readers, this checks each byte itself and fails with
				// EOFException if fewer than len bytes remain.
				throw new EOFException();
			}
			data[i] = (byte)ch;
		}
		return data;
	}

	public static byte[] readAllBytes(InputStream in) throws IOException 
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		for (;;)
		{
			int ch = in.read();
			if (ch == -1)
			{
				break;
			}
			out.write(ch);
		}
		return out.toByteArray();    	
	}


	public static DescriptorBlock readDescriptor(InputStream in, DescriptorBlock target) throws IOException 
	{
		if (target == null)
		{
			throw new IllegalArgumentException("supplied DescriptorBlock cant be null");
		}

		target.readFrom(in);

		return target;
	}

	public static double readDouble(InputStream in) throws IOException
	{
		// Divides the integer by one million, giving six decimal places; e.g. 45123456 reads back
		// as 45.123456.
		return readSInt32(in) / 1000000.0;
	}
}
