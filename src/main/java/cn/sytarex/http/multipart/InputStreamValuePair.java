/*
 * Carries a field name, a file name, an already open stream and its declared length, for sending
 * as a multipart part. getValue returns the file name, and getPartSource builds an
 * InputStreamPartSource from the held values.
 */
package cn.sytarex.http.multipart;

import android.text.TextUtils;

import java.io.InputStream;

import org.apache.http.NameValuePair;
import org.apache.http.util.LangUtils;

public class InputStreamValuePair implements NameValuePair,Cloneable{
  private final String name;
  private final String filename;
  private final InputStream data;
  /**
   * Neither compared in equals nor hashed, so pairs that differ only by length count as equal.
   */
  private final long length;
  public InputStreamValuePair(String name,String filename,InputStream data,long length){
    this.name = name;
    this.filename = filename;
    this.data = data;
    this.length = length;
  }
  public String getName() {
    return name;
  }
  @Override
  public String getValue() {
    return filename;
  }
  
  public PartSource getPartSource(){
    // Each call builds a new source, but every one wraps the same stream object, so reading
    // through one advances the position seen by the others.
    return new InputStreamPartSource(filename, data, length);
  }
  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder(name);
    // The suffix is added only when both the file name and the stream are set; the stream prints
    // through its own toString.
    if(filename != null && data!=null) {
        buffer.append("=File[name=");
        buffer.append(filename);
        buffer.append(", data=");
        buffer.append(data);
        buffer.append("]");
    }
    return buffer.toString();
  }
  public boolean equals(final Object object) {
      if (object == null) return false;
      if (this == object) return true;
      if (object instanceof InputStreamValuePair) {
          InputStreamValuePair that = (InputStreamValuePair) object;
          return TextUtils.equals(this.name, that.name)
              && TextUtils.equals(this.filename, that.filename)
              && LangUtils.equals(this.data, that.data);
      } else {
          return false;
      }
  }
  public int hashCode() {
      int hash = LangUtils.HASH_SEED;
      hash = LangUtils.hashCode(hash, this.name);
      hash = LangUtils.hashCode(hash, this.filename);
      hash = LangUtils.hashCode(hash, this.data);
      return hash;
  }
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

 
}
