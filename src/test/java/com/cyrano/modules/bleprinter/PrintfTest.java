/*
 * Drives the printer module's printf entry point through a test Harness, the way the JS side would
 * call it, and compares the text each print produces against fixed expected receipts. Each test
 * connects a harness, sends one JSON request (type picks the slip, spec the paper width, charset
 * the encoding), then reads the output with awaitReceipt in that same charset. Row widths are
 * counted in encoded bytes, so the expected padding changes with both spec and charset. The last
 * test covers the two refusal codes.
 */
package com.cyrano.modules.bleprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrano.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** printf as the JS side calls it; each receipt is read as the printer received it ('·' is a space). */
@RunWith(RobolectricTestRunner.class)
public class PrintfTest {
    /**
     * Every receipt begins with these bracketed byte groups, the title and a blank line; the
     * bracketed hex stands for the raw bytes the printer received.
     */
    private static final String START = "[1B 40][1B 61 01][1D 21 11]小店\n\n";
    /**
     * 32 dashes, the full row width on 58mm paper.
     */
    private static final String LINE_58 = "--------------------------------\n";
    /**
     * 48 dashes, the full row width on 80mm paper.
     */
    private static final String LINE_80 = "------------------------------------------------\n";
    /**
     * Only the tail of a request: it closes both the data object and the outer object, so callers
     * prepend the keys ending in a comma.
     */
    private static final String RETURN_SLIP = "'data':{'body':{'goodsField':{'OddNumber':true,'GoodsName':true,"
            + "'SpecValue':true,'GoodsCode':true,'BarCode':true,'AuxPrice':true,'OrderAuxQty':true,'AuxQty':true,"
            + "'ItemPrice':true},'goodsList':[{'OddNumber':'D1','GoodsName':'可乐','SpecValue':'500ml',"
            + "'GoodsCode':'G1','BarCode':'690','AuxPrice':3,'OrderAuxQty':5,'OrderAuxUnit':'瓶','AuxQty':2,"
            + "'AuxUnit':'瓶','ItemPrice':6,'BarterGoodsName':'雪碧','Quantity':1,'BarterUnit':'瓶'}]}}}";

    /**
     * printf is refused on an unconnected harness (see the last test), so most tests start here.
     */
    private static Harness connected() throws Exception {
        Harness host = Harness.forTest();
        host.connect("BT-Printer", "00:11:22:33:44:55");
        return host;
    }

    /**
     * Expected rows write padding as '·' so long runs of spaces can be counted; this turns them
     * back into real spaces.
     */
    private static String rows(String text) {
        return text.replace('·', ' ');
    }

    @Test
    public void testReceiptFillsRowsOf58Or80mm() throws Exception {
        Harness host = connected();
        assertEquals(true, host.printf("{'type':0,'spec':'58','title':'小店','charset':'GBK'}").value);
        String receipt = host.awaitReceipt("GBK");
        // In GBK each Chinese character is 2 bytes, so 订单编号 (8) + 12 spaces + 12 digits fill
        // exactly 32.
        assertTrue(receipt.startsWith(START + "桌号：1号桌\n\n[1D 21 00][1B 61 00]订单编号" + " ".repeat(12) + "201507161515\n"));
        // 项目, 数量 and 金额 take 4 bytes each, plus two gaps of 10 spaces: 4+10+4+10+4 = 32.
        assertTrue(receipt.contains("\n" + LINE_58 + "[1B 45 01]项目" + " ".repeat(10) + "数量" + " ".repeat(10) + "金额\n"));
        // The label is left-aligned and the amount right-aligned: 4 + 23 + 5 = 32.
        assertTrue(receipt.contains("\n合计" + " ".repeat(23) + "53.50\n"));
        assertTrue(receipt.endsWith("[1B 61 00]备注：不要辣、不要香菜\n\n\n\n\n"));
        // No run of 33 dashes appears, so no 58mm separator runs past the row width.
        assertFalse(receipt.contains("-".repeat(33)));

        // The same connection is reused; only spec changes, and the rows widen to 48.
        host.printf("{'type':0,'spec':'80','title':'小店','charset':'GBK'}");
        receipt = host.awaitReceipt("GBK");
        assertTrue(receipt.contains("\n" + LINE_80));
        // 4 + 39 + 5 = 48 on 80mm paper.
        assertTrue(receipt.contains("\n合计" + " ".repeat(39) + "53.50\n"));
    }

    @Test
    public void charsetSetsTheBytesAndTheirRowWidths() throws Exception {
        Harness host = connected();
        host.printf("{'type':0,'spec':'80','title':'小店','charset':'UTF-8'}");
        // In UTF-8 合计 encodes to 6 bytes, so the padding drops to 37: 6 + 37 + 5 = 48.
        assertTrue(host.awaitReceipt("UTF-8").contains("\n合计" + " ".repeat(37) + "53.50\n"));
    }

