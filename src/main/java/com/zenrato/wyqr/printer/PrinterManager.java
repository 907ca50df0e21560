/*
 * Looks up product data through ApiManager and either prints price and barcode labels on an
 * ILabelPrinter or shows the same data as a text preview dialog. printMultiple chooses one of two
 * paths. Barcode lookups and a fixed set of style codes fetch the product directly and print on a
 * worker thread. Other codes first fetch the sizes, let the user pick one in a dialog, then fetch
 * and print by that size's barcode. The static context supplies the dialogs and the UI thread,
 * and, when it is a MainActivity, the selected template number, notes text and promo code.
 */
package com.zenrato.wyqr.printer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zenrato.wyqr.ApiManager;
import com.zenrato.wyqr.MainActivity;
import com.zenrato.wyqr.model.PrintResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrinterManager {

    /**
     * Shared by every instance and read from worker threads on each copy. It must be set before
     * any call, because the dialogs and the asset loading use it directly. When it is not an
     * Activity, callbacks run on the worker thread instead of the UI thread.
     */
    public static Context context;
    /**
     * May be null. Only preview requests go ahead without a connected printer.
     */
    private final ILabelPrinter printer;

    /**
     * onStart is called on the caller's thread before any worker starts. onSuccess and onFailure
     * are posted through runOnUiThread.
     */
    public interface PrintCallback {
        void onStart();
        void onSuccess(PrintResult result);
        void onFailure(String errorMessage);
    }

    private final ApiManager apiManager = new ApiManager();

    public PrinterManager(ILabelPrinter printer) {
        this.printer = printer;
    }

    /**
     * Pairs a size label with its barcode. toString returns the size, so the item shows as its
     * size if it is ever listed directly.
     */
    private static class SizeItem {
        String 尺码;
        String 条形码;

        @Override
        public String toString() {
            return 尺码;
        }
    }

    // 清理价格格式：去掉逗号，并去掉结尾的 .00（如 4742.00 → 4742，599 → 599）
    private String formatPrice(String price) {
        // A missing price becomes "N/A". The "N/A" that findFirstValue returns also passes through
        // unchanged, because it has no commas and no ".00" suffix.
        if (price == null || price.isEmpty()) {
            return "N/A";
        }

        String cleaned = price.trim()
                .replace(",", "")
                .replace("，", "");

        // 如果以 .00 结尾，去掉
        if (cleaned.endsWith(".00")) {
            // Only an exact ".00" suffix is cut. "12.50" and "12.0" keep their decimals, and
            // "1,299.00" becomes "1299".
            cleaned = cleaned.substring(0, cleaned.length() - 3);
        }

        return cleaned;
    }

    /**
     * styleCode must be non-null because it is trimmed right away. In preview mode count is
     * ignored and nothing is sent to the printer.
     */
    public void printMultiple(String code, final String styleCode, final int count, final boolean isBarcode, final boolean isPreview, final PrintCallback callback) {
        // A missing or disconnected printer fails at once, before onStart, unless this is a
        // preview.
        if (printer == null || !printer.isConnected()) {
            if (isPreview) {
                // 预览模式允许打印机未连接
            } else {
                callback.onFailure("打印机未连接");
                return;
            }
        }

        // Preview always counts as a single copy, so its PrintResult reads 1 of 1.
        final int finalCount = isPreview ? 1 : count;

        final String searchType = isBarcode ? "tiaoma" : "huohao";
        // The trimmed, upper-cased code is used only to choose layouts. The API still receives the
        // original styleCode.
        final String trimmedStyle = styleCode.trim().toUpperCase();

        // 条码查询或特殊款直接查询商品（不调用尺码接口）
        boolean isSpecialStyle = isBarcode ||
                ("AS".equalsIgnoreCase(trimmedStyle) ||
                        "CZ".equalsIgnoreCase(trimmedStyle) ||
                        "FM".equalsIgnoreCase(trimmedStyle) ||
                        "FT".equalsIgnoreCase(trimmedStyle) ||
                        "TXM".equalsIgnoreCase(trimmedStyle));

        // Direct path. In barcode mode the style code can be any value, so the TM, ZC and SAU
        // checks below can only match when isBarcode is true.
        if (isSpecialStyle) {
            callback.onStart();
            new Thread(() -> {
                long startTime = System.currentTimeMillis();
                int successCount = 0;
                try {
                    // searchType is "tiaoma" for a barcode and "huohao" otherwise. code is sent as
                    // given.
                    JSONObject json = apiManager.fetchProductInfo(searchType, code, styleCode);
                    if (json == null) {
                        reportFailure(callback, "API 请求失败");
                        return;
                    }
                    // A reply without a "success" field counts as a failure.
                    if (!json.optBoolean("success", false)) {
                        reportFailure(callback, "API 返回失败: " + json.optString("message", ""));
                        return;
                    }
                    // getJSONArray throws if "data" is missing. The outer catch then reports it as
                    // "解析异常".
                    JSONArray data = json.getJSONArray("data");
                    if (data.length() == 0) {
                        reportFailure(callback, "未查询到商品数据");
                        return;
                    }
                    // Only the first matching record is printed, however many come back.
                    JSONObject item = data.getJSONObject(0);

                    // Preview shows the dialog and reports success without drawing anything on the
                    // printer.
                    if (isPreview) {
                        runOnUiThread(() -> showItemPreviewDialog(item));
                        successCount = 1;
                        long duration = System.currentTimeMillis() - startTime;
                        PrintResult result = new PrintResult(successCount, 1, duration);
                        runOnUiThread(() -> callback.onSuccess(result));
                        return;
                    }
                    for (int i = 0; i < finalCount; i++) {
                        try {
                            // Connection is checked before every copy. The reported number is i,
                            // the count of copies attempted before this one, successful or not.
                            if (printer == null || !printer.isConnected()) {
                                int finalI = i;
                                runOnUiThread(() -> callback.onFailure("打印中断：打印机已断开（已完成 " + finalI + "/" + finalCount + " 份）"));
                                return;
                            }

                            // Read again on every copy, so a template change in MainActivity
                            // during a run applies from the next copy.
                            int template = getPrintTemplate();

                            if (template == 1) {
                                printer.pageSetup(560, 392);
                                printShoeLabel(printer, item);
                            } else if (template == 2) {
                                printer.pageSetup(560, 392);
                                printShoeLabelContent(printer, item);
                            } else if (template == 3) {
                                printer.pageSetup(320, 240);
                                // With template 3, promo layouts go to AS, CZ, FM and TM. Any
                                // other code, for example FT or TXM, gets the fixed-price label
                                // with the item's own size.
                                if ("AS".equalsIgnoreCase(trimmedStyle) ||
                                        "CZ".equalsIgnoreCase(trimmedStyle) ||
                                        "FM".equalsIgnoreCase(trimmedStyle) ||
                                        "TM".equalsIgnoreCase(trimmedStyle)) {
                                    printPromo(printer, item);
                                } else {
                                    printFixedPriceLabel(printer, item, findFirstValue(item, "尺码"));
                                }
                            } else if (template == 4) {
                                printer.pageSetup(320, 240);
                                if ("AS".equalsIgnoreCase(trimmedStyle) ||
                                        "CZ".equalsIgnoreCase(trimmedStyle) ||
                                        "FM".equalsIgnoreCase(trimmedStyle) ||
                                        "TM".equalsIgnoreCase(trimmedStyle)) {
                                    printTwoLabel(printer, item);
                                } else {
                                    printFixedPriceLabel(printer, item, findFirstValue(item, "尺码"));
                                }
                            } else if (template == 5) {
                                // Templates 5 to 8 lay out content only when the style code
                                // matches. Otherwise nothing is drawn, and the copy is skipped
                                // without a commit, so it does not count as printed.
                                if ("FT".equalsIgnoreCase(trimmedStyle)) {
                                    printer.pageSetup(320, 240);
                                    printretail(printer, item);
                                } else {
                                    continue;
                                }
                            } else if (template == 6) {
                                if ("ZC".equalsIgnoreCase(trimmedStyle)) {
                                    printer.pageSetup(320, 240);
                                    printretailsmall(printer, item);
                                } else {
                                    continue;
                                }
                            } else if (template == 7) {
                                if ("TXM".equalsIgnoreCase(trimmedStyle)) {
                                    printer.pageSetup(560, 392);
                                    printNoSql(printer, item);
                                } else {
                                    continue;
                                }
                            } else if (template == 8) {
                                if ("SAU".equalsIgnoreCase(trimmedStyle)) {
                                    printer.pageSetup(320, 240);
                                    sauconyprintretail(printer, item);
                                } else {
                                    continue;
                                }
                            }
                            else{
                                // Covers template 0 and any number outside 1 to 8. FT gets the big
                                // three-piece label, CZ, AS and FM get the normal three-piece
                                // label, and everything else gets the promo label.
                                printer.pageSetup(320, 240);
                                if ("FT".equalsIgnoreCase(trimmedStyle)) {
                                    printFtBigLabel(printer, item);
                                } else if ("CZ".equalsIgnoreCase(trimmedStyle) ||
                                        "AS".equalsIgnoreCase(trimmedStyle) ||
                                        "FM".equalsIgnoreCase(trimmedStyle)) {
                                    printNormalLabel(printer, item);
                                } else {
                                    printPromo(printer, item);
                                }
                            }

                            Thread.sleep(300);

                            // Sends the drawn page. A reply other than "ok" (case-insensitive)
                            // gets one retry after 500 ms, and only an "ok" reply counts as a
                            // success.
                            String result = printer.commit();

                            if (!"ok".equalsIgnoreCase(result)) {
                                Log.w("Print", "第 " + (i + 1) + " 份首次打印返回: " + result + "，重试一次");
                                Thread.sleep(500);
                                result = printer.commit();
                            }

                            if ("ok".equalsIgnoreCase(result)) {
                                successCount++;
                            } else {
                                Log.e("Print", "第 " + (i + 1) + " 份打印失败，返回: " + result);
                            }

                            // Leaves 500 ms between copies before the next layout is drawn.
                            Thread.sleep(500);
                        } catch (Exception e) {
                            Log.e("Print", "第 " + (i + 1) + " 份打印异常", e);
                            if (printer == null || !printer.isConnected()) {
                                int finalI = i;
                                runOnUiThread(() -> callback.onFailure("打印中断：连接已断开（已完成 " + finalI + "/" + finalCount + " 份）"));
                                return;
                            }
                        }
                    }
                    long duration = System.currentTimeMillis() - startTime;
                    // The total is finalCount, so copies skipped by a template 5 to 8 style
                    // mismatch show up as unprinted. For example, 3 requested with 2 skipped gives
                    // 1 of 3.
                    PrintResult finalResult = new PrintResult(successCount, finalCount, duration);
                    runOnUiThread(() -> callback.onSuccess(finalResult));
                } catch (Exception e) {
                    // Catches JSON errors and anything else thrown outside the per-copy try,
                    // including failures from the API call.
                    reportFailure(callback, "解析异常: " + e.getMessage());
                }
            }).start();
            return;
        }

        callback.onStart();
        // The size dialog path gets the raw count. Its preview branch never uses it.
        fetchSizesAndShowDialog(code, styleCode, count, isPreview, callback);
    }

    /**
     * Returns 0 when the context is not a MainActivity, which sends printing to the default
     * layouts. The preview title shows it plus one, so template 0 appears as "模板 1".
     */
    private int getPrintTemplate() {
        if (context instanceof MainActivity) {
            return ((MainActivity) context).selectedPrintTemplate;
        }
        return 0;
    }

    /**
     * The fallback "非活动款" is printed on the bottom line of the retail, fixed-price and promo
     * labels.
     */
    private String getNotesText() {
        if (context instanceof MainActivity) {
            return ((MainActivity) context).selectedNotesText;
        }
        return "非活动款";
    }

    /**
     * Runs the size lookup on a worker thread, then hands the results to the UI thread for the
     * choice dialog.
     */
    private void fetchSizesAndShowDialog(String code, String styleCode, int count, boolean isPreview, PrintCallback callback) {
        new Thread(() -> {
            try {
                JSONObject json = apiManager.fetchSizes(code);
                if (json == null) {
                    reportFailure(callback, "尺码查询网络失败");
                    return;
                }
                if (!json.optBoolean("success", false)) {
                    reportFailure(callback, "尺码查询失败: " + json.optString("message", ""));
                    return;
                }
                JSONArray data = json.optJSONArray("data");
                if (data == null || data.length() == 0) {
                    reportFailure(callback, "该商品无尺码信息");
                    return;
                }
                List<SizeItem> sizeList = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    SizeItem item = new SizeItem();
                    // A missing size shows as "未知". Entries without a barcode are dropped, because
                    // the chosen barcode is needed for the next lookup.
                    item.尺码 = obj.optString("尺码", "未知");
                    item.条形码 = obj.optString("条形码", "");
                    if (!item.条形码.isEmpty()) {
                        sizeList.add(item);
                    }
                }
                if (sizeList.isEmpty()) {
                    reportFailure(callback, "该商品无有效条形码信息");
                    return;
                }
                // Built from the filtered list, so dialog index i always matches sizeList.get(i).
                String[] sizeArray = new String[sizeList.size()];
                for (int i = 0; i < sizeList.size(); i++) {
                    sizeArray[i] = sizeList.get(i).尺码;
                }
                // The dialog is built on the UI thread because AlertDialog needs it.
                runOnUiThread(() -> showSizeDialog(sizeArray, sizeList, styleCode, count, isPreview, callback));
            } catch (Exception e) {
                reportFailure(callback, "尺码查询异常: " + e.getMessage());
            }
        }).start();
    }

    private void showSizeDialog(String[] sizeArray, List<SizeItem> sizeList, String styleCode, int count, boolean isPreview, PrintCallback callback) {
        // It cannot be dismissed by back or an outside touch. The 取消 button closes it and
        // reports a failure, so every onStart is followed by an outcome.
        new AlertDialog.Builder(context)
                .setTitle(isPreview ? "请选择尺码（预览）" : "请选择尺码")
                .setItems(sizeArray, (dialog, which) -> {
                    // which indexes the array the dialog was built from, and that array lines up
                    // one-to-one with sizeList.
                    String selectedBarcode = sizeList.get(which).条形码;
                    if (isPreview) {
                        previewWithSelectedBarcode(selectedBarcode, styleCode, callback);
                    } else {
                        printWithSelectedBarcode(selectedBarcode, styleCode, count, callback);
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> callback.onFailure("已取消"))
                .setCancelable(false)
                .show();
    }

    /**
     * Unlike the direct path, the template alone decides the layout here. Templates 5 to 8 always
     * print, whatever the style code.
     */
    private void printWithSelectedBarcode(String selectedBarcode, String styleCode, int count, PrintCallback callback) {
        new Thread(() -> {
            long startTime = System.currentTimeMillis();
            int successCount = 0;
            try {
                // Lookup is always by barcode, using the barcode of the size the user chose.
                JSONObject json = apiManager.fetchProductInfo("tiaoma", selectedBarcode, styleCode);
                if (json == null) {
                    reportFailure(callback, "商品查询失败");
                    return;
                }
                // A missing "data" array throws from getJSONArray and ends up in the outer catch.
                if (!json.optBoolean("success") || json.getJSONArray("data").length() == 0) {
                    reportFailure(callback, "商品不存在或无数据");
                    return;
                }
                JSONObject item = json.getJSONArray("data").getJSONObject(0);

                for (int i = 0; i < count; i++) {
                    try {
                        // Same per-copy disconnect check as the direct path. finished counts
                        // copies attempted, not copies that succeeded.
                        if (printer == null || !printer.isConnected()) {
                            int finished = i;
                            runOnUiThread(() -> callback.onFailure("打印中断：打印机已断开（已完成 " + finished + "/" + count + " 份）"));
                            return;
                        }

                        int template = getPrintTemplate();

                        if (template == 1) {
                            printer.pageSetup(560,392);
                            printShoeLabel(printer, item);
                        } else if (template == 2) {
                            printer.pageSetup(560,392);
                            printShoeLabelContent(printer, item);
                        } else if (template == 3) {
                            printer.pageSetup(320, 240);
                            printFixedPriceLabel(printer, item, findFirstValue(item, "尺码"));
                        } else if (template == 4) {
                            printer.pageSetup(320, 240);
                            printTwoLabel(printer, item);
                        }else if (template == 5) {
                            printer.pageSetup(320, 240);
                            printretail(printer,item);
                        }
                        else if (template == 6) {
                            printer.pageSetup(320, 240);
                            printretailsmall(printer,item);
                        }
                        else if (template == 7) {
                            printer.pageSetup(560, 392);
                            printNoSql(printer, item);
                        } else if (template == 8) {
                            printer.pageSetup(320, 240);
                            sauconyprintretail(printer, item);
                        }
                        else {
                            printer.pageSetup(320, 240);
                            printPromo(printer, item);
                        }

                        Thread.sleep(300);

                        String commitResult = printer.commit();

                        if (!"ok".equalsIgnoreCase(commitResult)) {
                            Log.w("Print", "第 " + (i + 1) + " 份首次打印返回: " + commitResult + "，重试一次");
                            Thread.sleep(500);
                            commitResult = printer.commit();
                        }

                        // A second non-"ok" reply is only left uncounted. Unlike the direct path,
                        // it is not logged.
                        if ("ok".equalsIgnoreCase(commitResult)) {
                            successCount++;
                        }
                        Thread.sleep(500);
                    } catch (Exception e) {
                        // An exception skips this copy. Printing carries on while the printer
                        // stays connected.
                        Log.e("Print", "打印第" + (i + 1) + "份失败", e);
                        if (printer == null || !printer.isConnected()) {
                            int finished = i;
                            runOnUiThread(() -> callback.onFailure("打印中断：连接已断开（已完成 " + finished + "/" + count + " 份）"));
                            return;
                        }
                    }
                }
                long duration = System.currentTimeMillis() - startTime;
                // The total is the requested count, so PrintResult shows successes out of
                // everything asked for.
                PrintResult result = new PrintResult(successCount, count, duration);
                runOnUiThread(() -> callback.onSuccess(result));
            } catch (Exception e) {
                reportFailure(callback, "解析异常: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Fetches the chosen size by barcode for display only. The result always reads 1 of 1 with a
     * duration of 0.
     */
    private void previewWithSelectedBarcode(String selectedBarcode, String styleCode, PrintCallback callback) {
        new Thread(() -> {
            try {
                JSONObject json = apiManager.fetchProductInfo("tiaoma", selectedBarcode, styleCode);
                // Any of the three checks failing gives the same message, and a missing "data"
                // array throws into the catch instead.
                if (json == null || !json.optBoolean("success") || json.getJSONArray("data").length() == 0) {
                    reportFailure(callback, "预览查询失败或无数据");
                    return;
                }
                JSONObject item = json.getJSONArray("data").getJSONObject(0);
                runOnUiThread(() -> {
                    showItemPreviewDialog(item);
                    callback.onSuccess(new PrintResult(1, 1, 0));
                });
            } catch (Exception e) {
                reportFailure(callback, "预览异常: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Builds a text version of the price lines the current template would print. It must run on
     * the UI thread because it opens a dialog.
     */
    private void showItemPreviewDialog(JSONObject item) {
        try {
            int template = getPrintTemplate();
            StringBuilder msg = new StringBuilder();

            String goodsNumber = findFirstValue(item, "货号");
            // The promo field is shown only for template 8, but it is read for every template.
            String promoRaw = findFirstValue(item, "是否折上折");
            String retailPrice = formatPrice(findFirstValue(item, "零售价"));
            String discountPrice = formatPrice(findFirstValue(item, "折后价"));

            String displayPromo = getCurrentPromo();
            String size = findFirstValue(item, "尺码");
            msg.append("货号: ").append(goodsNumber).append("\n尺码: ").append(size).append("\n\n");
            // Templates 3, 1 and 2, 5, 4 and 8 each list their own price lines. All other values,
            // 0, 6 and 7 included, fall through to the last branch.
            if (template == 3) {
                String onePiecePrice = formatPrice(findFirstValue(item, "一件价"));
                msg.append("零售价: ￥").append(retailPrice).append("\n");
                msg.append("一口价: ￥").append(onePiecePrice).append("\n");
            } else if (template == 1 || template == 2) {
                msg.append("零售价: ￥").append(retailPrice).append("\n");
                msg.append("条形码: ").append(findFirstValue(item, "条形码")).append("\n");

            } else if (template == 5) {
                msg.append("零售价: ￥").append(retailPrice).append("\n");

            }
            else if (template == 4) {
                String onePiecePrice = formatPrice(findFirstValue(item, "一件价"));
                String twoPiecePrice = formatPrice(findFirstValue(item, "二件价"));
                msg.append("零售价: ￥").append(retailPrice).append("\n");
                msg.append("1件折后: ￥").append(onePiecePrice).append("\n");
                msg.append("2件折后: ￥").append(twoPiecePrice).append("\n");

            }
            else if (template == 8) {
                msg.append("零售价: ￥").append(retailPrice).append("\n");
                msg.append("折后价: ￥").append(discountPrice).append("\n");
                msg.append("活动: ").append(promoRaw).append("\n");
            }
            else {
                String onePiecePrice = formatPrice(findFirstValue(item, "一件价"));
                String twoPiecePrice = formatPrice(findFirstValue(item, "二件价"));
                String threePiecePrice = formatPrice(findFirstValue(item, "三件价"));
                msg.append("零售价: ￥").append(retailPrice).append("\n");
                if (!onePiecePrice.equals("N/A")) msg.append("1件折后: ￥").append(onePiecePrice).append("\n");
                if (!twoPiecePrice.equals("N/A")) msg.append("2件折后: ￥").append(twoPiecePrice).append("\n");
                if (!threePiecePrice.equals("N/A")) msg.append("3件折后: ￥").append(threePiecePrice).append("\n");
            }
            // An empty promo code is shown as "无".
            msg.append("\n促销码: ").append(displayPromo.isEmpty() ? "无" : displayPromo);
            // The dialog has only a confirm button with no handler, so closing it changes nothing.
            new AlertDialog.Builder(context)
                    .setTitle("模板 " + (template + 1) + " 预览")
                    .setMessage(msg.toString())
                    .setPositiveButton("确定", null)
                    .show();
        } catch (Exception e) {
            // Errors while building the text are logged and shown as a short toast instead of the
            // dialog.
            Log.e("PrintPreview", "显示预览失败", e);
            Toast.makeText(context, "预览显示异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Outside MainActivity there is no promo code, so the preview shows "无".
     */
    private String getCurrentPromo() {
        if (context instanceof MainActivity) {
            return ((MainActivity) context).getCurrentPromo();
        }
        return "";
    }

    /**
     * Tries each key in order. A value is rejected if it is absent, JSON null, blank after
     * trimming, equal to its own key, or the text "null". If every key fails the result is "N/A".
     * Accepted values pass through removeXPU, so "AB123-3PU" comes back as "AB123-".
     */
    private String findFirstValue(JSONObject obj, String... keys) {
        for (String key : keys) {
            Object value = obj.opt(key);
            if (value != null && value != JSONObject.NULL) {
                String str = String.valueOf(value).trim();
                if (!str.isEmpty() && !str.equals(key) && !"null".equalsIgnoreCase(str)) {
                    return removeXPU(str);  // ← 在返回前清理
                }
            }
        }
        return "N/A";
    }

    // ====================== 移除 1PU ~ 6PU ======================
    private static final Pattern PU_PATTERN = Pattern.compile("[1-6]PU");

    /**
     * Removes every occurrence, and case matters. "X2PU4PU" becomes "X", while "7PU" and "3pu"
     * stay unchanged.
     */
    private String removeXPU(String input) {
        if (input == null) return "";
        return PU_PATTERN.matcher(input).replaceAll("");
    }
    /**
     * Prints the goods number, tag price, discount price and the 是否折上折 value. The dash line uses
     * the same position and size as the tag-price line, so it prints over that line.
     */
    private void sauconyprintretail(ILabelPrinter printer,JSONObject item){
        try {
            printer.pageSetup(320, 240);
            String goodsNumber = findFirstValue(item,"货号");
            String retailPriceRaw = formatPrice(findFirstValue(item,"零售价"));
            String discountPriceRaw = formatPrice(findFirstValue(item,"折后价"));
            String promoRaw = findFirstValue(item, "是否折上折");

            // As in every label method here, exceptions are only logged. The caller then commits
            // whatever was drawn before the error.
            printer.text(25, 30, goodsNumber, 3, 0, 0, false, false);
            printer.text(15, 80, "吊牌价" + ":" + "RMB " +retailPriceRaw, 3, 0, 0, false, false);
            printer.text(15, 80, "—————————", 3, 0, 0, false, false);
            printer.text(15, 130, "折后价" + ":" + "RMB " + discountPriceRaw, 3, 0, 0, false, false);
            printer.text(60,180,promoRaw,2,0,0,false,false);
        } catch (Exception e) {
            Log.e("Print", "saucony标签失败", e);
        }
    }

    /**
     * Retail label with the goods number, the suggested retail price and the notes text along the
     * bottom.
     */
    private void printretail(ILabelPrinter printer,JSONObject item){
        try {
            printer.pageSetup(320, 240);
            String goodsNumber = findFirstValue(item,"货号");
            String retailPriceRaw = formatPrice(findFirstValue(item,"零售价"));
            printer.text(45, 30, goodsNumber, 4, 0, 0, false, false);
            printer.text(25, 120,"建议零售价:" +"￥"+ retailPriceRaw, 3, 0, 0, false, false);
            String text = getNotesText();
            printer.text(70, 190, text, 2, 0, 0, false, false);
        } catch (Exception e) {
            Log.e("Print", "正价标签失败", e);
        }
    }
    /**
     * The barcode is read straight from the item, so it skips the "null" and PU cleanup that
     * findFirstValue applies. A missing field prints "N/A" as both the barcode and its text.
     */
    private void printretailsmall(ILabelPrinter printer,JSONObject item){
        try {
            printer.pageSetup(320, 240);
            String goodsNumber = findFirstValue(item,"货号");
            String retailPriceRaw = formatPrice(findFirstValue(item,"零售价"));
            String barcodeNumber = item.optString("条形码", "N/A");

            printer.text(45, 25, goodsNumber, 4, 0, 0, false, false);
            printer.text(10, 80,"建议零售价:" +"￥"+ retailPriceRaw, 3, 0, 0, false, false);
            printer.barCode(15, 120,barcodeNumber,1,0,2,85);
            printer.text(45,206,barcodeNumber,2,0,0,false,false);
        } catch (Exception e) {
            Log.e("Print", "SMALL正价标签失败", e);
        }
    }
    /**
     * sizeRaw comes from the caller, which passes the item's own 尺码 field.
     */
    private void printFixedPriceLabel(ILabelPrinter printer,JSONObject item,String sizeRaw){
        try {
            printer.pageSetup(320, 240);
            String goodsNumber = findFirstValue(item,"货号");
            String retailPriceRaw = formatPrice(findFirstValue(item,"零售价"));
            String onePiecePriceRaw = formatPrice(findFirstValue(item,"一件价"));

            printer.text(50, 20, goodsNumber, 4, 0, 0, false, false);
            printer.text(30, 80,"尺码:" + sizeRaw, 3, 0, 0, false, false);
            printer.text(30, 125,"零售价:" +"￥"+ retailPriceRaw, 3, 0, 0, false, false);
            printer.text(30, 170,"一口价:" +"￥"+ onePiecePriceRaw, 3, 0, 1, false, false);
            String text = getNotesText();
            printer.text(70, 215,text, 2, 0, 0, false, false);
        } catch (Exception e) {
            Log.e("Print", "一口价标签打印失败", e);
        }
    }

    // 特价标签：货号、零售价和折后价（一件价）
    private void printPromo(ILabelPrinter printer,JSONObject item){
        try {
            printer.pageSetup(320, 240);
            String goodsNumber = findFirstValue(item,"货号");
            String retailPriceRaw = formatPrice(findFirstValue(item,"零售价"));
            String onePiecePriceRaw = formatPrice(findFirstValue(item,"一件价"));

            // Text fields are read through findFirstValue, so a missing goods number prints as
            // "N/A".
            printer.text(35, 25, goodsNumber, 4, 0, 0, false, false);
            printer.text(35, 95,"零售价:" +"￥"+ retailPriceRaw, 3, 0, 0, false, false);
            printer.text(35, 145,"折后价:" +"￥"+ onePiecePriceRaw, 3, 0, 1, false, false);
            String text = getNotesText();
            printer.text(70, 195,text, 2, 0, 0, false, false);
        } catch (Exception e) {
            Log.e("Print", "特价标签失败", e);
        }
    }

    /**
     * Three-tier discount label. The retail price is printed smaller at the right, above the 1-,
     * 2- and 3-piece prices.
     */
    private void printNormalLabel(ILabelPrinter printer,JSONObject item){
        try {
            printer.pageSetup(320, 240);
            String goodsNumber = findFirstValue(item,"货号");
            String retailPriceRaw = formatPrice(findFirstValue(item,"零售价"));
            String onePiecePriceRaw = formatPrice(findFirstValue(item,"一件价"));
            String twoPiecePriceRaw = formatPrice(findFirstValue(item,"二件价"));
            String threePiecePriceRaw = formatPrice(findFirstValue(item,"三件价"));

            printer.text(35, 32, goodsNumber, 4, 0, 0, false, false);
            printer.text(195, 57,"￥"+ retailPriceRaw, 2, 0, 0, false, false);
            printer.text(20, 97,"1件折后价:" +"￥"+ onePiecePriceRaw, 3, 0, 0, false, false);
            printer.text(18, 147,"2件折后价:" +"￥"+ twoPiecePriceRaw, 3, 0, 0, false, false);
            printer.text(16, 197,"3件折后价:" +"￥"+ threePiecePriceRaw, 3, 0, 1, false, false);
        } catch (Exception e) {
            Log.e("Print", "三件折扣标签失败", e);
        }
    }

    /**
     * Two-tier version of the discount label, with the rows moved to fill the space left by the
     * missing third price.
     */
    private void printTwoLabel(ILabelPrinter printer,JSONObject item){
        try {
            printer.pageSetup(320, 240);
            String goodsNumber = findFirstValue(item,"货号");
            String retailPriceRaw = formatPrice(findFirstValue(item,"零售价"));
            String onePiecePriceRaw = formatPrice(findFirstValue(item,"一件价"));
            String twoPiecePriceRaw = formatPrice(findFirstValue(item,"二件价"));

            printer.text(35, 32, goodsNumber, 4, 0, 1, false, false);
            printer.text(195, 77,"￥"+ retailPriceRaw, 2, 0, 0, false, false);
            printer.text(23, 117,"1件折后价:" +"￥"+ onePiecePriceRaw, 3, 0, 0, false, false);
            printer.text(18, 177,"2件折后价:" +"￥"+ twoPiecePriceRaw, 3, 0, 1, false, false);
        } catch (Exception e) {
            Log.e("Print", "二件折扣标签失败", e);
        }
    }
    /**
     * Sets the page and delegates. printNormalLabel sets the same page again and catches its own
     * errors, so this method adds no handling of its own.
     */
    private void printFtBigLabel(
            ILabelPrinter printer,
            JSONObject item) {

        // 1. 初始化页面 (320 x 240)
        printer.pageSetup(320, 240);

        // 2. 按普通三件折扣标签打印
        printNormalLabel(printer,item);
    }
// ====================== 固定鞋图 ======================
    public void printFixedShoeImage(ILabelPrinter printer) {
        try {
            // 从 assets 加载图片
            InputStream is = context.getAssets().open("images/nks240.bmp");
            // Decodes the bundled bitmap on every call and draws it at x 380, y 60 in a 91 by 240
            // box.
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();

            printer.graphic(
                    380,        // x
                    60,         // y
                    91,         // width
                    240,        // height
                    bmp         // Bitmap
            );
            // The bitmap is recycled right after drawing, so nothing is cached between copies.
            bmp.recycle();
        } catch (Exception e) {
            // A missing or unreadable asset is logged, and the rest of the label still prints.
            Log.e("WYQR_TOKYO", "固定鞋图加载失败", e);
        }
    }
    /**
     * Sets no page size of its own and relies on the caller's 560 by 392 setup. The fixed shoe
     * image is added last.
     */
    private void printShoeLabelContent(ILabelPrinter printer,JSONObject item){
        try{
            String goodsNumber = findFirstValue(item, "货号");
            String retailPriceRaw = formatPrice(findFirstValue(item, "零售价"));
            String gender = findFirstValue(item,"性别");
            String publicName = findFirstValue(item,"货品简称");
            // The raw field is used here too, so the barcode text is not cleaned.
            String barcodeNumber = item.optString("条形码", "N/A");

            printer.barCode(60, 290,barcodeNumber,1,0,3,70);

            printer.text(120, 370,barcodeNumber,2,0,0,false,false);

            printer.text(90, 270,goodsNumber,4,1,0,false,false);

            printer.text(190,260,gender,3,1,0,false,false);

            printer.text(190,200,"￥"+retailPriceRaw, 3, 1, 0,false,false);

            printer.text(290,250,publicName,3,1,0,false,false);

            printFixedShoeImage(printer);
        } catch (Exception e) {
            Log.e("PrintShoe", "FT大标签异常", e);
        }
    }

    /**
     * Barcode-only label. It reads no other item fields and uses no price formatting.
     */
    private void printNoSql(ILabelPrinter printer,JSONObject item){
        try{
            String barcodeNumber = item.optString("条形码", "N/A");

            printer.barCode(25, 60,barcodeNumber,1,0,3,99);

            printer.text(90, 160,barcodeNumber,2,0,0,false,false);
        } catch (Exception e) {
            Log.e("PrintShoe", "非数据库标签异常", e);
        }
    }

    /**
     * Large shoe label with the goods number, retail price, gender, size and a barcode with its
     * text below.
     */
    private void printShoeLabel(ILabelPrinter printer,JSONObject item){
        try{
            String goodsNumber = findFirstValue(item, "货号");
            String retailPriceRaw = formatPrice(findFirstValue(item, "零售价"));
            String gender = findFirstValue(item,"性别");
            String publicName = findFirstValue(item,"货品简称");
            String barcodeNumber = item.optString("条形码", "N/A");

            String size = findFirstValue(item, "尺码");

            printer.text(70, 40, goodsNumber, 4, 0, 0, false, false);
            printer.text(45, 105,"零售价：" +"￥"+ retailPriceRaw, 3, 0, 0, false, false);
            printer.text(45, 155,"性  别：" + gender, 3, 0, 0, false, false);
            printer.text(45, 205,"尺  码: " + size, 3, 0, 0, false, false);
            printer.barCode(60, 255,barcodeNumber,1,0,3,99);
            printer.text(90, 355,barcodeNumber,2,0,0,false,false);
        } catch (Exception e) {
            Log.e("PrintShoe", "大标签异常", e);
        }
    }
    /**
     * Logs first, then posts onFailure. Every early return in the worker threads goes through this
     * method.
     */
    private void reportFailure(PrintCallback callback, String msg) {
        Log.e("PrinterManager", "操作失败: " + msg);
        runOnUiThread(() -> callback.onFailure(msg));
    }

    /**
     * Falls back to running inline when the context is not an Activity. Callers on worker threads
     * then deliver callbacks on that worker thread.
     */
    private void runOnUiThread(Runnable runnable) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }
}
