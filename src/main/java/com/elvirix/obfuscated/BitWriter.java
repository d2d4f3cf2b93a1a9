/*
 * Packs bit fields, most significant bit first, into a growing byte array. addBits shifts bits
 * into bitBuffer one at a time and moves each finished byte into buffer. addBytes and appendWriter
 * feed whole byte runs and a trailing part through addBits. toByteArray left-aligns any unfinished
 * byte, the same layout that BitReader.readBytes reads.
 */
package com.elvirix.obfuscated;

public class BitWriter {
  private byte[] buffer = new byte[10];
  
  /**
   * Holds the bitCount pending bits that have not yet filled a byte.
   */
  private int bitBuffer;
  private int byteCount;
  private int bitCount;
  
  public BitWriter(){
    this.reset();
  }
  
  
  public void addBits(int bits, int bitCount){
    // The value must fit in bitCount bits: with bitCount 3 only 0 to 7 pass, and 8 or a negative
    // number throws.
    if( bits>=1<<bitCount || bits<0 ){
		throw new IllegalArgumentException("addBits: "+bits+" ("+bitCount+") bits");
    }
    
    ensureCapacity(this.byteCount + (bitCount>>3) + 1);
	
    for(int i=bitCount-1; i>=0;i--){
		this.bitBuffer = this.bitBuffer<<1 | ( (bits>>i) & 0x01);
		if(++this.bitCount==8){
			this.buffer[this.byteCount++]=(byte)this.bitBuffer;
			this.bitCount = 0;
			this.bitBuffer = 0;
		}
    }
  }
  
  
  private void ensureCapacity(int minCapacity){
    byte[] tempBuffer;
    if(this.buffer.length<minCapacity){
        // Grows by doubling, keeping the bytes already written.
        tempBuffer = new byte[this.buffer.length*2];
        System.arraycopy(this.buffer, 0, tempBuffer, 0, this.buffer.length);
        this.buffer = tempBuffer;
    }
  }
  
  public void addBytes(final byte[] bytes, int bitCount){
    int srcPos = 0;
    int dstPos = bitCount >> 3;
    for(;srcPos<dstPos; srcPos++){
      this.addBits(bytes[srcPos]&0xFF,8);
    }
    
    int lastBit_to_reset = bitCount & 7; // bitCount % 8

    if(lastBit_to_reset > 0){
      this.addBits(
            ((int)(bytes[srcPos])&0xFF) >> 8-(lastBit_to_reset),
            (lastBit_to_reset)
          );
    }
  }
  
  
  public void appendWriter(BitWriter writer){
    // The other writer's finished bytes go first and its pending bits after them, so bit order is
    // kept.
    this.addBytes(writer.buffer, writer.byteCount<<3);
    this.addBits(writer.bitBuffer, writer.bitCount);
  }
  
  
  public void reset(){
      this.byteCount=0;
      this.bitCount=0;
      this.bitBuffer=0;
  }
  
  
  public byte[] toByteArray(){
    byte[] newArray = new byte[this.byteCount+(this.bitCount>0?1:0)];
    System.arraycopy(this.buffer, 0, newArray, 0, this.byteCount);
    if(this.bitCount>0){
      // Example: 3 pending bits 0b101 become the byte 0b10100000.
      newArray[this.byteCount]=(byte)(this.bitBuffer<<(8-bitCount));
    }
    return newArray;
  }
  
}
