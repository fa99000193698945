/*
 * Turns a string into lowercase, toneless pinyin one character at a time using pinyin4j.
 * Characters with no reading are kept, and ASCII capitals are lowered. The output format lives in
 * one static field, created on first use or replaced by the format passed to getStringPinYin.
 */
package cn.sytarex.service.PhontContact;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {
    /**
     * Shared by every caller in the process; a format passed to getStringPinYin replaces it for
     * all later conversions.
     */
    private static HanyuPinyinOutputFormat mFormat = null;

    public static String getCharacterPinYin(char c) {
        String[] pinyin = null;

        try {
            pinyin = PinyinHelper.toHanyuPinyinStringArray(c, getmFormat());
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }

        // 如果c不是汉字，toHanyuPinyinStringArray会返回null
        if (pinyin == null) {
            return null;
        }

        // 只取一个发音，如果是多音字，仅取第一个发音
        return pinyin[0];
    }

    public static HanyuPinyinOutputFormat getmFormat() {
        if (mFormat == null) {
            mFormat = new HanyuPinyinOutputFormat();
            mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        }
        return mFormat;
    }

    /**
     * 汉字转换为汉语拼音，大写英文字母转为小写，其他字符不变
     *
     * @param chinese
     *            汉字
     * @return 拼音
     */
    public static String getStringPinYin(String chinese, HanyuPinyinOutputFormat format) {
        // chinese must not be null, since toCharArray is called on it. Example: "Tom" has no
        // pinyin readings, so each character goes through toLowerCase and the result is "tom".
        if (format != null) {
            mFormat = format;
        }

        StringBuilder pinyinStr = new StringBuilder();
        char[] chinaList = chinese.toCharArray();
        String tempPinyin = null;

        for (int i = 0; i < chinaList.length; i++) {
            // 如果字符是中文,则将中文转为汉语拼音
            tempPinyin = getCharacterPinYin(chinese.charAt(i));
            if (tempPinyin == null) {
                // 如果字符不是中文,则将大写转为小写，小写不变
                pinyinStr.append(toLowerCase(chinese.charAt(i)));
            } else {
                pinyinStr.append(tempPinyin);
            }
        }
        return pinyinStr.toString();
    }

    /**
     * 如果字符是大写字母，转为小写，否则不变
     *
     * @return 大写字母转为小写后的字符
     */
    public static char toLowerCase(char letter) {
        if (letter >= 'A' && letter <= 'Z') {
            // Capitals shift by 'a' - 'A', which is 32, so 'Q' (81) becomes 'q' (113); only A to Z
            // change, and every other character stays as it is.
            letter += ('a' - 'A');
        }
        return letter;
    }

}
