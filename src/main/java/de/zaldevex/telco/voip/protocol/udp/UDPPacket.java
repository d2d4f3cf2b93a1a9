package de.zaldevex.telco.voip.protocol.udp;

import com.elvirix.obfuscated.ClassNames;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;
import java.io.StringWriter;

import de.zaldevex.telco.util.xml.XMLAttributesWriter;
import de.zaldevex.telco.util.xml.XMLOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * base class for UDP messages between server and client
 *
 */
public abstract class UDPPacket
{
  private static final Log log = LogFactory.getLog(UDPPacket.class);
  private static XMLAttributesWriter xmlAttributesWriter = null;

  /**
   * Loads an attribute writer by class name; any failure (class missing, wrong type, no public
   * no-arg constructor) falls back to the base XMLAttributesWriter, so writeXml always has a
   * writer.
   */
  static
  {
    try
    {
      xmlAttributesWriter = (XMLAttributesWriter)Class.forName("com.elvirix.obfuscated.xm").newInstance();
    }
    catch(Exception ex)
    {
      xmlAttributesWriter = new XMLAttributesWriter();
    }
  }

  /**
   * The client id is fixed at construction; subclasses only pass it through.
   */
  protected UDPPacket(int clientId)
  {
    this.clientId = clientId;
  }
  private int clientId;

  /**
   * returns the unique client id.
   */
  public int getClientId()
  {
    return this.clientId;
  }

  /**
   * readData starts right after the header (code, then client id) and must read the body fields in
   * the same order writeData writes them.
   */
  public abstract void readData(InputStream oin) throws IOException;
  public abstract void writeData(OutputStream oout) throws IOException;

  /** returns this packets commit id */
  public abstract int getCode();

  /** creates an instance of the packet with the given commit id. */
  public static UDPPacket create(int cmd, int clientId)
  {
    // Each case must equal the getCode value of the class it builds. Unknown codes give null
    // rather than an exception.
    switch(cmd)
    {
      case 2: return new UDPWakeUp(clientId);
      case 1: return new UDPStartCall(clientId);
      default: return null;
    }
  }

  /**
   * serializes the packet and returns a byte array.
   */
  public byte[] serialize()
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    try
    {
      // Wire layout: code, then client id, both signed 32-bit, then the subclass body. parse reads
      // the same order.
      PrimitiveWriter.writeSInt32(buffer,getCode());
      PrimitiveWriter.writeSInt32(buffer,clientId);
      writeData(buffer);
    }
    catch(IOException ex)
    {
      // Only the message of the IOException is carried over.
      throw new RuntimeException(ex.getMessage());
    }

    return buffer.toByteArray();
  }

  /**
   * creates an UDPPacket instance from a given byte array.
   *
   * @param bytes byte array
   * @param len number of bytes to read from the array
   *
   * @return UDPPacket instance of the correct type
   */
  public static UDPPacket parse(byte[] bytes, int len)
  {
    // Only the first len bytes are read; anything after them in the array is ignored.
    ByteArrayInputStream in = new ByteArrayInputStream(bytes,0,len);

    try
    {
      int cmd = PrimitiveReader.readSInt32(in);
      int clientId = PrimitiveReader.readSInt32(in);
      UDPPacket pkt = UDPPacket.create(cmd,clientId);
      // Unknown code: the body bytes are left unread and the caller gets null.
      if (pkt == null)
        return null;
      pkt.readData(in);
      return pkt;
    }
    catch(IOException ex)
    {
      throw new RuntimeException(ex.getMessage());
    }
  }

  /**
   * writes the UDP packet as xml to the given stream.
   */
  public void writeXml(XMLOutputStream xout) throws IOException
  {
    xout.startTag("PTTUdpPacket");
    xout.writeAttribute("cmd",""+getCode());
    xout.writeAttribute("class", ClassNames.classNameOf(getClass()));
    xout.writeAttributes(xmlAttributesWriter,this);
    xout.endTag();
  }

  /**
   * return the packet in xml
   */
  public String toString()
  {
    StringWriter out = new StringWriter();

    try
    {
      XMLOutputStream xout = new XMLOutputStream(out);
      writeXml(xout);
      xout.close();
    }
    catch(IOException ex)
    {
      // On failure the XML written so far is still returned.
      log.error("IOException on XML String operations. OOM? ",ex);
    }

    return out.toString();
  }
}
