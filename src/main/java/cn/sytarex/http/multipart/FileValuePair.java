/*
 * Pairs a form field name with a File so a file can travel wherever a NameValuePair is expected.
 * getValue reports the file's name, and getFile gives the File itself. equals and hashCode use
 * exactly the same two fields, name and file, so equal pairs hash alike in sets and maps.
 */
package cn.sytarex.http.multipart;

import android.text.TextUtils;

import java.io.File;

import org.apache.http.NameValuePair;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.LangUtils;

public class FileValuePair implements NameValuePair,Cloneable {
  private final String name;
  private final File file;
  
  public FileValuePair(String name,File file){
    this.name = name;
    this.file = file;
  }
  public String getName() {
    return name;
  }
  @Override
  public String getValue() {
    return file.getName();
  }
  public File getFile(){
    return file;
  }
  
  @Override
  public String toString() {
    // Presizes the buffer: 12 is the 11 characters of "=File[path=" plus the closing "]". Name
    // "doc" with path "/a/b.txt" gives 3 + 12 + 8 = 23.
    int len = name.length();
    if (file != null) {
        len += 12 + file.getPath().length();
    }
    CharArrayBuffer buffer = new CharArrayBuffer(len);
    buffer.append(this.name);
    if (file != null) {
        buffer.append("=File[path=");
        buffer.append(file.getPath());
        buffer.append("]");
    }
    return buffer.toString();
  }
  /**
   * Determines if two name/value pairs are equal.
   *
   * @param object the object to compare this instance with.
   *
   * @return <code>true</code> if they are equal, otherwise <code>false</code>
   */
  public boolean equals(final Object object) {
      if (object == null) return false;
      if (this == object) return true;
      if (object instanceof FileValuePair) {
          FileValuePair that = (FileValuePair) object;
          // TextUtils.equals and LangUtils.equals both treat two nulls as equal, so a null name or
          // file is compared without throwing.
          return TextUtils.equals(this.name, that.name)
              && LangUtils.equals(this.file, that.file);
      } else {
          return false;
      }
  }

  /**
   * Returns the hash code of the name/value pair.
   */
  public int hashCode() {
      int hash = LangUtils.HASH_SEED;
      hash = LangUtils.hashCode(hash, this.name);
      hash =LangUtils.hashCode(hash, this.file);
      return hash;
  }
  
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

}
