/*
 * Reads bit fields, most significant bit first, from the first length bytes of a byte array.
 * readBits takes bits from the current byte through takeBits and calls fillBuffer to load the next
 * byte whenever the current one runs out. readBytes builds on readBits to copy a run of bits into
 * a byte array. currentByte, mask, bitsLeft and position are shared cursor state, so calls must
 * run in stream order. Any read past length throws EOFException.
 */
package com.elvirix.obfuscated;

import java.io.EOFException;

public class BitReader {
  private byte[] data;
  private int length;
  
  private int currentByte;
  /**
   * Covers the unread low bitsLeft bits of currentByte, so currentByte only ever keeps bits not
   * yet returned.
   */
  private int mask;
  private int bitsLeft;
  private int position;
  
  

  public BitReader(final byte[] bytes, int length)
  {
    if(bytes == null)
      throw new IllegalArgumentException("bytes is null");
    
    this.data = bytes;
    this.length = length;
    this.bitsLeft = 0;
    this.position = 0;
  }  
  

  public int readBits(int bits) throws EOFException{
    if( this.bitsLeft==0){
      this.fillBuffer();
    }
    
    int value = 0;
    int current_bits;
    // The loop runs while the request is larger than what is left, draining and refilling. Reading
    // 12 bits with 3 left takes 3 and refills, takes 8 and refills, then takes the last 1. A
    // request equal to bitsLeft is served without a refill; the next call refills.
    while(bits>(current_bits=this.bitsLeft)){
      bits-=current_bits;
      value=(value << current_bits) | this.takeBits(current_bits); //copy what we got
      this.fillBuffer();
    }
    
    // append the remaining bits
    value=(value << bits) | this.takeBits(bits); //copy what we got
    
    return value;
  }
  
  private int takeBits(int bits){
    if(bits>this.bitsLeft){
      throw new IllegalStateException(); // programming error, not an exception...
    }
        
    // Example: currentByte 0b10110010, 8 left, take 3. bitsLeft becomes 5 and mask becomes 0x1F,
    // so currentByte keeps 0b10010 and the method returns 0b101.
    int _tmp = this.bitsLeft -= bits;
    int val = this.currentByte;
    this.currentByte = (this.mask = this.mask >> bits) & val;
    return val >> _tmp;
  }
  
  
  private void fillBuffer() throws EOFException{
    // The bound is length, not the array size, so reading can stop before the array ends.
    if(this.position>=this.length){
      throw new EOFException();
    }
    
    // loads the next byte into currentByte
    this.currentByte = (int)this.data[this.position++]&0xFF;
    this.mask = 0xFF;
    this.bitsLeft = 8;
  }
  
  
  /**
   * buffer needs (bitCount + 7) / 8 bytes. Full bytes are filled in order, and a trailing part is
   * left-aligned. For bitCount 13 that is one whole byte plus 5 bits shifted left by 3.
   */
  public void readBytes(byte[] buffer, int bitCount) throws EOFException{
    int srcPos = 0;
    int dstPos = bitCount >> 3;
    for(;srcPos<dstPos; srcPos++){
      buffer[srcPos] = (byte)this.readBits( 8 );
    }
    int lastBit_to_reset = bitCount & 7; // bitCount % 8
    if(lastBit_to_reset > 0){
      buffer[srcPos] = (byte)( this.readBits(lastBit_to_reset) << 8-(lastBit_to_reset) );
    }
  }
}
