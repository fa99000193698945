/*
 * Describes a part's content: its byte length, its file name, a stream, and whether that stream
 * can be made again.
 */
package cn.sytarex.http.multipart;

import java.io.IOException;
import java.io.InputStream;

public interface PartSource{
  
  long getLength();
  
  String getFileName();
  
  InputStream createInputStream() throws IOException;
  
  boolean isRepeatable();
  
}
