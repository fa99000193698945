/*
 * Chooses one of two icons for a file name by its extension and sets it on the view.
 */
package cn.sytarex.utils;

import android.widget.ImageView;

import cn.sytarex.banhui.R;

import java.util.Locale;

/**
 * 按文件扩展名显示文件图标：图片显示图片图标，其它文档显示文档图标
 */
public class FileIconHelper {

    private static final String[] IMAGE_EXTS = {".jpg", ".jpeg", ".png", ".gif", ".bmp"};

    public static void setIcon(String fileName, ImageView view) {
        // A null name is treated as empty, and lowercasing with Locale.US lets "PHOTO.JPG" match
        // ".jpg"; a name with no match, such as "a.pdf", keeps the board icon.
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        int icon = R.mipmap.ic_file_board;
        for (String ext : IMAGE_EXTS) {
            if (name.endsWith(ext)) {
                icon = R.mipmap.ic_file_picture;
                break;
            }
        }
        view.setImageResource(icon);
    }
}
