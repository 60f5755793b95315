package com.cyrano.modules.bleprinter;

import static org.junit.Assert.assertEquals;

import com.android.print.sdk.PrinterInstance;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

/** Rows are laid out by bytes in the printer's encoding, GBK until set: 2 a Chinese character. */
public class PrintUtilsTest {

    @Before
    public void setUp() {
        PrintUtils.setPrinterWidthBy58(new PrinterInstance(null, null, null));
    }

    private static String rows(String text) {
        return text.replace('·', ' ');
    }

    @Test
    public void twoColumnsThatFitEndAtTheRowEdge() {
        assertEquals(Arrays.asList(rows("合计·······················12.00")), PrintUtils.printTwoData("合计", "12.00"));
    }

    @Test
    public void tooLongColumnsWrapByGbkBytes() {
        assertEquals(Arrays.asList(rows("一二三四五六七八九十一二···12.00"), rows("三四五六七八九十···········")),
                PrintUtils.printTwoData("一二三四五六七八九十一二三四五六七八九十", "12.00"));
        assertEquals(Arrays.asList(rows("一二三四五六七···abcdefghijklmn"), rows("八九十···········opqrstuvwxyz")),
                PrintUtils.printTwoData("一二三四五六七八九十", "abcdefghijklmnopqrstuvwxyz"));
    }

    @Test
    public void threeColumnsWrapTheFirstTwo() {
        assertEquals(Arrays.asList(rows("项目··········数量··········金额")), PrintUtils.printThreeData("项目", "数量", "金额"));
        assertEquals(Arrays.asList(rows("牛肉面啊····888·········98886.00"), rows("啊啊牛肉················"), rows("面啊啊啊················")),
                PrintUtils.printThreeData("牛肉面啊啊啊牛肉面啊啊啊", "888", "98886.00"));
    }

    @Test
    public void centerDataPadsBothSides() {
        assertEquals(rows("··············小店··············"), PrintUtils.printCenterData("小店"));
        PrintUtils.setPrinterWidthBy80(new PrinterInstance(null, null, null));
        assertEquals(" ".repeat(22) + "小店" + " ".repeat(22), PrintUtils.printCenterData("小店"));
    }
}
