/*
 * Encodes values in the format PrimitiveReader decodes. Integers are cut into 7-bit groups, most
 * significant first, with bit 7 set on every byte but the last. The signed writers pick a byte
 * count whose top group still holds the sign in bit 6. Strings become one to three bytes per char
 * plus a zero terminator, and doubles a signed 32-bit count of millionths. The integer writers
 * return how many bytes they wrote.
 */
package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A helper class to write primitive data types to a stream.
 * 
 */
public class PrimitiveWriter
{
	private static void writeByte(OutputStream out, int value) throws IOException 
	{       
		out.write(value);
	}

	public static void writeBoolean(OutputStream out, boolean value) throws IOException 
	{
		if (value)
		{
			writeByte(out, 1);
		}
		else
		{
			writeByte(out, 0);
		}
	}

	public static int writeUInt32(OutputStream out, int value) throws IOException 
	{
		int byteCount;

		if (value < 0)
		{
			throw new IllegalArgumentException("encode: negative uint32");
		}

		// n bytes hold 7n bits, so they cover values up to 2^(7n)-1; e.g. 200 needs 2 bytes.
		if (value <= 0x0000007F)
		{
			byteCount = 1;
		}
		else if (value <= 0x00003FFF)
		{
			byteCount = 2;
		}
		else if (value <= 0x001FFFFF)
		{
			byteCount = 3;
		}
		else if (value <= 0x0FFFFFFF)
		{
			byteCount = 4;
		}
		else if (value <= 0x7FFFFFFF)
		{
			byteCount = 5;
		}
		else
		{
			throw new IllegalArgumentException("encode: integer too big");
		}

		// E.g. 200 in two bytes: the first group 200>>7 = 1 is written as 0x81, then 200&0x7f =
		// 0x48.
		for (int i = 1; i <= byteCount; i++) 
		{
			/* extract 7 bits sections */
			int bits = (value >> ((byteCount - i) * 7)) & 0x7f;

			/* add ~BIT_7 flag if it isn't the last byte */
			if (i < byteCount)
			{
				bits = bits | 0x80;
			}

			writeByte(out, bits);
		}

		return byteCount;
	}


	public static int writeSInt32(OutputStream out, int value) throws IOException 
	{
		int byteCount;

		// Each range is -2^(7n-1) to 2^(7n-1)-1, so bit 6 of the first group carries the sign.
		// E.g. -1 is the single byte 0x7f, while 64 needs two bytes, 0x80 0x40.
		if (-0x00000040 <= value && value <= 0x0000003F)
		{
			byteCount = 1;
		}
		else if (-0x00002000 <= value && value <= 0x00001FFF)
		{
			byteCount = 2;
		}
		else if (-0x00100000 <= value && value <= 0x000FFFFF)
		{
			byteCount = 3;
		}
		else if (-0x08000000 <= value && value <= 0x07FFFFFF)
		{
			byteCount = 4;
		}
		else if (-0x80000000 <= value && value <= 0x7FFFFFFF)
		{
			byteCount = 5;
		}
		else
		{
			throw new IllegalArgumentException("encode: integer too big");
		}

		for (int i = 1; i <= byteCount; i++) 
		{
			/* extract 7 bits sections */
			int bits = (value >> ((byteCount - i) * 7)) & 0x7f;

			/* add ~BIT_7 flag if it isn't the last byte */
			if (i < byteCount)
			{
				bits = bits | 0x80;
			}

			writeByte(out, bits);
		}

		return byteCount;
	}


