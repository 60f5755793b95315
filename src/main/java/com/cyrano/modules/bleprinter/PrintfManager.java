/*
 * Prints shop receipts on a Bluetooth receipt printer for a React Native app through one shared
 * PrintfManager instance. A device is opened with openPrinter or defaultConnection, which build a
 * PrinterInstance bound to mHandler. mHandler then receives the printer's status messages, updates
 * the connected and connecting flags, sends a "ble_connect" event to JavaScript and notifies
 * registered listeners. printfPage and printfTest read their options on the calling thread and
 * then format the receipt on the application's cached thread pool through the static PrintUtils
 * helpers. A printer must be set before printing, because each job hands mPrinter to PrintUtils
 * only through its width setup call.
 */
package com.cyrano.modules.bleprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.print.sdk.PrinterInstance;
import com.cyrano.MainApplication;
import com.cyrano.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Process-wide singleton that holds the current printer, its connection state and the listeners;
 * instances come only from getInstance, because the constructor is private.
 */
public class PrintfManager {

    /**
     * Optional single callback, run only from the 101 branch of mHandler; setting a new one
     * replaces the previous one.
     */
    private ConnectSuccess connectSuccess;

    /**
     * Application context taken from the first ReactApplicationContext passed to getInstance; used
     * to read and write the saved device and to load the message strings.
     */
    protected Context context;

    /**
     * React context kept from the first getInstance call and used as the target of every
     * "ble_connect" event that mHandler sends.
     */
    protected ReactApplicationContext reactContext;

    /**
     * Listeners notified by mHandler after every printer message, in the order they were added;
     * the list accepts duplicates, so a listener added twice is called twice.
     */
    protected List<BluetoothChangLister> bluetoothChangListerList = new ArrayList<>();

    /**
     * Appends without checking for an existing entry; call this outside a chang callback, because
     * mHandler iterates this ArrayList and a change during iteration throws
     * ConcurrentModificationException.
     */
    public void addBluetoothChangLister(BluetoothChangLister bluetoothChangLister) {
        bluetoothChangListerList.add(bluetoothChangLister);
    }

    /**
     * Current printer connection; it is replaced by openPrinter and defaultConnection, set to null
     * by disConnect, and read by the print jobs when they set the width.
     */
    protected PrinterInstance mPrinter;

    /**
     * Becomes true only in the 101 branch of mHandler and false only in disConnect; isConnect
     * reports this flag, not the live socket.
     */
    private boolean isHasPrinter = false;

    /**
     * Volatile because it is written on pool threads and the handler thread and read through
     * isCONNECTING; set by connection() and cleared after every handler message.
     */
    private volatile boolean CONNECTING = false;

    /**
     * Private so the holder's static field is the only instance.
     */
    private PrintfManager() {
    }

    /**
     * Returns the holder's instance, which is created when PrintfManagerHolder is first used; the
     * context fields are filled only while they are still null, so the first caller's contexts
     * stay for the life of the process and later arguments are ignored.
     */
    public static PrintfManager getInstance(ReactApplicationContext reactContext) {
        if (PrintfManagerHolder.instance.context == null) {
            PrintfManagerHolder.instance.context = reactContext.getApplicationContext();
        }
        if(PrintfManagerHolder.instance.reactContext == null){
            PrintfManagerHolder.instance.reactContext = reactContext;
        }
        return PrintfManagerHolder.instance;
    }

    /**
     * Replaces the printer reference without closing the previous one; openPrinter and
     * defaultConnection both go through here or assign the field directly.
     */
    public void setPrinter(PrinterInstance mPrinter) {
        this.mPrinter = mPrinter;
    }

    /**
     * Marks a connection attempt as in progress before opening it, so isCONNECTING is true until
     * mHandler handles the next message; it does nothing when no printer is set.
     */
    public void connection() {
        if (mPrinter != null) {
            CONNECTING = true;
            mPrinter.openConnection();
        }
    }


    /**
     * Stores the callback that the 101 branch of mHandler will invoke.
     */
    public void setConnectSuccess(ConnectSuccess connectSuccess) {
        this.connectSuccess = connectSuccess;
    }

    /**
     * A null argument returns at once; otherwise only the first equal entry is removed, so a
     * listener added twice stays registered once.
     */
    public void removeBluetoothChangLister(BluetoothChangLister bluetoothChangLister) {
        if (bluetoothChangLister == null) {
            return;
        }
        if (bluetoothChangListerList.contains(bluetoothChangLister)) {
            bluetoothChangListerList.remove(bluetoothChangLister);
        }
    }

