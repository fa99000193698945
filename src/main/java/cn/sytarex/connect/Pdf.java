package cn.sytarex.connect;

/**
 * A shared document as it is sent in chat and to the document viewer page, as JSON. The field
 * names are the JSON keys. share_type is "cooperation" when the sender shares it to the room and
 * "share" when it is only opened for viewing.
 */
public class Pdf {
    private String file_name;
    public String file_id;
    public int png_count;
    public String base_url;
    public String share_type;
    public String file_type;

    public String getFileName() {
        return file_name;
    }

    public void setFileName(String fileName) {
        file_name = fileName;
    }
}
