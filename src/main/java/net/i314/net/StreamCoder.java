package net.i314.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Title: i314.net</p>
 *
 * <p>Description: StreamCoder为InputStream提供解码功能，为OutputStream提供编码功能。
 * </p>
 */
public interface StreamCoder {
  /**
   * decode，如果本次调用没有读到相应的数据包，则返回为null。
   * @param in InputSteam
   * @return Object
   */
  public Object decode(InputStream in) throws IOException;

  /**
   * encode
   * @param obj Object
   */
  public void encode(Object obj,OutputStream out) throws IOException;

  /**
   * getProtocol
   * @return String
   */
  public String getProtocol();
}