    /**
     * Runs the whole open sequence on the cached thread pool, so the call returns before any
     * connection exists; mDevice is captured by the Runnable and must not be null.
     */
    public void openPrinter(BluetoothDevice mDevice) {
        MainApplication.getInstance().getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                //保存打印贴蓝牙设备
                saveBluetoothDevices(mDevice.getName(), mDevice.getAddress());
                // The device is saved before the printer is built and opened, so mHandler already
                // reads this device's name and address when it reports the result of the
                // connection.
                setPrinter(new PrinterInstance(context, mDevice, mHandler));
                connection();
            }
        });
    }

    /**
     * Stores the name and address through SharedPreferencesManager; defaultConnection reads the
     * address later and mHandler reads both to label its events.
     */
    public void saveBluetoothDevices(String name, String address) {
        SharedPreferencesManager.saveBluetoothName(context, name);
        SharedPreferencesManager.saveBluetoothAddress(context, address);
    }

    /**
     * Reflects isHasPrinter only, so it may still be true for a short time after disConnect was
     * called, until the pool thread runs.
     */
    public boolean isConnect() {
        return isHasPrinter;
    }

    /**
     * Asynchronous: the saved device is overwritten with empty values, the flag is cleared and the
     * printer closed on a pool thread, so none of this is visible yet when the method returns.
     */
    public void disConnect() {
        MainApplication.getInstance().getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Clearing the saved values means a later defaultConnection call no longer finds
                // this device's address in storage.
                saveBluetoothDevices("", "");
                isHasPrinter = false;
                if (mPrinter != null) {
                    mPrinter.closeConnection();
                    mPrinter = null;
                }
            }
        });
    }


    /**
     * True from connection() until mHandler has handled the next message of any code.
     */
    public boolean isCONNECTING() {
        return CONNECTING;
    }

    /**
     * Reconnects to the saved address if it is among the bonded devices; it returns quietly when
     * nothing is saved or nothing matches, and unlike connection() it leaves CONNECTING false
     * during the attempt.
     */
    public void defaultConnection() {
        String bluetoothAddress = SharedPreferencesManager.getBluetoothAddress(context);
        if (bluetoothAddress == null) {
            return;
        }
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only already paired devices are searched, so a saved printer that has been unpaired is
        // not reopened; the first match wins and ends the method.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getAddress().equals(bluetoothAddress)) {
                mPrinter = new PrinterInstance(context, device, mHandler);
                mPrinter.openConnection();
                return;
            }
        }
    }

    /**
     * Builds a receipt from a JavaScript map with spec, title, charset, type and data keys; data
     * can hold a header array, a body map and a footer array, and each part is printed only when
     * present, in that order.
     */
    public void printfPage(final ReadableMap readMap) {
        if (readMap == null)
            return;
        // Parsed on the caller's thread, so a spec that is not a whole number throws
        // NumberFormatException before any job is queued; any number other than 58, such as 76,
        // selects the 80 layout.
        final int spec = Integer.parseInt(readMap.getString("spec"));//打印小票宽度
        final String title = readMap.getString("title");//小票标题
        final String charset = readMap.getString("charset");//字符集
        final int type = readMap.getInt("type");// 小票类型：2:发货单、3:退货单、4：换货单，其他为购物单
        final ReadableMap data = readMap.getMap("data");//打印数据
        // The remaining work runs on the pool, so several print calls may be in progress at once
        // and the method returns before anything prints.
        MainApplication.getInstance().getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // This is the only call that receives mPrinter; the later PrintUtils calls take no
                // printer argument, so the width setup must come first.
                if (spec == 58) {
                    PrintUtils.setPrinterWidthBy58(mPrinter);
                } else {
                    PrintUtils.setPrinterWidthBy80(mPrinter);
                }
                // A null or empty charset skips setEncoding for this job.
                if (charset != null && !charset.isEmpty()) {
                    PrintUtils.setEncoding(charset);
                }
                // Resets the printer first so styles left by an earlier job do not carry into this
                // title; a null title prints as the text "null" through string concatenation.
                PrintUtils.selectCommand(PrintUtils.RESET);
                PrintUtils.selectCommand(PrintUtils.ALIGN_CENTER);
                PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT_WIDTH);
                PrintUtils.printText(title + "\n");

                // The default subtitle covers every type except 2, 3 and 4, so unknown types print
                // as the default kind.
                String subTitle = "购物单";
                if (type == 4) {
                    subTitle = "换货单";
                } else if (type == 3) {
                    subTitle = "退货单";
                } else if (type == 2) {
                    subTitle = "发货单";
                }

                PrintUtils.printText(subTitle + "\n");
                PrintUtils.selectCommand(PrintUtils.NORMAL);
                PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);

                // Each header entry is printed as a two-column name and value row, with no rule
                // before the header block.
                if (data != null && data.hasKey("header")) {
                    ReadableArray header = data.getArray("header");
                    if (header != null && header.size() > 0) {
                        for (int i = 0; i < header.size(); i++) {
                            ReadableMap headerData = header.getMap(i);
                            // A numeric value goes through getDouble and string concatenation, so
                            // 12 prints as "12.0" and 3.5 as "3.5"; any other type is read with
                            // getString.
                            PrintUtils.printText(PrintUtils.printTwoData(
                                    headerData.getString("name"),
                                    headerData.getType("value") == ReadableType.Number ? headerData.getDouble("value") + "" : headerData.getString("value")));
                        }
                    }
                }


                // Both goodsField and goodsList must exist in the body, or the whole goods
                // section, including its rules, is skipped.
                if (data != null && data.hasKey("body")) {
                    ReadableMap body = data.getMap("body");
                    // goodsField holds boolean flags that choose which columns appear; a missing
                    // flag counts as false, so an empty goodsField prints rules and item
                    // separators with no columns.
                    if (body != null && body.hasKey("goodsField") && body.hasKey("goodsList")) {
                        ReadableMap goodsField = body.getMap("goodsField");
                        ReadableArray goodsList = body.getArray("goodsList");
                        // 商品项
                        if (spec == 58) {
                            printLineBy58();
                        } else {
                            printLineBy80();
                        }
                        // Column titles are printed bold, and BOLD_CANCEL is sent before the item
                        // rows.
                        PrintUtils.selectCommand(PrintUtils.BOLD);
                        // Types 3 and 4 use the return and exchange layout; every other type, 2
                        // included, uses this sales layout.
                        if (type != 3 && type != 4) {
                            // 购物单、发货单
                            boolean Name = false;
                            boolean SpecValue = false;
                            boolean GoodsCode = false;
                            boolean BarCode = false;
                            boolean PackageSpec = false;
                            boolean AuxPrice = false;
                            boolean AuxQty = false;
                            boolean AuxUnit = false;
                            boolean Payables = false;

                            // In this layout the column title rows are built from three groups of
                            // flags: name and spec, then code, barcode and package spec, then
                            // price, quantity or unit, and subtotal.
                            if (goodsField.hasKey("Name")) {
                                Name = goodsField.getBoolean("Name");
                            }
                            if (goodsField.hasKey("SpecValue")) {
                                SpecValue = goodsField.getBoolean("SpecValue");
                            }
                            // In each group, all flags on gives three columns, two on gives two
                            // columns, one on gives plain text, and none on prints nothing; for
                            // example, Name on and SpecValue off prints only the name title.
                            if (Name && SpecValue) {
                                PrintUtils.printText(PrintUtils.printTwoData("商品名称", "商品规格"));
                            } else if (Name) {
                                PrintUtils.printText("商品名称");
                            } else if (SpecValue) {
                                PrintUtils.printText("商品规格");
                            }

                            if (goodsField.hasKey("GoodsCode")) {
                                GoodsCode = goodsField.getBoolean("GoodsCode");
                            }
                            if (goodsField.hasKey("BarCode")) {
                                BarCode = goodsField.getBoolean("BarCode");
                            }
                            if (goodsField.hasKey("PackageSpec")) {
                                PackageSpec = goodsField.getBoolean("PackageSpec");
                            }
                            // The order of these checks matters: the three-flag and two-flag cases
                            // must be tested before the single-flag cases, or a row with two
                            // columns would print only one.
                            if (GoodsCode && BarCode && PackageSpec) {
                                PrintUtils.printText(PrintUtils.printThreeData("商品编号", "条码", "包装规格"));
                            } else if (GoodsCode && BarCode && !PackageSpec) {
                                PrintUtils.printText(PrintUtils.printTwoData("商品编号", "条码"));
                            } else if (GoodsCode && !BarCode && PackageSpec) {
                                PrintUtils.printText(PrintUtils.printTwoData("商品编号", "包装规格"));
                            } else if (!GoodsCode && BarCode && PackageSpec) {
                                PrintUtils.printText(PrintUtils.printTwoData("条码", "包装规格"));
                            } else if (GoodsCode) {
                                PrintUtils.printText("商品编号");
                            } else if (BarCode) {
                                PrintUtils.printText("条码");
                            } else if (PackageSpec) {
                                PrintUtils.printText("包装规格");
                            }

                            if (goodsField.hasKey("AuxPrice")) {
                                AuxPrice = goodsField.getBoolean("AuxPrice");
                            }
                            if (goodsField.hasKey("AuxQty")) {
                                AuxQty = goodsField.getBoolean("AuxQty");
                            }
                            if (goodsField.hasKey("AuxUnit")) {
                                AuxUnit = goodsField.getBoolean("AuxUnit");
                            }
                            if (goodsField.hasKey("Payables")) {
                                Payables = goodsField.getBoolean("Payables");
                            }

                            // Quantity and unit share one column whose title depends on which of
                            // the two is on; with both off, the title is empty and the column is
                            // left out of the rows below.
                            String qtyName = AuxQty && AuxUnit ? "数量/单位" : (AuxQty ? "数量" : (AuxUnit ? "单位" : ""));
                            // The price, quantity and subtotal row follows the same rule, and
                            // AuxQty or AuxUnit counts as one column; price and subtotal alone
                            // give two columns.
                            if (AuxPrice && (AuxQty || AuxUnit) && Payables) {
                                PrintUtils.printText(PrintUtils.printThreeData("单价", qtyName, "小计"));
                            } else if (AuxPrice && (AuxQty || AuxUnit) && !Payables) {
                                PrintUtils.printText(PrintUtils.printTwoData("单价", qtyName));
                            } else if (AuxPrice && (!AuxQty && !AuxUnit) && Payables) {
                                PrintUtils.printText(PrintUtils.printTwoData("单价", "小计"));
                            } else if (!AuxPrice && (AuxQty || AuxUnit) && Payables) {
                                PrintUtils.printText(PrintUtils.printTwoData(qtyName, "小计"));
                            } else if (AuxPrice) {
                                PrintUtils.printText("单价");
                            } else if (AuxQty || AuxUnit) {
                                PrintUtils.printText(qtyName);
                            } else if (Payables) {
                                PrintUtils.printText("小计");
                            }

                            // 具体商品
                            if (spec == 58) {
                                printLineBy58();
                            } else {
                                printLineBy80();
                            }
                            // The item rows below reuse exactly the same flag checks as the
                            // titles, so every value sits under its column title.
                            PrintUtils.selectCommand(PrintUtils.BOLD_CANCEL);
                            // An empty or missing goodsList prints only the column titles and the
                            // rule below them.
                            if (goodsList != null && goodsList.size() > 0) {
                                for (int i = 0; i < goodsList.size(); i++) {
                                    ReadableMap item = goodsList.getMap(i);
                                    String Name1 = "";
                                    String SpecValue1 = "";
                                    String GoodsCode1 = "";
                                    String BarCode1 = "";
                                    String PackageSpec1 = "";
                                    String AuxUnit1 = "";
                                    // Values missing from an item default to empty text or zero,
                                    // so a missing price still prints as 0.00 when its column is
                                    // on.
                                    Double AuxPrice1 = 0D;
                                    Integer AuxSalesIntegral1 = 0;
                                    Double AuxQty1 = 0D;
                                    Double Payables1 = 0D;
                                    Integer PayableIntegral1 = 0;

                                    if (item.hasKey("Name")) {
                                        Name1 = item.getString("Name");
                                    }
                                    if (item.hasKey("SpecValue")) {
                                        SpecValue1 = item.getString("SpecValue");
                                    }
                                    if (item.hasKey("GoodsCode")) {
                                        GoodsCode1 = item.getString("GoodsCode");
                                    }
                                    if (item.hasKey("BarCode")) {
                                        BarCode1 = item.getString("BarCode");
                                    }
                                    if (item.hasKey("PackageSpec")) {
                                        PackageSpec1 = item.getString("PackageSpec");
                                    }
                                    if (item.hasKey("AuxUnit")) {
                                        AuxUnit1 = item.getString("AuxUnit");
                                    }

                                    if (item.hasKey("AuxPrice")) {
                                        AuxPrice1 = item.getDouble("AuxPrice");
                                    }
                                    if (item.hasKey("AuxSalesIntegral")) {
                                        AuxSalesIntegral1 = item.getInt("AuxSalesIntegral");
                                    }
                                    if (item.hasKey("AuxQty")) {
                                        AuxQty1 = item.getDouble("AuxQty");
                                    }
                                    if (item.hasKey("Payables")) {
                                        Payables1 = item.getDouble("Payables");
                                    }
                                    if (item.hasKey("PayableIntegral")) {
                                        PayableIntegral1 = item.getInt("PayableIntegral");
                                    }
                                    // The row choices mirror the title rows above, selected by the
                                    // same flags taken from goodsField.
                                    if (Name && SpecValue) {
                                        PrintUtils.printText(PrintUtils.printTwoData(Name1, SpecValue1));
                                    } else if (Name) {
                                        PrintUtils.printText(Name1);
                                    } else if (SpecValue) {
                                        PrintUtils.printText(SpecValue1);
                                    }

                                    if (GoodsCode && BarCode && PackageSpec) {
                                        PrintUtils.printText(PrintUtils.printThreeData(GoodsCode1, BarCode1, PackageSpec1));
                                    } else if (GoodsCode && BarCode && !PackageSpec) {
                                        PrintUtils.printText(PrintUtils.printTwoData(GoodsCode1, BarCode1));
                                    } else if (GoodsCode && !BarCode && PackageSpec) {
                                        PrintUtils.printText(PrintUtils.printTwoData(GoodsCode1, PackageSpec1));
                                    } else if (!GoodsCode && BarCode && PackageSpec) {
                                        PrintUtils.printText(PrintUtils.printTwoData(BarCode1, PackageSpec1));
                                    } else if (GoodsCode) {
                                        PrintUtils.printText(GoodsCode1);
                                    } else if (BarCode) {
                                        PrintUtils.printText(BarCode1);
                                    } else if (PackageSpec) {
                                        PrintUtils.printText(PackageSpec1);
                                    }

                                    // Amounts use two decimals, and points are appended only when
                                    // they are above zero; for example, price 12.5 with 30 points
                                    // gives "12.50+30积分", and with 0 points gives "12.50".
                                    String AuxPriceStr = String.format("%.2f", AuxPrice1) + (AuxSalesIntegral1 > 0 ? "+" + AuxSalesIntegral1 + "积分" : "");
                                    // With AuxQty and AuxUnit both on, the amount and unit are
                                    // joined without a space, so 2 and "kg" give "2.00kg"; with
                                    // only AuxUnit on, only the unit text is shown.
                                    String AuxQtyStr = AuxQty && AuxUnit ? String.format("%.2f", AuxQty1) + AuxUnit1 : (AuxQty ? String.format("%.2f", AuxQty1) : (AuxUnit ? AuxUnit1 : ""));
                                    // Built like the price text, from Payables and
                                    // PayableIntegral, so 25 with 10 points gives "25.00+10积分".
                                    String PayablesStr = String.format("%.2f", Payables1) + (PayableIntegral1 > 0 ? "+" + PayableIntegral1 + "积分" : "");
                                    if (AuxPrice && (AuxQty || AuxUnit) && Payables) {
                                        PrintUtils.printText(PrintUtils.printThreeData(AuxPriceStr, AuxQtyStr, PayablesStr));
                                    } else if (AuxPrice && (AuxQty || AuxUnit) && !Payables) {
                                        PrintUtils.printText(PrintUtils.printTwoData(AuxPriceStr, AuxQtyStr));
                                    } else if (AuxPrice && (!AuxQty && !AuxUnit) && Payables) {
                                        PrintUtils.printText(PrintUtils.printTwoData(AuxPriceStr, PayablesStr));
                                    } else if (!AuxPrice && (AuxQty || AuxUnit) && Payables) {
                                        PrintUtils.printText(PrintUtils.printTwoData(AuxQtyStr, PayablesStr));
                                    } else if (AuxPrice) {
                                        PrintUtils.printText(AuxPriceStr);
                                    } else if (AuxQty || AuxUnit) {
                                        PrintUtils.printText(AuxQtyStr);
                                    } else if (Payables) {
                                        PrintUtils.printText(PayablesStr);
                                    }

                                    // A rule is printed between items but not after the last one;
                                    // the footer starts with its own rule.
                                    if (i < goodsList.size() - 1) {
                                        if (spec == 58) {
                                            printLineBy58();
                                        } else {
                                            printLineBy80();
                                        }
                                    }
                                }
                            }

                        } else {
                            // 换货单、退货单
                            boolean OddNumber = false;
                            // The return and exchange layout uses its own flags: order number,
                            // goods name and spec; then code, barcode and unit price; then ordered
                            // quantity, returned or exchanged quantity, and line total.
                            boolean GoodsName = false;
                            boolean SpecValue = false;
                            boolean GoodsCode = false;
                            boolean BarCode = false;
                            boolean AuxPrice = false;
                            boolean OrderAuxQty = false;
                            boolean AuxQty = false;
                            boolean ItemPrice = false;

                            if (goodsField.hasKey("OddNumber")) {
                                OddNumber = goodsField.getBoolean("OddNumber");
                            }
                            if (goodsField.hasKey("GoodsName")) {
                                GoodsName = goodsField.getBoolean("GoodsName");
                            }
                            if (goodsField.hasKey("SpecValue")) {
                                SpecValue = goodsField.getBoolean("SpecValue");
                            }

                            // The same column rule applies: three flags on gives three columns,
                            // two gives two, one gives plain text; for example, OddNumber and
                            // SpecValue on with GoodsName off gives order number and spec in two
                            // columns.
                            if (OddNumber && GoodsName && SpecValue) {
                                PrintUtils.printText(PrintUtils.printThreeData("订单编号", "商品名称", "商品规格"));
                            } else if (OddNumber && GoodsName && !SpecValue) {
                                PrintUtils.printText(PrintUtils.printTwoData("订单编号", "商品名称"));
                            } else if (OddNumber && !GoodsName && SpecValue) {
                                PrintUtils.printText(PrintUtils.printTwoData("订单编号", "商品规格"));
                            } else if (!OddNumber && GoodsName && SpecValue) {
                                PrintUtils.printText(PrintUtils.printTwoData("商品名称", "商品规格"));
                            } else if (OddNumber) {
                                PrintUtils.printText("订单编号");
                            } else if (GoodsName) {
                                PrintUtils.printText("商品名称");
                            } else if (SpecValue) {
                                PrintUtils.printText("商品规格");
                            }

                            if (goodsField.hasKey("GoodsCode")) {
                                GoodsCode = goodsField.getBoolean("GoodsCode");
                            }
                            if (goodsField.hasKey("BarCode")) {
                                BarCode = goodsField.getBoolean("BarCode");
                            }
                            if (goodsField.hasKey("AuxPrice")) {
                                AuxPrice = goodsField.getBoolean("AuxPrice");
                            }
                            // Here the unit price shares a row with the code and barcode, while in
                            // the sales layout it sits in the last group.
                            if (GoodsCode && BarCode && AuxPrice) {
                                PrintUtils.printText(PrintUtils.printThreeData("商品编号", "条码", "单价"));
                            } else if (GoodsCode && BarCode && !AuxPrice) {
                                PrintUtils.printText(PrintUtils.printTwoData("商品编号", "条码"));
                            } else if (GoodsCode && !BarCode && AuxPrice) {
                                PrintUtils.printText(PrintUtils.printTwoData("商品编号", "单价"));
                            } else if (!GoodsCode && BarCode && AuxPrice) {
                                PrintUtils.printText(PrintUtils.printTwoData("条码", "单价"));
                            } else if (GoodsCode) {
                                PrintUtils.printText("商品编号");
                            } else if (BarCode) {
                                PrintUtils.printText("条码");
                            } else if (AuxPrice) {
                                PrintUtils.printText("单价");
                            }

                            if (goodsField.hasKey("OrderAuxQty")) {
                                OrderAuxQty = goodsField.getBoolean("OrderAuxQty");
                            }
                            if (goodsField.hasKey("AuxQty")) {
                                AuxQty = goodsField.getBoolean("AuxQty");
                            }
                            if (goodsField.hasKey("ItemPrice")) {
                                ItemPrice = goodsField.getBoolean("ItemPrice");
                            }

                            // The middle quantity title depends on type, with one wording for 4
                            // and another for 3, so the same flags give different labels on
                            // exchange and return receipts.
                            if (OrderAuxQty && AuxQty && ItemPrice) {
                                PrintUtils.printText(PrintUtils.printThreeData("购买数量", type == 4 ? "换货数量" : "退货数量", "小计"));
                            } else if (OrderAuxQty && AuxQty && !ItemPrice) {
                                PrintUtils.printText(PrintUtils.printTwoData("购买数量", type == 4 ? "换货数量" : "退货数量"));
                            } else if (OrderAuxQty && !AuxQty && ItemPrice) {
                                PrintUtils.printText(PrintUtils.printTwoData("购买数量", "小计"));
                            } else if (!OrderAuxQty && AuxQty && ItemPrice) {
                                PrintUtils.printText(PrintUtils.printTwoData(type == 4 ? "换货数量" : "退货数量", "小计"));
                            } else if (OrderAuxQty) {
                                PrintUtils.printText("购买数量");
                            } else if (AuxQty) {
                                PrintUtils.printText(type == 4 ? "换货数量" : "退货数量");
                            } else if (ItemPrice) {
                                PrintUtils.printText("小计");
                            }

                            // 具体商品
                            if (spec == 58) {
                                printLineBy58();
                            } else {
                                printLineBy80();
                            }
                            PrintUtils.selectCommand(PrintUtils.BOLD_CANCEL);
                            // Item rows below use the same flag combinations as the titles above,
                            // and each item is followed by a rule except the last.
                            if (goodsList != null && goodsList.size() > 0) {
                                for (int i = 0; i < goodsList.size(); i++) {
                                    ReadableMap item = goodsList.getMap(i);
                                    String OddNumber1 = "";
                                    String GoodsName1 = "";
                                    String SpecValue1 = "";
                                    String GoodsCode1 = "";
                                    String BarCode1 = "";
                                    Double AuxPrice1 = 0.0;
                                    Double OrderAuxQty1 = 0.0;
                                    String OrderAuxUnit1 = "";
                                    Double AuxQty1 = 0.0;
                                    String AuxUnit1 = "";
                                    Double ItemPrice1 = 0.0;
                                    String BarterGoodsName1 = "";

                                    if (item.hasKey("OddNumber")) {
                                        OddNumber1 = item.getString("OddNumber");
                                    }
                                    if (item.hasKey("GoodsName")) {
                                        // On exchange receipts the goods name gets a suffix
                                        // marking it as the goods sent back, so it can be told
                                        // apart from the replacement goods line added further
                                        // down.
                                        GoodsName1 = item.getString("GoodsName") + ((type == 4) ? "（换货退回）" : "");
                                    }
                                    if (item.hasKey("SpecValue")) {
                                        SpecValue1 = item.getString("SpecValue");
                                    }
                                    if (item.hasKey("GoodsCode")) {
                                        GoodsCode1 = item.getString("GoodsCode");
                                    }
                                    if (item.hasKey("BarCode")) {
                                        BarCode1 = item.getString("BarCode");
                                    }
                                    if (item.hasKey("AuxPrice")) {
                                        AuxPrice1 = item.getDouble("AuxPrice");
                                    }
                                    if (item.hasKey("OrderAuxQty")) {
                                        OrderAuxQty1 = item.getDouble("OrderAuxQty");
                                    }
                                    if (item.hasKey("OrderAuxUnit")) {
                                        OrderAuxUnit1 = item.getString("OrderAuxUnit");
                                    }
                                    if (item.hasKey("AuxQty")) {
                                        AuxQty1 = item.getDouble("AuxQty");
                                    }
                                    if (item.hasKey("AuxUnit")) {
                                        AuxUnit1 = item.getString("AuxUnit");
                                    }
                                    if (item.hasKey("ItemPrice")) {
                                        ItemPrice1 = item.getDouble("ItemPrice");
                                    }
                                    if (item.hasKey("BarterGoodsName")) {
                                        // The suffix is added whenever the key exists, so this
                                        // name is not empty whenever BarterGoodsName is present.
                                        BarterGoodsName1 = item.getString("BarterGoodsName") + "（换货发出）";
                                    }

                                    if (OddNumber && GoodsName && SpecValue) {
                                        PrintUtils.printText(PrintUtils.printThreeData(OddNumber1, GoodsName1, SpecValue1));
                                    } else if (OddNumber && GoodsName && !SpecValue) {
                                        PrintUtils.printText(PrintUtils.printTwoData(OddNumber1, GoodsName1));
                                    } else if (OddNumber && !GoodsName && SpecValue) {
                                        PrintUtils.printText(PrintUtils.printTwoData(OddNumber1, SpecValue1));
                                    } else if (!OddNumber && GoodsName && SpecValue) {
                                        PrintUtils.printText(PrintUtils.printTwoData(GoodsName1, SpecValue1));
                                    } else if (OddNumber) {
                                        PrintUtils.printText(OddNumber1);
                                    } else if (GoodsName) {
                                        PrintUtils.printText(GoodsName1);
                                    } else if (SpecValue) {
                                        PrintUtils.printText(SpecValue1);
                                    }

                                    if (GoodsCode && BarCode && AuxPrice) {
                                        // The price is formatted with two decimals in each branch
                                        // where it appears, so 8 prints as "8.00".
                                        PrintUtils.printText(PrintUtils.printThreeData(GoodsCode1, BarCode1, String.format("%.2f", AuxPrice1)));
                                    } else if (GoodsCode && BarCode && !AuxPrice) {
                                        PrintUtils.printText(PrintUtils.printTwoData(GoodsCode1, BarCode1));
                                    } else if (GoodsCode && !BarCode && AuxPrice) {
                                        PrintUtils.printText(PrintUtils.printTwoData(GoodsCode1, String.format("%.2f", AuxPrice1)));
                                    } else if (!GoodsCode && BarCode && AuxPrice) {
                                        PrintUtils.printText(PrintUtils.printTwoData(BarCode1, String.format("%.2f", AuxPrice1)));
                                    } else if (GoodsCode) {
                                        PrintUtils.printText(GoodsCode1);
                                    } else if (BarCode) {
                                        PrintUtils.printText(BarCode1);
                                    } else if (AuxPrice) {
                                        PrintUtils.printText(String.format("%.2f", AuxPrice1));
                                    }

                                    // The ordered quantity is shown with two decimals followed
                                    // directly by its unit, so 3 and "pcs" give "3.00pcs".
                                    String OrderAuxQtyStr = String.format("%.2f", OrderAuxQty1) + (OrderAuxUnit1 == null || OrderAuxUnit1 == "" ? "" : OrderAuxUnit1);
                                    String AuxQtyStr = String.format("%.2f", AuxQty1) + (AuxUnit1 == null || AuxUnit1 == "" ? "" : AuxUnit1);
                                    String ItemPriceStr = String.format("%.2f", ItemPrice1);
                                    if (OrderAuxQty && AuxQty && ItemPrice) {
                                        PrintUtils.printText(PrintUtils.printThreeData(OrderAuxQtyStr, AuxQtyStr, ItemPriceStr));
                                    } else if (OrderAuxQty && AuxQty && !ItemPrice) {
                                        PrintUtils.printText(PrintUtils.printTwoData(OrderAuxQtyStr, AuxQtyStr));
                                    } else if (OrderAuxQty && !AuxQty && ItemPrice) {
                                        PrintUtils.printText(PrintUtils.printTwoData(OrderAuxQtyStr, ItemPriceStr));
                                    } else if (!OrderAuxQty && AuxQty && ItemPrice) {
                                        PrintUtils.printText(PrintUtils.printTwoData(AuxQtyStr, ItemPriceStr));
                                    } else if (OrderAuxQty) {
                                        PrintUtils.printText(OrderAuxQtyStr);
                                    } else if (AuxQty) {
                                        PrintUtils.printText(AuxQtyStr);
                                    } else if (ItemPrice) {
                                        PrintUtils.printText(ItemPriceStr);
                                    }
                                    // 换货单加上发出的商品
                                    if (type == 4 && GoodsName && BarterGoodsName1 != null && !BarterGoodsName1.isEmpty()) {
                                        // An extra two-column line with the replacement goods and
                                        // its quantity is printed only on exchange receipts, only
                                        // when the goods name column is on, and only when the item
                                        // has BarterGoodsName; quantity 1 with unit "box" gives
                                        // "1.00box".
                                        Double Quantity = 0.0;
                                        String BarterUnit = "";
                                        if (item.hasKey("Quantity")) {
                                            Quantity = item.getDouble("Quantity");
                                        }
                                        if (item.hasKey("BarterUnit")) {
                                            BarterUnit = item.getString("BarterUnit");
                                        }
                                        String QuantityStr = String.format("%.2f", Quantity) + (BarterUnit == null || BarterUnit == "" ? "" : BarterUnit);
                                        PrintUtils.printText(PrintUtils.printTwoData(BarterGoodsName1, QuantityStr));
                                    }

                                    // Same rule as the sales layout: a rule between items but none
                                    // after the last one.
                                    if (i < goodsList.size() - 1) {
                                        if (spec == 58) {
                                            printLineBy58();
                                        } else {
                                            printLineBy80();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


                // The rule is printed as soon as the footer key exists, even when the array turns
                // out to be empty.
                if (data != null && data.hasKey("footer")) {
                    if (spec == 58) {
                        printLineBy58();
                    } else {
                        printLineBy80();
                    }
                    // Footer rows use the same name and value formatting as the header, so numbers
                    // also print with at least one decimal.
                    ReadableArray footer = data.getArray("footer");
                    if (footer != null && footer.size() > 0) {
                        for (int i = 0; i < footer.size(); i++) {
                            ReadableMap footerData = footer.getMap(i);
                            // A numeric value such as 50 prints as "50.0" here, because of the
                            // double-to-string step.
                            PrintUtils.printText(PrintUtils.printTwoData(
                                    footerData.getString("name"),
                                    footerData.getType("value") == ReadableType.Number ? footerData.getDouble("value") + "" : footerData.getString("value")));
                        }
                    }

                }

                // Trailing blank lines finish every receipt, so the last printed row comes out of
                // the printer.
                PrintUtils.printText("\n\n\n");

            }
        });

    }

    /**
     * Prints a fixed sample receipt to check width and encoding: it reads only spec, title and
     * charset from the map and uses built-in rows instead of data.
     */
    public void printfTest(final ReadableMap readMap) {
        if (readMap == null)
            return;
        final int spec = Integer.parseInt(readMap.getString("spec"));//打印小票宽度
        final String title = readMap.getString("title");//小票标题
        final String charset = readMap.getString("charset");//字符集
        // The setup order matches printfPage: width setup (which passes mPrinter), optional
        // encoding, reset, centered large title, then normal left-aligned text.
        MainApplication.getInstance().getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (spec == 58) {
                    PrintUtils.setPrinterWidthBy58(mPrinter);
                } else {
                    PrintUtils.setPrinterWidthBy80(mPrinter);
                }
                if (charset != null && !charset.isEmpty()) {
                    PrintUtils.setEncoding(charset);
                }
                PrintUtils.selectCommand(PrintUtils.RESET);
                PrintUtils.selectCommand(PrintUtils.ALIGN_CENTER);
                PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT_WIDTH);
                PrintUtils.printText(title + "\n");
                // Printed while the large centered style is still on, so it matches the title's
                // style.
                PrintUtils.printText("桌号：1号桌\n");


                PrintUtils.selectCommand(PrintUtils.NORMAL);
                PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);
                PrintUtils.printText(PrintUtils.printTwoData("订单编号", "201507161515"));
                PrintUtils.printText(PrintUtils.printTwoData("点菜时间", "2022-02-14 10:46"));
                PrintUtils.printText(PrintUtils.printTwoData("上菜时间", "2022-02-14 11:46"));
                PrintUtils.printText(PrintUtils.printTwoData("人数：2人", "收银员：张三"));

                // 项目名称
                if (spec == 58) {
                    printLineBy58();
                } else {
                    printLineBy80();
                }
                PrintUtils.selectCommand(PrintUtils.BOLD);
                PrintUtils.printText(PrintUtils.printThreeData("项目", "数量", "金额"));
                if (spec == 58) {
                    printLineBy58();
                } else {
                    printLineBy80();
                }


                // 具体菜品
                PrintUtils.selectCommand(PrintUtils.BOLD_CANCEL);
                PrintUtils.printText(PrintUtils.printThreeData("面", "1", "0.00"));
                PrintUtils.printText(PrintUtils.printThreeData("米饭", "1", "6.00"));
                PrintUtils.printText(PrintUtils.printThreeData("铁板烧", "1", "26.00"));
                PrintUtils.printText(PrintUtils.printThreeData("一个测试", "1", "226.00"));
                PrintUtils.printText(PrintUtils.printThreeData("牛肉面啊啊", "1", "2226.00"));
                PrintUtils.printText(PrintUtils.printThreeData("牛肉面啊啊啊牛肉面啊啊啊", "888", "98886.00"));

                if (spec == 58) {
                    printLineBy58();
                } else {
                    printLineBy80();
                }
                PrintUtils.printText(PrintUtils.printTwoData("合计", "53.50"));
                PrintUtils.printText(PrintUtils.printTwoData("抹零", "3.50"));
                if (spec == 58) {
                    printLineBy58();
                } else {
                    printLineBy80();
                }
                PrintUtils.printText(PrintUtils.printTwoData("应收", "50.00"));
                if (spec == 58) {
                    printLineBy58();
                } else {
                    printLineBy80();
                }

                // 备注
                PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);
                PrintUtils.printText("备注：不要辣、不要香菜");

                PrintUtils.printText("\n\n\n");

            }
        });

    }


    /**
     * Rule for the 58 layout; it is shorter than the 80 rule so that it fits the narrower paper.
     */
    private void printLineBy58() {
        PrintUtils.printText("--------------------------------");
    }

    /**
     * Rule for every spec other than 58.
     */
    private void printLineBy80() {
        PrintUtils.printText("------------------------------------------------");
    }

    /**
     * Receives the status messages of each PrinterInstance built here, since mHandler is passed to
     * both constructors; each message is turned into a JavaScript event and listener calls, then
     * the connecting flag is cleared.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Read before any disConnect call below, and disConnect clears storage later on a pool
            // thread, so the failure events still carry the previous name and address.
            String name = SharedPreferencesManager.getBluetoothName(context);
            String address = SharedPreferencesManager.getBluetoothAddress(context);
            // With no saved address, the value sent and given to listeners is a readable string
            // resource, not an address.
            if (address == null || address.isEmpty()) {
                address = context.getString(R.string.no_connect_blue_tooth);
            }

            // The code is always set to msg.what; data is added only in the 101 branch and message
            // only in the 101, 102 and 103 branches, so other codes produce an event with only the
            // code.
            WritableMap map = Arguments.createMap();
            map.putInt("code",msg.what);
            String message = "";
            switch (msg.what) {
                // Sets the connected flag and calls the optional success callback before the event
                // is sent, so isConnect is already true when JavaScript receives it.
                case 101:
                    isHasPrinter = true;
                    if (connectSuccess != null) {
                        connectSuccess.success();
                    }
                    message = name + PrintfManager.this.context.getString(R.string.connection_success);
                    map.putString("data",address);
                    map.putString("message",message);
                    break;
                // The 102 and 103 branches each tear the connection down through disConnect, which
                // also erases the saved device.
                case 102:
                    message = name + PrintfManager.this.context.getString(R.string.connection_fail);
                    map.putString("message",message);
                    // disConnect only queues its work, so the event below is sent before the
                    // printer is closed.
                    disConnect();

                    break;
                case 103:
                    message = name + PrintfManager.this.context.getString(R.string.bluetooth_disconnect);
                    map.putString("message",message);
                    disConnect();
                    break;
                default:
                    break;
            }

            // The event is sent for every message code, including the ones with no branch of their
            // own.
            BlePrinterModule.sendEvent(reactContext,"ble_connect",map);

            // Every listener gets the name and the address or fallback text, whatever the code
            // was; listeners must not add or remove themselves during this loop.
            for (BluetoothChangLister bluetoothChangLister : bluetoothChangListerList) {
                bluetoothChangLister.chang(name, address);
            }
            // Cleared last, after the event and the listeners, so isCONNECTING stays true while
            // they run.
            CONNECTING = false;
        }
    };

    /**
     * Holder class: the JVM creates the instance when this class is first used, which gives lazy,
     * thread-safe creation without locking.
     */
    static class PrintfManagerHolder {
        private static PrintfManager instance = new PrintfManager();
    }

    /**
     * Callback for the 101 branch of mHandler; it is called on the handler's thread before the
     * event is sent.
     */
    public interface ConnectSuccess {
        void success();
    }

    /**
     * Listener called after every printer message with the saved device name and the address or
     * fallback text.
     */
    public interface BluetoothChangLister {
        void chang(String name, String address);
    }
}
