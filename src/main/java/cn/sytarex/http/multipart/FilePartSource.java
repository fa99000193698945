/*
 * An upload part whose content is a file on disk: its length is read from the file when asked for,
 * and each createInputStream opens a new stream, so the same part can be sent more than once.
 */
package cn.sytarex.http.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 以文件为内容的上传部分，可重复读取
 */
public class FilePartSource implements PartSource {

    private final String mFileName;
    private final File mFile;

    public FilePartSource(File file) throws FileNotFoundException {
        this(file.getName(), file);
    }

    public FilePartSource(String fileName, File file) throws FileNotFoundException {
        // Directories and missing paths are refused when the part is made.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        mFileName = fileName;
        mFile = file;
    }

    @Override
    public long getLength() {
        return mFile.length();
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    @Override
    public InputStream createInputStream() throws IOException {
        return new FileInputStream(mFile);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }
}
