package net.i314.example;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.i314.net.StreamCoder;

/**
 * A caller's StreamCoder: one UTF-8 text line a packet. The end of the stream is an EOFException.
 */
public class LineCoder implements StreamCoder {
  public Object decode(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    // One byte at a time, so nothing past the newline is taken from the stream. A "\r" before the
    // newline stays in the line.
    while ((b = in.read()) != '\n') {
      // At end of stream, a partial line is dropped.
      if (b < 0)
        throw new EOFException("stream closed");
      line.write(b);
    }
    return new String(line.toByteArray(), "UTF-8");
  }

  public void encode(Object obj, OutputStream out) throws IOException {
    // null is written as "null".
    out.write((obj + "\n").getBytes("UTF-8"));
  }

  public String getProtocol() {
    return "line";
  }
}
