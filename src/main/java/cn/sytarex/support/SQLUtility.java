/*
 * Builds SQL text by plain string joining: table names, column lists and conditions go in as
 * given, and only genInValue escapes its values.
 */
package cn.sytarex.support;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/**
 * SQL 语句拼接工具
 */
public class SQLUtility {

    /** 两个条件的 AND；第二个为空时只返回第一个 */
    public static String and(String selection1, String selection2) {
        if (TextUtils.isEmpty(selection2)) {
            return selection1;
        }
        // The parentheses keep each side's own OR and AND from mixing with the join, e.g. "a=1 OR
        // b=2" and "c=3" give "(a=1 OR b=2) AND (c=3)".
        return "(" + selection1 + ") AND (" + selection2 + ")";
    }

    public static void createTable(SQLiteDatabase db, String table, String columns) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
    }

    public static void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    /** IN ( ... ) 中的值列表，每个值按 SQL 字符串转义，例如 'a','b' */
    public static String genInValue(Object[] values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // A comma goes before every value but the first, and appendEscapedSQLString quotes
            // each one, so {1, "x"} gives '1','x'; an empty array gives an empty string, and a
            // null element becomes the text 'null'.
            if (sb.length() > 0) {
                sb.append(',');
            }
            DatabaseUtils.appendEscapedSQLString(sb, String.valueOf(value));
        }
        return sb.toString();
    }
}