	public static int writeSInt64(OutputStream out, long value) throws IOException 
	{        
		int byteCount;

		if (-0x00000040 <= value && value <= 0x0000003F)
		{
			byteCount = 1;
		}
		else if (-0x00002000 <= value && value <= 0x00001FFF)
		{
			byteCount = 2;
		}
		else if (-0x00100000 <= value && value <= 0x000FFFFF)
		{
			byteCount = 3;
		}
		else if (-0x08000000 <= value && value <= 0x07FFFFFF)
		{
			byteCount = 4;
		}
		else if (-0x000000400000000L <= value && value <= 0x0000003FFFFFFFFL)
		{
			// From five bytes on, the bounds are long literals, since 2^34 and above exceed an
			// int.
			byteCount = 5;
		}
		else if (-0x000020000000000L <= value && value <= 0x00001FFFFFFFFFFL)
		{
			byteCount = 6;
		}
		else if (-0x001000000000000L <= value && value <= 0x000FFFFFFFFFFFFL)
		{
			byteCount = 7;
		}
		else if (-0x080000000000000L <= value && value <= 0x07FFFFFFFFFFFFFL)
		{
			byteCount = 8;
		}
		else if (-0x4000000000000000L <= value && value <= 0x3FFFFFFFFFFFFFFFL)
		{
			byteCount = 9;
		}
		else if (Long.MIN_VALUE <= value && value <= Long.MAX_VALUE)
		{
			byteCount = 10;
		}
		else
		{
			throw new IllegalArgumentException("encode: integer too big");
		}

		// Each group is shifted and masked on the long before narrowing to int, so high groups
		// survive the cast.
		for (int i = 1; i <= byteCount; i++) 
		{
			/* extract 7 bits sections */
			int bits = (int)((value >> ((byteCount - i) * 7)) & 0x7f);

			/* add ~BIT_7 flag if it isn't the last byte */
			if (i < byteCount)
			{
				bits = bits | 0x80;
			}

			writeByte(out, bits);
		}

		return byteCount;
	}

	public static long writeInt64(OutputStream out, long val) throws IOException 
	{        
		return writeSInt64(out, val);
	}

	public static void writeBytes(OutputStream out, byte b[]) throws IOException 
	{        
		if (b == null)
		{
			return;
		}
		// A null array writes nothing; unlike writeString, no length or terminator is added.
		for (int i = 0; i < b.length; i++)
		{
			out.write(b[i]);
		}
	}

	public static void writeBytesRange(OutputStream out, byte b[], int offset, int length) throws IOException 
	{        
		// Writes b[offset] through b[offset+length-1] one byte at a time.
		for (int i = offset; i < offset+length; i++)		
		{
			out.write(b[i]);
		}
	}

	public static void writeString(OutputStream out, String s) throws IOException 
	{        
		// A null string writes only the terminator, so it reads back as the empty string.
		if (s == null)
		{
			// terminate empty string
		}
		else
		{
			for (int i = 0; i < s.length(); i++) 
			{
				char c = s.charAt(i);
				// Each char is encoded on its own, so a surrogate pair becomes two three-byte
				// sequences, which readString decodes back into the same two chars.
				if (c <= 0x007F)
				{                                                            
					// 0xxxxxxx
					writeByte(out, c);
				}
				else if (c <= 0x07FF)
				{                                                            
					// 110xxxxx
					writeByte(out, 0xC0 | (c >> 6));
					// E.g. 0xE9 becomes 0xC3 0xA9.
					writeByte(out, 0x80 | (c & 0x3F));
				}
				else
				{	                                        	    	            
					// 1110xxxx
					writeByte(out, 0xE0 | (c >> 12));
					writeByte(out, 0x80 | ((c >> 6) & 0x3F));
					writeByte(out, 0x80 | (c & 0x3F));
				}
			}
		}

		writeByte(out, 0); //terminate the string                 
	}    

	public static int writeDescriptor(OutputStream out, DescriptorBlock descriptor) throws IOException 
	{        
		if (descriptor == null)
		{
			throw new IllegalArgumentException("supplied DescriptorBlock cant be null");
		}

		return descriptor.writeTo(out);
	}

	public static void writeDescriptors(OutputStream out, DescriptorBlock[] descriptors) throws IOException 
	{        
		// The count goes first as a uint32, 0 for a null array, then each descriptor in order. A
		// null element makes writeDescriptor throw IllegalArgumentException.
		if (descriptors == null)
		{
			writeUInt32(out, 0);
		}
		else
		{
			writeUInt32(out, descriptors.length);

			for (int i = 0; i < descriptors.length; i++)
			{
				writeDescriptor(out, descriptors[i]);
			}
		}
	}

	public static void writeDouble(OutputStream out, double d) throws IOException
	{
		// The int cast truncates toward zero and clamps values beyond the int range; e.g. 1.5 is
		// written as 1500000.
		writeSInt32(out, (int) (d * 1000000.0));
	}
}
