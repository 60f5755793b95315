/*
 * Formats receipt text and sends it to a PrinterInstance held in static fields.
 * setPrinterWidthBy58 or setPrinterWidthBy80 must be called first: it stores the printer and the
 * row width that every other method reads. The column helpers measure text in bytes of the
 * printer's encoding, pad columns with spaces, and split overlong text across rows by recursion,
 * returning lines for printText(ArrayList). The byte arrays are raw commands passed to
 * selectCommand.
 */
package com.cyrano.modules.bleprinter;

import com.android.print.sdk.PrinterInstance;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class PrintUtils {
    /**
     * Static, so every caller in the process shares one printer and one row width.
     */
    private static PrinterInstance mPrinter;
    /**
     * Row width in bytes: 32 after setPrinterWidthBy58 and 48 after setPrinterWidthBy80.
     */
    private static int LINE_BYTE_SIZE = 32;
    /**
     * 复位打印机
     */
    public static final byte[] RESET = {0x1B, 0x40};
    /**
     * 左对齐
     */
    public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
    /**
     * 中间对齐
     */
    public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
    /**
     * 右对齐
     */
    public static final byte[] ALIGN_RIGHT = {0x1B, 0x61, 0x02};
    /**
     * 选择加粗模式
     */
    public static final byte[] BOLD = {0x1B, 0x45, 0x01};
    /**
     * 取消加粗模式
     */
    public static final byte[] BOLD_CANCEL = {0x1B, 0x45, 0x00};
    /**
     * 宽高加倍
     */
    public static final byte[] DOUBLE_HEIGHT_WIDTH = {0x1D, 0x21, 0x11};
    /**
     * 宽加倍
     */
    public static final byte[] DOUBLE_WIDTH = {0x1D, 0x21, 0x10};
    /**
     * 高加倍
     **/

    public static final byte[] DOUBLE_HEIGHT = {0x1D, 0x21, 0x01};
    /**
     * 标准大小
     **/
    public static final byte[] NORMAL = {0x1D, 0x21, 0x00};
    /**
     * 默认行间距
     */
    public static final byte[] LINE_SPACING_DEFAULT = {0x1B, 0x32};

    /**
     * 设置打印的最大长度，58打印纸为32个字符，80打印纸为48个字符。
     *
     * @param printer 打印机实例
     */
    public static void setPrinterWidthBy58(PrinterInstance printer) {
        mPrinter = printer;
        LINE_BYTE_SIZE = 32;
    }

    public static void setPrinterWidthBy80(PrinterInstance printer) {
        mPrinter = printer;
        LINE_BYTE_SIZE = 48;
    }

    public static void setEncoding(String encoding) {
        // Also changes the charset getBytesLength uses, so column widths follow the encoding.
        mPrinter.setEncoding(encoding);
    }

    /**
     * 打印文字
     *
     * @param text 要打印的文字
     */
    public static void printText(String text) {
        mPrinter.printText(text + "\n");
    }

    public static void printText(ArrayList<String> list) {
        if (list != null) {
            for (String str : list) {
                mPrinter.printText(str + "\n");
            }
        }
    }

    /**
     * 发送打印机指令
     *
     * @param command 指令，此指令在文件中定义成常量
     */
    public static void selectCommand(byte[] command) {
        // The bytes go to the printer unchanged; nothing is appended.
        mPrinter.sendByteData(command);
    }

    /**
     * 居中显示数据
     * 将要打印的数据居中，思想是获取要打印数据的字节数，然后获取要打印数据前后应添加的空格数
     * 注意：58mm的打印机一行字节数32，80的打印机一行字节数48
     *
     * @param text 要打印的文本数据
     */
    public static String printCenterData(String text) {
        // Only builds the string; nothing is printed. Width 32 with 10 bytes of text gives 11
        // spaces on each side, 32 bytes in all. With 11 bytes of text the padding is 10 per side,
        // giving 31 bytes. Text longer than the row makes needSize negative, so it comes back
        // unpadded.
        StringBuilder sb = new StringBuilder();
        int size = getBytesLength(text);
        //获取要需要添加空格的位数
        int needSize = (LINE_BYTE_SIZE - size) / 2;
        //填充空格
        for (int i = 0; i < needSize; i++) {
            sb.append(" ");
        }
        sb.append(text);
        //填充空格
        for (int i = 0; i < needSize; i++) {
            sb.append(" ");
        }
        //输出
        return sb.toString();
    }

    /**
     * Lays out a left column of size1 bytes, a 2-space gap and a right column. If either side is
     * too long, each side's longest fitting prefix goes on this row and the rest recurses. A side
     * that already fit is printed whole on the first row and left blank on later rows.
     */
    public static ArrayList<String> getTwoData(ArrayList<String> list, String text1, int size1, String text2, int size2) {
        //定义一个返回值
        if (list == null) {
            list = new ArrayList<>();
        }
        StringBuilder stringBuilder = new StringBuilder();
        //计算两个字符串的字节数
        int lengthForGbk1 = getBytesLength(text1);
        int lengthForGbk2 = getBytesLength(text2);
        if (lengthForGbk1 <= size1 && lengthForGbk2 <= size2) {
            stringBuilder.append(text1);
            // Padding of size1 - length + 2 makes the right column always start at byte size1 + 2.
            for (int i = 0; i < size1 - lengthForGbk1 + 2; i++) {
                stringBuilder.append(" ");
            }
            stringBuilder.append(text2);
            list.add(stringBuilder.toString());
        } else {
            String maxLeft = text1, maxRight = text2;
            if (lengthForGbk1 > size1) {
                String maxLeftGBK = text1;
                int count = getStrMaxLength(maxLeftGBK, size1);
                // getStrMaxLength returns the full length when no prefix is short enough, so the
                // whole text lands on this row and no remainder is left.
                if (count > 0) {
                    maxLeft = maxLeftGBK.substring(0, count);
                    maxLeftGBK = maxLeftGBK.substring(count);
                    text1 = maxLeftGBK;
                } else {
                    text1 = "";
                }
            } else {
                text1 = "";
            }
            if (lengthForGbk2 > size2) {
                String maxRightGbk = text2;
                int count = getStrMaxLength(maxRightGbk, size2);
                if (count > 0) {
                    maxRight = maxRightGbk.substring(0, count);
                    maxRightGbk = maxRightGbk.substring(count);
                    text2 = maxRightGbk;
                } else {
                    text2 = "";
                }
            } else {
                text2 = "";
            }
            //计算左边字符串的字节数
            int left = getBytesLength(maxLeft);
            //填入容器
            stringBuilder.append(maxLeft);
            for (int i = 0; i < size1 - left + 2; i++) {
                stringBuilder.append(" ");
            }
            stringBuilder.append(maxRight);
            list.add(stringBuilder.toString());
            // Each call removes at least one character from any overlong side, so the recursion
            // ends.
            if (!text1.isEmpty() || !text2.isEmpty()) {
                return getTwoData(list, text1, size1, text2, size2);
            } else {
                return list;
            }
        }
        return list;
    }

    /**
     * 对getTwoData的封装，按每行字节数分配左右两列的宽度
     *
     * @param data1 左边字符串
     * @param data2 右边字符串
     */
    public static ArrayList<String> printTwoData(String data1, String data2) {
        // With a 32-byte row, "Total" and "12.00" (5 bytes each) fit: the left width becomes 25
        // and the row is "Total", 22 spaces and "12.00", so the right text ends at the row's edge.
        // If they don't fit, each side is capped at 15 when both are long; a long left side alone
        // gets 32 - size2 - 2, and the right side takes what remains.
        int size1 = getBytesLength(data1);
        int size2 = getBytesLength(data2);
        ArrayList<String> list;
        if (size1 + size2 + 2 > LINE_BYTE_SIZE) {
            int size = (LINE_BYTE_SIZE - 2) / 2;
            if (size1 > size) {
                if (size2 > size) {
                    size1 = size;
                } else {
                    size1 = LINE_BYTE_SIZE - size2 - 2;
                }
            }
            list = getTwoData(null, data1, size1, data2, LINE_BYTE_SIZE - size1 - 2);
        } else {
            list = getTwoData(null, data1, LINE_BYTE_SIZE - size2 - 2, data2, size2);
        }
        return list;
    }

    /**
     * 实现 data1和data3左右对齐,data2居中对齐
     *
     * @param ArrList 已有的行列表，为空时新建
     * @param data1   左侧数据
     * @param size1   左侧数据长度
     * @param data2   中间数据
     * @param size2   中间数据长度
     * @param data3   右侧数据
     * @param size3   右侧数据长度
     * @return 拼接好的行列表
     */
    public static ArrayList<String> getThreeData(ArrayList<String> ArrList, String data1, int size1, String data2, int size2, String data3, int size3) {
        //定义一个返回值
        ArrayList<String> arrayList;
        if (ArrList == null) {
            arrayList = new ArrayList<>();
        } else {
            arrayList = ArrList;
        }
        StringBuilder stringBuilder = new StringBuilder();
        //计算两个字符串的字节数
        int gbkLen1 = getBytesLength(data1);
        int gbkLen2 = getBytesLength(data2);
        if (gbkLen1 <= size1 && gbkLen2 <= size2) {
            stringBuilder.append(data1);
            for (int i = 0; i < size1 - gbkLen1 + 2; i++) {
                stringBuilder.append(" ");
            }

            stringBuilder.append(data2);
            for (int i = 0; i < size2 - gbkLen2 + 2; i++) {
                stringBuilder.append(" ");
            }

            stringBuilder.append(data3);

            arrayList.add(stringBuilder.toString());
        } else {
            String text1 = data1, text2 = data2, text3 = data3;
            if (gbkLen1 > size1) {
                String maxLeftGBK = data1;
                int count = getStrMaxLength(maxLeftGBK, size1);
                if (count > 0) {
                    text1 = maxLeftGBK.substring(0, count);
                    maxLeftGBK = maxLeftGBK.substring(count);
                    data1 = maxLeftGBK;
                } else {
                    data1 = "";
                }
            } else {
                data1 = "";
            }

            if (gbkLen2 > size2) {
                String maxRightGbk = data2;
                int count = getStrMaxLength(maxRightGbk, size2);
                if (count > 0) {
                    text2 = maxRightGbk.substring(0, count);
                    maxRightGbk = maxRightGbk.substring(count);
                    data2 = maxRightGbk;
                } else {
                    data2 = "";
                }
            } else {
                data2 = "";
            }
            // The right column is printed whole on the first row only; later rows leave it off.
            data3 = "";
            //计算左边和中间字符串的字节数
            int left = getBytesLength(text1);
            int mid = getBytesLength(text2);

            //填入容器
            stringBuilder.append(text1);
            for (int i = 0; i < size1 - left + 2; i++) {
                stringBuilder.append(" ");
            }

            stringBuilder.append(text2);
            for (int i = 0; i < size2 - mid + 2; i++) {
                stringBuilder.append(" ");
            }

            stringBuilder.append(text3);
            arrayList.add(stringBuilder.toString());

            if (!data1.isEmpty() || !data2.isEmpty() || !data3.isEmpty()) {
                return getThreeData(arrayList, data1, size1, data2, size2, data3, size3);
            } else {
                return arrayList;
            }
        }
        return arrayList;
    }

    /**
     * 实现data1和data3左右对齐,data2居中对齐
     *
     * @param data1 左侧数据
     * @param data2 中间数据
     * @param data3 右侧数据
     */
    public static ArrayList<String> printThreeData(String data1, String data2, String data3) {
        // Example with a 32-byte row and a 4-byte data3: (32 - 4 - 4) / 2 = 12, so the row is 12 +
        // 2 + 12 + 2 + 4 = 32 bytes. With a 5-byte data3 each width is 11 and the row totals 31.
        int maxLen = LINE_BYTE_SIZE;
        int gbkLen3 = getBytesLength(data3);
        int averageLen = (maxLen - gbkLen3 - 4) / 2;
        return getThreeData(null, data1, averageLen, data2, averageLen, data3, gbkLen3);
    }

    /**
     * 计算字符串按打印机编码转化后的字节数
     *
     * @param str 要计算的字符传
     * @return 这个字符串占的字节数
     */
    private static int getBytesLength(String str) {
        // Null or empty gives 0 without touching mPrinter. Other text is encoded with the
        // printer's charset, so multi-byte characters count as more than one.
        int res = 0;
        if (str != null && !str.isEmpty()) {
            res = str.getBytes(Charset.forName(mPrinter.getEncoding())).length;
        }
        return res;
    }

    /**
     * 获取字节数小于容量上限的最长前缀的长度
     *
     * @param str       一串字符串
     * @param maxLength 字节数的容量上限
     * @return 前缀在整个字符串中的结束位置，没有满足条件的前缀时返回整个字符串的长度
     */

    private static int getStrMaxLength(String str, int maxLength) {
        // Tries prefix lengths from the whole string downward and returns the first whose byte
        // count is strictly below maxLength. For "ABCDE" with a maximum of 3, lengths 5, 4 and 3
        // fail and 2 is returned. Null or empty gives 0.
        int length = 0;
        if (str != null && !str.isEmpty()) {
            int max = str.length();
            length = max;
            while (max > 0) {
                if (getBytesLength(str.substring(0, max)) < maxLength) {
                    length = max;
                    break;
                }
                max--;
            }
        }
        return length;
    }
}
