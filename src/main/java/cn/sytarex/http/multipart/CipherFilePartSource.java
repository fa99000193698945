/*
 * Supplies a file's bytes for a multipart part after passing them through a Cipher, relying on
 * FilePartSource to open the file and name the part. createInputStream wraps the parent's stream.
 * getLength drains one such stream to count the output bytes and caches the count.
 */
package cn.sytarex.http.multipart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NullCipher;

public class CipherFilePartSource extends FilePartSource {
  /**
   * May be null; createInputStream then uses a NullCipher, so the bytes pass through unchanged.
   */
  private Cipher cipher;
  
  public CipherFilePartSource(File file,Cipher cipher) throws FileNotFoundException {
    super(file);
    this.cipher = cipher;
  }

  public CipherFilePartSource(String fileName, File file,Cipher cipher) throws FileNotFoundException {
    super(fileName,file);
    this.cipher = cipher;
  }
  
  public InputStream createInputStream() throws IOException {
    InputStream input = super.createInputStream();
    if (cipher == null){
      return new CipherInputStream(input, new NullCipher());
    }
    
    CipherInputStream cipherInputStream = new CipherInputStream(input, cipher);
    return cipherInputStream;
  }

  /**
   * -1 means not yet measured; once any value is stored it is never recomputed.
   */
  private long length = -1;
  public long getLength() {
    if (length == -1){
      // don't use available()
      // warning: this requires reading the entire stream once
    
      byte[] buffer = new byte[1024];
      int read = 0;
      int sum = 0;
      InputStream s = null;
      try {
        // Counts the cipher's output rather than the file size, because the transformed byte count
        // can differ from the file's.
        s = createInputStream();
        while ((read=s.read(buffer)) >= 0)
          sum += read;
      
        length = sum;
      } catch(IOException IOE) {
        // A read failure caches 0, so later calls return 0 without retrying.
        length = 0;
      }finally {
        try { s.close(); } catch (Exception e) {} 
      }
    }
    return length;
  }
}
