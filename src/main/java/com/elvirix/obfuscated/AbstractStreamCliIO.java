package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.cli.PTTCliIO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractStreamCliIO implements PTTCliIO {

  private final static Log log = LogFactory.getLog(AbstractStreamCliIO.class);

  /**
   * Once set, output stays off; the writer is never created again after a write error.
   */
  private boolean outputBroken = false;
  private BufferedReader reader = null;
  private BufferedWriter writer = null;

  /**
   * Writes a line to output and appends a newline character
   * @param line Value to be written to output
   **/
  @Override
  public void writeLine(String line){
    // NOTE: writer becomes null when broken pipe occurs.
    // This re-creates writer if it was null (and outputStream is not null)
    if( (writer==null) && (getOutputStream()!=null) && !outputBroken ) {
      writer = new BufferedWriter(new OutputStreamWriter(getOutputStream()));
    }

    // The lock is taken on a local copy, since synchronizing on a null field would throw.
    BufferedWriter currentWriter = this.writer;
    if( (currentWriter!=null) && !outputBroken ) {
      synchronized(currentWriter){
      try{
      this.writer.write(line);
      this.writer.newLine();
      this.writer.flush();
      }
      catch(IOException e){
    log.error("broken pipe. disabling output");
        writer = null;
        outputBroken = true;
      }
      }
    }
  }

  /**
   * Reads a line from input
   * @return String containing the read line. If no input stream is given, the method waits forever.
   * @throws EOFException At the end of the input, or if the waiting thread is interrupted
   * @throws IOException If reading fails
   **/
  @Override
  public String readLine() throws EOFException, IOException{
    // The reader is created once from the first non-null input stream and is reused after that.
    if( (reader==null) && (getInputStream()!=null) ) {
      reader = new BufferedReader(new InputStreamReader(getInputStream()));
    }
    BufferedReader currentReader = this.reader;
    if(currentReader!=null){
      synchronized(currentReader) {
      String line = reader.readLine();
      if (line == null) {
        throw new EOFException("end of input");
      }
      return line;
      }
    }
    else{ // no input at all
      // With no input, the caller blocks on this object until interrupted, which surfaces as
      // EOFException; null is returned only if the wait ends any other way.
      synchronized(this){
      try{
        this.wait(); // wait forever
      }
      catch(InterruptedException e){
        throw new EOFException("interrupted");
      }
      }
    }
    return null;
  }

  abstract OutputStream getOutputStream();
  abstract InputStream getInputStream();
}