    @Test
    public void shoppingSlipPrintsHeaderGoodsAndFooter() throws Exception {
        Harness host = connected();
        host.printf("{'type':1,'spec':'58','title':'小店','charset':'GBK','data':{"
                + "'header':[{'name':'单号','value':'NO1'},{'name':'件数','value':12}],"
                + "'body':{'goodsField':{'Name':true,'SpecValue':true,'GoodsCode':true,'BarCode':true,'PackageSpec':true,"
                + "'AuxPrice':true,'AuxQty':true,'AuxUnit':true,'Payables':true},"
                + "'goodsList':[{'Name':'可乐','SpecValue':'500ml','GoodsCode':'G1','BarCode':'690','PackageSpec':'1x24',"
                + "'AuxPrice':3,'AuxSalesIntegral':5,'AuxQty':2,'AuxUnit':'瓶','Payables':6,'PayableIntegral':10},"
                + "{'Name':'雪碧','AuxPrice':2.5,'AuxQty':1,'Payables':2.5}]},"
                + "'footer':[{'name':'合计','value':8.5}]}}");
        // Header pairs are spread across the full row, and the number 12 comes out as 12.0. Price,
        // quantity and subtotal get two decimals, while the footer value 8.5 is printed as given.
        // The second item has no spec, code, barcode or package fields, so it still prints its
        // rows, left blank.
        assertEquals(START + rows("购物单\n\n[1D 21 00][1B 61 00]单号·························NO1\n"
                + "件数························12.0\n" + LINE_58
                + "[1B 45 01]商品名称················商品规格\n"
                + "商品编号····条码········包装规格\n"
                + "单价··········数量/单位·····小计\n" + LINE_58
                + "[1B 45 00]可乐·······················500ml\n"
                + "G1············690···········1x24\n"
                + "3.00+5····2.00瓶····6.00+10积分\n"
                + "积分················\n" + LINE_58
                + "雪碧····························\n"
                + "································\n"
                + "2.50··········1.00··········2.50\n" + LINE_58
                + "合计·························8.5\n\n\n\n\n"), host.awaitReceipt("GBK"));
    }

    @Test
    public void goodsFieldTurnsColumnsOnAndOff() throws Exception {
        Harness host = connected();
        host.printf("{'type':2,'spec':'80','title':'小店','charset':'GBK','data':{"
                + "'body':{'goodsField':{'Name':true,'BarCode':true,'AuxQty':true},"
                + "'goodsList':[{'Name':'可乐','BarCode':'690','AuxQty':2,'AuxUnit':'瓶'}]}}}");
        // With only three goods fields turned on, each column gets a row of its own, both in the
        // bold heading and in the goods row.
        assertEquals(START + "发货单\n\n[1D 21 00][1B 61 00]" + LINE_80
                + "[1B 45 01]商品名称\n条码\n数量\n" + LINE_80
                + "[1B 45 00]可乐\n690\n2.00\n\n\n\n\n", host.awaitReceipt("GBK"));

        host.printf("{'type':1,'spec':'58','title':'小店','charset':'GBK','data':{"
                + "'body':{'goodsField':{},'goodsList':[{'Name':'可乐'}]}}}");
        // An empty goodsField leaves the heading block empty between the two separators and prints
        // nothing for the goods.
        assertEquals(START + "购物单\n\n[1D 21 00][1B 61 00]" + LINE_58 + "[1B 45 01]" + LINE_58 + "[1B 45 00]\n\n\n\n",
                host.awaitReceipt("GBK"));
    }

    @Test
    public void returnAndExchangeSlipsPrintTheirOwnColumns() throws Exception {
        Harness host = connected();
        // The return slip uses the fields OddNumber through ItemPrice and prints quantities
        // followed by their units, for example 5.00瓶.
        host.printf("{'type':3,'spec':'58','title':'小店','charset':'GBK'," + RETURN_SLIP);
        assertEquals(START + rows("退货单\n\n[1D 21 00][1B 61 00]" + LINE_58
                + "[1B 45 01]订单编号····商品名称····商品规格\n"
                + "商品编号······条码··········单价\n"
                + "购买数量······退货数量······小计\n" + LINE_58
                + "[1B 45 00]D1···········可乐·········500ml\n"
                + "G1············690···········3.00\n"
                + "5.00瓶········2.00瓶········6.00\n\n\n\n\n"), host.awaitReceipt("GBK"));

        host.printf("{'type':4,'spec':'58','title':'小店','charset':'GBK'," + RETURN_SLIP);
        // The exchange slip labels the returned goods name, and that label wraps onto a second
        // row. It also adds a row for the goods sent out, with Quantity and BarterUnit.
        assertEquals(START + rows("换货单\n\n[1D 21 00][1B 61 00]" + LINE_58
                + "[1B 45 01]订单编号····商品名称····商品规格\n"
                + "商品编号······条码··········单价\n"
                + "购买数量······换货数量······小计\n" + LINE_58
                + "[1B 45 00]D1···········可乐（换货···500ml\n"
                + "·············退回）·······\n"
                + "G1············690···········3.00\n"
                + "5.00瓶········2.00瓶········6.00\n"
                + "雪碧（换货发出）··········1.00瓶\n\n\n\n\n"), host.awaitReceipt("GBK"));
    }

    @Test
    public void printfIsRefusedWhenNotConnectedOrSpecIsNotANumber() throws Exception {
        Harness host = Harness.forTest();
        Harness.Result refused = host.printf("{'type':0,'spec':'58','title':'小店','charset':'GBK'}");
        // This code comes back without connect having been called.
        assertEquals("-1003", refused.code);
        assertEquals("请先连接打印机", refused.message);

        host.connect("BT-Printer", "00:11:22:33:44:55");
        // A spec that is not a number fails with -1004 even when the printer is connected.
        Harness.Result failed = host.printf("{'type':1,'spec':'abc','title':'小店','charset':'GBK'}");
        assertEquals("-1004", failed.code);
        assertEquals("打印失败", failed.message);
    }
}
