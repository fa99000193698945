/*
 * Part source over a stream and a length that the caller supplies. createInputStream hands back
 * that same stream on every call, which is why isRepeatable reports false.
 */
package cn.sytarex.http.multipart;

import java.io.InputStream;

public class InputStreamPartSource implements PartSource {

  private String fileName;
  
  private java.io.InputStream data;
  
  private long length;
  
  public InputStreamPartSource(String fileName, java.io.InputStream data,long length){
    this.fileName = fileName;
    this.data = data;
    this.length = length;
  }
  @Override
  public long getLength() {
    return length;
  }

  @Override
  public String getFileName() {
    return fileName;
  }

  @Override
  public java.io.InputStream createInputStream() {
    return this.data;
  }

  @Override
  public boolean isRepeatable() {
    return false;
  }

}
