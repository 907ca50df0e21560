/*
 * Tracks print jobs sent to a Printer by giving each one a rolling number from 1 to 65535 and
 * turning the printer's reply into an OrderPrintResult for the caller's callback. ESC jobs are
 * framed with an 8-byte start marker and an 8-byte end marker that both carry the number, while
 * TSPL jobs are sent unchanged. Both kinds go through sendDataWithRetry, whose sendDataInternal
 * blocks on a latch until a reply arrives or a size-based timeout passes, and retries timeouts and
 * IO failures. Binary ESC replies and text TSPL replies are decoded by separate parsers into
 * ErrorType values. Batch TSPL printing instead installs the printer's read-data listener and
 * counts successes until the batch total is reached, so the state shared between calls is the
 * atomic order counter and, during a batch, that listener.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.util.KLog;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 精准打印订单追踪器
 *
 * <h2>功能特性</h2>
 * <ul>
 *   <li>✅ 自动订单号分配和跟踪</li>
 *   <li>✅ ESC指令：标记法（0x1D 0x0B 0x01 订单号 0x01/0x02）</li>
 *   <li>✅ TSPL指令：依赖打印机上报识别TSPL指令打印成功或失败</li>
 *   <li>✅ 智能超时控制（根据数据大小自适应）</li>
 *   <li>✅ 自动重试机制（最多3次）</li>
 *   <li>✅ 详细错误类型分类（缺纸、开盖、过热等）</li>
 * </ul>
 */
public class OrderTracker {
    private static final String TAG = "OrderTracker";

    // ==================== 常量定义 ====================

    /**
     * 打印订单号最大值（0-65535）
     */
    private static final int MAX_ORDER_NUMBER = 0xFFFF;

    /**
     * 基础超时时间（毫秒）
     */
    private static final long BASE_TIMEOUT_MS = 20 * 1000;

    /**
     * 最大超时时间（毫秒）
     */
    private static final long MAX_TIMEOUT_MS = 90 * 1000;

    /**
     * 最小超时时间（毫秒）
     */
    private static final long MIN_TIMEOUT_MS = 20 * 1000;

    /**
     * 每KB数据增加的超时时间（毫秒）
     */
    private static final long TIMEOUT_PER_KB = 400;

    /**
     * 最大重试次数
     */
    private static final int MAX_RETRY_COUNT = 3;

    // ==================== 内部枚举 ====================

    /**
     * 错误类型枚举
     */
    public enum ErrorType {
        /**
         * NONE marks success only; the next five are produced by local checks (no reply in time, a
         * failed send, an unreadable reply, a bad argument or instruction type, no connection),
         * while LOST_ORDER through PRINTING come from printer status codes or a number mismatch.
         */
        NONE("无错误"),
        TIMEOUT("超时"),
        IO_EXCEPTION("IO异常"),
        INVALID_RESPONSE("无效响应"),
        INVALID_PARAMETER("无效参数"),
        PRINTER_DISCONNECTED("打印机未连接"),

        // 从打印机状态码解析的错误
        LOST_ORDER("丢单"),
        PAPER_OUT("缺纸"),
        COVER_OPEN("开盖"),
        OVERHEAT("过热"),
        CUTTER_JAM("卡切刀"),
        PAPER_JAM("卡纸"),
        RIBBON_OUT("无碳带"),
        PAUSED("暂停"),
        PRINTING("打印中"),

        /**
         * Used for status codes with no mapping and for a retry whose pause was interrupted.
         */
        UNKNOWN("未知错误");

        private final String description;

        ErrorType(String desc) {
            this.description = desc;
        }

        public String getDescription() {
            return description;
        }
    }

    // ==================== 成员变量 ====================

    /**
     * 打印机连接对象
     */
    private final Printer printer;

    /**
     * 当前订单号（线程安全的自增计数器）
     */
    private final AtomicInteger currentOrderNumber = new AtomicInteger(0);

    // ==================== 打印结果类 ====================

    /**
     * 打印结果
     */
    public static class OrderPrintResult {
        /**
         * Immutable outcome of one job or query; for a parsed TSPL reply, orderNumber is the task
         * id the printer reported rather than the tracker's number.
         */
        private final int orderNumber;
        private final boolean success;
        private final ErrorType errorType;
        private final String message;
        /**
         * Set only by the factories: 0x20 for a success and 0 for every failure, so it does not
         * hold the code the printer actually sent for a failure.
         */
        private final byte rawStatusCode;

        private OrderPrintResult(int orderNumber, boolean success, ErrorType errorType,
                                 String message, byte rawStatusCode) {
            this.orderNumber = orderNumber;
            this.success = success;
            this.errorType = errorType;
            this.message = message;
            this.rawStatusCode = rawStatusCode;
        }

        /**
         * 创建失败结果
         */
        public static OrderPrintResult createError(int orderNumber, ErrorType errorType, String message) {
            return new OrderPrintResult(orderNumber, false, errorType, message, (byte) 0);
        }

        /**
         * 创建成功结果
         */
        public static OrderPrintResult createSuccess(int orderNumber, String message) {
            return new OrderPrintResult(orderNumber, true, ErrorType.NONE, message, (byte) 0x20);
        }

        /**
         * Builds exactly the same result as createError; the parsers use this name for failures
         * the printer reported.
         */
        public static OrderPrintResult create(int orderNumber, ErrorType errorType, String message) {
            return new OrderPrintResult(orderNumber, false, errorType, message, (byte) 0);

        }

        public int getOrderNumber() {
            return orderNumber;
        }

        public boolean isSuccess() {
            return success;
        }

        public ErrorType getErrorType() {
            return errorType;
        }

        public String getMessage() {
            return message;
        }

        public byte getRawStatusCode() {
            return rawStatusCode;
        }

        @Override
        public String toString() {
            return String.format("OrderPrintResult{orderNumber=%d, success=%s, errorType=%s, message='%s'}",
                    orderNumber, success, errorType, message);
        }
    }

    // ==================== 构造函数 ====================

    /**
     * 主构造函数（唯一入口），使用 Printer 接口
     *
     * @param printer 打印机对象（ESC/TSPL通用）
     */
    public OrderTracker(Printer printer) {
        // A null printer is accepted here; every send, batch and query method then reports a
        // disconnected printer through checkPrinterConnection instead of throwing.
        this.printer = printer;
    }

    // ==================== ESC精准打印 ====================
    private byte[] buildEscQueryCommand(int orderNumber) {
        // Same layout as the framing markers but ending in 0x03. The four number bytes hold
        // overlapping shifts of the number: for 300 (0x12C) they are 00 01 12 2C, and
        // parseEscResponse ORs them back at the same shifts, which restores any value from 0 to
        // 65535 exactly.
        return new byte[]{
                (byte) 0x1D,           // 起始标记（GS）
                (byte) 0x0B,           // 类型标识（订单追踪）
                (byte) 0x01,           // 订单区域
                (byte) (orderNumber >> 12 & 0xFF),  // 第一字节
                (byte) (orderNumber >> 8 & 0xFF),   // 第二字节
                (byte) (orderNumber >> 4 & 0xFF),   // 第三字节
                (byte) (orderNumber & 0xFF),        // 第四字节
                (byte) 0x03            // 查询命令
        };
    }

    /**
     * 发送ESC精准打印数据
     *
     * @param escData       ESC格式打印数据
     * @param response 结果回调（可选）
     * @throws IOException 当发送异常时抛出
     */
    public void printEsc(byte[] escData, PrinterResponse<OrderPrintResult> response) throws IOException {
        // 检查打印机连接
        if (!checkPrinterConnection(response)) {
            // The callback has already received PRINTER_DISCONNECTED, so this returns without
            // throwing and before any order number is taken.
            return;
        }

        // 获取订单号
        int orderNumber = getNextOrderNumber();
        // escData must not be null, because its length is read here before the try. A number is
        // consumed even if the send later fails, and every retry reuses it.
        long timeout = calculateTimeout(escData.length);

        KLog.i(TAG, String.format("[ESC打印] 订单号=%d, 数据长度=%d字节, 超时=%dms",
                orderNumber, escData.length, timeout));

        // The call blocks the caller through each attempt and each retry pause; the outcome
        // reaches response from inside sendDataWithRetry, and this catch only handles exceptions
        // that escape it.
        try {
            // 包装数据：开始标记 + 实际数据 + 结束标记
            byte[] wrappedData = wrapEscDataWithOrderMarker(escData, orderNumber);

            // 发送数据（带重试机制）
            sendDataWithRetry(wrappedData, orderNumber, timeout, Instruction.ESC, response);
        } catch (Exception e) {
            KLog.e(TAG, "[ESC打印] 异常: " + e.getMessage());
            if (response != null) {
                response.onPrinterResponse(OrderPrintResult.createError(
                        orderNumber, ErrorType.IO_EXCEPTION, "发送数据失败: " + e.getMessage()));
            }
            // The callback has already been told IO_EXCEPTION before the wrapped exception reaches
            // the caller.
            throw new IOException(e);
        }
    }

    /**
     * 构建包含订单标记的完整ESC数据包
     *
     * @param escData     原始ESC数据
     * @param orderNumber 订单号
     * @return 包装后的完整数据包
     */
    private byte[] wrapEscDataWithOrderMarker(byte[] escData, int orderNumber) {
        // The two markers share their first seven bytes, including the number, and differ only in
        // the last byte.
        byte[] startMarker = buildEscStartMarker(orderNumber);
        byte[] endMarker = buildEscEndMarker(orderNumber);

        // For 1000 bytes of ESC data the frame is 8 + 1000 + 8 = 1016 bytes; the timeout was
        // computed from the unwrapped length.
        int totalLength = startMarker.length + escData.length + endMarker.length;
        byte[] wrappedData = new byte[totalLength];

        // The three copies must stay in this order, since the markers and data sit back to back
        // with no separator.
        int offset = 0;
        System.arraycopy(startMarker, 0, wrappedData, offset, startMarker.length);
        offset += startMarker.length;

        System.arraycopy(escData, 0, wrappedData, offset, escData.length);
        offset += escData.length;

        System.arraycopy(endMarker, 0, wrappedData, offset, endMarker.length);

        KLog.d(TAG, String.format("数据包装完成: 开始标记(%d) + 数据(%d) + 结束标记(%d) = 总计%d字节",
                startMarker.length, escData.length, endMarker.length, totalLength));

        return wrappedData;
    }

    /**
     * 构建ESC开始标记指令
     *
     * @param orderNumber 订单号
     * @return 8字节开始标记指令
     */
    private byte[] buildEscStartMarker(int orderNumber) {
        // For number 65535 the four number bytes are 0F FF FF FF, followed by 0x01.
        return new byte[]{
                (byte) 0x1D,           // 起始标记（GS）
                (byte) 0x0B,           // 类型标识（订单追踪）
                (byte) 0x01,           // 订单区域
                (byte) (orderNumber >> 12 & 0xFF),  // 第一字节
                (byte) (orderNumber >> 8 & 0xFF),   // 第二字节
                (byte) (orderNumber >> 4 & 0xFF),   // 第三字节
                (byte) (orderNumber & 0xFF),        // 第四字节
                (byte) 0x01            // 开始标记
        };
    }

    /**
     * 构建ESC结束标记指令
     *
     * @param orderNumber 订单号
     * @return 8字节结束标记指令
     */
    private byte[] buildEscEndMarker(int orderNumber) {
        // Byte for byte the same as the start marker for the same number except for the final
        // 0x02.
        return new byte[]{
                (byte) 0x1D,           // 起始标记（GS）
                (byte) 0x0B,           // 类型标识（订单追踪）
                (byte) 0x01,           // 订单区域
                (byte) (orderNumber >> 12 & 0xFF),  // 第一字节
                (byte) (orderNumber >> 8 & 0xFF),   // 第二字节
                (byte) (orderNumber >> 4 & 0xFF),   // 第三字节
                (byte) (orderNumber & 0xFF),        // 第四字节
                (byte) 0x02            // 结束标记
        };
    }

    // ==================== TSPL精准打印 ====================

    /**
     * 发送TSPL精准打印数据（单标签）
     *
     * <p><strong>注意：</strong>TSPL批量打印请使用 {@link #printTsplBatch(byte[], String, int, TsplBatchListener)}</p>
     *
     * @param tsplData 单标签TSPL格式数据
     * @param jobId    任务ID（用于日志）
     * @param response 结果回调（可选）
     * @throws IOException 当发送异常时抛出
     */
    public void printTspl(byte[] tsplData, String jobId, PrinterResponse<OrderPrintResult> response) throws IOException {
        // 检查打印机连接
        if (!checkPrinterConnection(response)) {
            // As in printEsc, the callback has already been told the printer is disconnected.
            return;
        }

        // 获取任务序号
        int orderNumber = getNextOrderNumber();
        // TSPL data is sent unwrapped, so this number only labels logs, local errors and the
        // timeout; a parsed reply carries the id the printer reports instead.
        long timeout = calculateTimeout(tsplData.length);

        KLog.i(TAG, String.format("[TSPL打印] 任务序号=%d, JobID=%s, 数据长度=%d字节, 超时=%dms",
                orderNumber, jobId, tsplData.length, timeout));

        // Same blocking retry path as ESC, but sendDataInternal parses replies as TSPL text
        // because the instruction is TSC.
        try {
            // 使用TSPL通用的发送方法（带重试）
            sendDataWithRetry(tsplData, orderNumber, timeout, Instruction.TSC, response);
        } catch (Exception e) {
            KLog.e(TAG, "[TSPL打印] 异常: " + e.getMessage());
            if (response != null) {
                response.onPrinterResponse(OrderPrintResult.createError(
                        orderNumber, ErrorType.IO_EXCEPTION, "发送数据失败: " + e.getMessage()));
            }
            throw new IOException(e);
        }
    }

    /**
     * TSPL批量打印专用方法
     *
     * <p>使用此方法时，会统一管理打印结果，不会受普通监听器影响</p>
     *
     * @param tsplData   TSPL格式数据（包含SET PRINT打印的完整批量数据）
     * @param jobId      任务ID（用于关联打印结果）
     * @param totalCount 总共要打印的标签数量
     * @param listener   批量打印结果监听器
     * @throws IOException 当发送异常时抛出
     */
    public void printTsplBatch(byte[] tsplData, String jobId, int totalCount,
                               TsplBatchListener listener) throws IOException {
        // 检查打印机连接
        if (!checkPrinterConnection(null)) {
            // With no connection the batch listener is told 0 of totalCount printed rather than
            // receiving an error result, and no printer listener is installed.
            if (listener != null) {
                listener.onBatchComplete(0, totalCount);
            }
            return;
        }

        // From here the printer's read-data listener is set to a batch handler, which this class
        // clears with null when the count reaches totalCount, when the send fails, or in
        // stopTsplBatchListener.
        KLog.i(TAG, String.format("[TSPL批量打印] JobID=%s, 总份数=%d, 数据长度=%d字节",
                jobId, totalCount, tsplData.length));

        // 成功计数
        final AtomicInteger successCount = new AtomicInteger(0);

        // 设置临时监听器，专门用于批量打印
        printer.setPrinterReadDataListener((info, data) -> {
            // Empty reports are ignored entirely and do not reach the listener.
            if (data == null || data.length == 0) {
                return;
            }

            // This text is used only for logging and the jobId match; parseTsplResponse decodes
            // the same bytes again on its own.
            String responseStr;
            try {
                responseStr = new String(data, "UTF-8").trim();
            } catch (Exception e) {
                responseStr = new String(data).trim();
            }

            KLog.d(TAG, "TSPL上报: " + responseStr);

            // 解析打印结果
            OrderPrintResult result = parseTsplResponse(data, 0);
            // Every report whose text contains jobId as a plain substring is passed on, but only a
            // success is counted, so a label reported as paper out counts once it prints. The
            // listener is removed when the count reaches totalCount. With a totalCount of 0 or
            // less, the first matching success ends the batch.
            if (result != null && responseStr.contains(jobId)) {
                // For totalCount 3 and reports success, paper out, success, success, the listener
                // sees counts 1, 1, 2, 3, and onBatchComplete(3, 3) follows the last one.
                int count = result.isSuccess() ? successCount.incrementAndGet() : successCount.get();
                if (listener != null) {
                    listener.onSingleTaskComplete(count, totalCount, result);
                }

                // 检查是否全部完成
                if (count >= totalCount) {
                    if (listener != null) {
                        listener.onBatchComplete(count, totalCount);
                    }
                    // 移除临时监听器
                    printer.setPrinterReadDataListener(null);
                }
            }
        });

        // print is called here without a reply callback, so results arrive only through the
        // listener set above and this method returns once print returns.
        try {
            // 发送数据（不等待单个响应）
            printer.print(tsplData);
        } catch (IOException e) {
            // 移除临时监听器
            printer.setPrinterReadDataListener(null);
            // The listener is cleared before the rethrow, and the batch listener gets no
            // onBatchComplete in this case.
            KLog.e(TAG, "[TSPL批量打印] 发送失败: " + e.getMessage());
            throw e;
        }
    }

    /**
     * 停止TSPL批量打印监听器
     */
    public void stopTsplBatchListener() {
        // Clears the read-data listener whatever set it, so it also ends a running batch without
        // an onBatchComplete call.
        if (printer != null) {
            printer.setPrinterReadDataListener(null);
            KLog.i(TAG, "TSPL批量监听器已停止");
        }
    }

    // ==================== 查询功能 ====================

    /**
     * 主动查询订单状态
     *
     * @param orderNumber 要查询的订单号
     * @param response    结果回调
     */
    public void queryOrderStatus(int orderNumber, PrinterResponse<OrderPrintResult> response) {
        if (!checkPrinterConnection(response)) {
            return;
        }

        // The range is checked after the connection, so a disconnected printer is reported even
        // for an out-of-range number.
        if (orderNumber < 0 || orderNumber > MAX_ORDER_NUMBER) {
            KLog.w(TAG, "订单号超出范围: " + orderNumber);
            if (response != null) {
                response.onPrinterResponse(OrderPrintResult.createError(
                        orderNumber, ErrorType.INVALID_PARAMETER, "订单号超出范围"));
            }
            return;
        }

        try {
            byte[] queryCmd = buildEscQueryCommand(orderNumber);
            KLog.i(TAG, String.format("[查询订单] 订单号=%d, 指令=%s", orderNumber, bytesToHex(queryCmd)));

            // The latch hands the parsed reply from the printer's response callback to this
            // thread; the one-slot array lets the lambda write the result.
            CountDownLatch latch = new CountDownLatch(1);
            final OrderPrintResult[] result = new OrderPrintResult[1];

            // 发送查询指令
            printer.print(queryCmd, 5000, responseData -> {
                // 解析响应
                result[0] = parseEscResponse(responseData, orderNumber);
                latch.countDown();
            });

            // 等待响应（超时6秒）
            if (!latch.await(6000, TimeUnit.MILLISECONDS)) {
                // The wait is 6000 ms, one second longer than the 5000 ms passed to print; when it
                // expires the result becomes TIMEOUT.
                KLog.w(TAG, "查询订单超时");
                result[0] = OrderPrintResult.createError(orderNumber, ErrorType.TIMEOUT, "查询超时");
            }

            if (response != null) {
                response.onPrinterResponse(result[0]);
            }
        } catch (Exception e) {
            // Restoring the interrupt flag keeps the interruption visible to the caller, while the
            // callback still receives IO_EXCEPTION.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            KLog.e(TAG, "查询订单异常: " + e.getMessage());
            if (response != null) {
                response.onPrinterResponse(OrderPrintResult.createError(
                        orderNumber, ErrorType.IO_EXCEPTION, "查询异常: " + e.getMessage()));
            }
        }
    }

// ==================== 核心方法 ====================

    /**
     * 获取下一个订单号
     */
    private int getNextOrderNumber() {
        // Numbers run 1, 2, ..., 65535 and then wrap to 1, so 0 is never issued; after
        // setOrderNumber(10) the next is 11. updateAndGet gives concurrent callers distinct values
        // within one cycle.
        return currentOrderNumber.updateAndGet(current -> current >= MAX_ORDER_NUMBER ? 1 : current + 1);
    }

    /**
     * 计算超时时间
     */
    private long calculateTimeout(int dataSize) {
        // Integer division drops the partial KB: 10,000 bytes is 9 KB, giving 20000 + 3600 =
        // 23600, which the clamp keeps and the factor below turns into 28320 ms. From 175 KB
        // (179,200 bytes) upward the 90000 cap applies.
        long timeout = BASE_TIMEOUT_MS + (dataSize / 1024) * TIMEOUT_PER_KB;
        timeout = Math.min(MAX_TIMEOUT_MS, Math.max(MIN_TIMEOUT_MS, timeout));
        // The 1.2 factor is applied after clamping, so results range from 24000 ms (empty data) to
        // 108000 ms, and sendDataInternal waits one more second on top.
        timeout = (long) (timeout * 1.2);
        return timeout;
    }

    /**
     * 发送数据（带重试机制）
     */
    private void sendDataWithRetry(byte[] data, int orderNumber, long timeout,
                                   Instruction instruction,
                                   PrinterResponse<OrderPrintResult> callback) {
        // One-slot array so the anonymous callback can count across attempts; since each retry
        // passes this same callback, the count accumulates to at most 3 retries, 4 sends in total.
        final int[] retryCount = {0};

        PrinterResponse<OrderPrintResult> wrappedCallback = new PrinterResponse<OrderPrintResult>() {
            @Override
            public void onPrinterResponse(OrderPrintResult result) {
                // A success goes straight to the caller; any other result is either retried or
                // passed on as final.
                if (result != null && result.isSuccess()) {
                    if (callback != null) {
                        callback.onPrinterResponse(result);
                    }
                    return;
                }

                // 检查是否需要重试
                if (retryCount[0] < MAX_RETRY_COUNT && shouldRetry(result)) {
                    retryCount[0]++;
                    KLog.w(TAG, String.format("打印失败，自动重试 %d/%d", retryCount[0], MAX_RETRY_COUNT));

                    try {
                        // The retry runs inside this callback, which sendDataInternal invoked on
                        // the waiting thread, so the 1 s pause and the next send also block the
                        // original caller and nest one call deeper each time; the same bytes,
                        // markers and number are sent again.
                        Thread.sleep(1000);
                        sendDataInternal(data, orderNumber, timeout, instruction, this);
                    } catch (InterruptedException e) {
                        // An interrupted pause ends retrying with UNKNOWN and restores the
                        // interrupt flag.
                        Thread.currentThread().interrupt();
                        KLog.e(TAG, "重试被中断");
                        if (callback != null) {
                            callback.onPrinterResponse(OrderPrintResult.createError(
                                    orderNumber, ErrorType.UNKNOWN, "重试中断"));
                        }
                    }
                } else {
                    // Printer states such as PAPER_OUT or PRINTING are never retried and reach the
                    // caller as they are, as does the last failure once the 3 retries are used.
                    if (callback != null) {
                        callback.onPrinterResponse(result);
                    }
                }
            }
        };

        // First attempt; later attempts are started from wrappedCallback itself.
        sendDataInternal(data, orderNumber, timeout, instruction, wrappedCallback);
    }

    /**
     * 内部发送方法
     */
    private void sendDataInternal(byte[] data, int orderNumber, long timeout,
                                  Instruction instruction,
                                  PrinterResponse<OrderPrintResult> callback) {
        try {
            CountDownLatch latch = new CountDownLatch(1);
            final OrderPrintResult[] result = new OrderPrintResult[1];
            // Used only to log how long the reply took.
            long startTime = System.currentTimeMillis();

            // 发送数据
            printer.print(data, (int) Math.min(timeout, Integer.MAX_VALUE),
                    responseData -> {
                        long elapsed = System.currentTimeMillis() - startTime;
                        KLog.i(TAG, String.format("收到响应，耗时: %dms", elapsed));

                        // 根据指令类型解析
                        if (instruction == Instruction.ESC) {
                            // ESC replies are checked against the expected number; TSPL replies
                            // are not, so their result carries the id from the reply.
                            result[0] = parseEscResponse(responseData, orderNumber);
                        } else if (instruction == Instruction.TSC) {
                            result[0] = parseTsplResponse(responseData, orderNumber);
                        } else {
                            // Any other instruction yields INVALID_PARAMETER, which shouldRetry
                            // treats as final.
                            result[0] = OrderPrintResult.createError(
                                    orderNumber, ErrorType.INVALID_PARAMETER, "不支持的指令类型");
                        }

                        // The result is written before countDown, so the waiting thread reads it
                        // after await returns.
                        latch.countDown();
                    });

            // 等待响应
            if (!latch.await(timeout + 1000, TimeUnit.MILLISECONDS)) {
                // The latch waits one second beyond the timeout passed to print; on expiry TIMEOUT
                // is recorded, which shouldRetry treats as retryable.
                KLog.w(TAG, "等待响应超时");
                result[0] = OrderPrintResult.createError(orderNumber, ErrorType.TIMEOUT, "等待响应超时");
            }

            if (callback != null) {
                callback.onPrinterResponse(result[0]);
            }
        } catch (Exception e) {
            // Any exception from the send or the wait becomes IO_EXCEPTION, which is also
            // retryable.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            KLog.e(TAG, "发送数据异常: " + e.getMessage());
            if (callback != null) {
                callback.onPrinterResponse(OrderPrintResult.createError(
                        orderNumber, ErrorType.IO_EXCEPTION, "发送异常: " + e.getMessage()));
            }
        }
    }

    // ==================== ESC状态码解析 ====================

    /**
     * 解析ESC标记法响应
     */
    private OrderPrintResult parseEscResponse(byte[] data, int expectedOrderNumber) {
        // 检查数据长度
        if (data == null || data.length < 8) {
            // Fewer than 8 bytes cannot hold the two header bytes, the type, four number bytes and
            // the status byte.
            KLog.w(TAG, "ESC响应数据长度不足: " + (data != null ? data.length : 0));
            return OrderPrintResult.createError(
                    expectedOrderNumber, ErrorType.INVALID_RESPONSE, "响应数据不足");
        }

        // 打印调试信息
        KLog.d(TAG, "ESC响应数据: " + bytesToHex(data));

        // 验证响应标识
        if (data[0] != 0x1D || data[1] != 0x0B) {
            KLog.w(TAG, "ESC响应格式错误: 头部标识不匹配");
            return OrderPrintResult.createError(
                    expectedOrderNumber, ErrorType.INVALID_RESPONSE, "响应格式错误");
        }

        // 🔑 根据索引2判断响应类型
        byte responseType = data[2];
        // Only type 0x02 (reply to a query) and 0x03 (status the printer sends unasked) continue;
        // any other value, including 0x01, ends as INVALID_RESPONSE.
        switch (responseType) {
            case 0x02:
                KLog.d(TAG, "收到查询响应(solicited response)");
                break;
            case 0x03:
                KLog.d(TAG, "收到主动状态上报(proactive status)");
                break;
            default:
                KLog.w(TAG, String.format("ESC响应类型未知: 0x%02X", responseType));
                return OrderPrintResult.createError(
                        expectedOrderNumber, ErrorType.INVALID_RESPONSE, "响应类型未知");
        }

        // 解析订单号（索引3-6）
        int actualOrderNumber = ((data[3] & 0xFF) << 12) |
                ((data[4] & 0xFF) << 8) |
                ((data[5] & 0xFF) << 4) |
                (data[6] & 0xFF);

        // The OR at shifts 12, 8, 4 and 0 inverts the encoding of buildEscStartMarker; bytes 00 01
        // 12 2C give 300.
        KLog.d(TAG, String.format("订单号: 期望=%d, 实际=%d", expectedOrderNumber, actualOrderNumber));

        // 验证订单号
        if (actualOrderNumber != expectedOrderNumber) {
            KLog.w(TAG, "订单号不匹配，判定为丢单");
            // A reply carrying another number is reported as LOST_ORDER for the expected number,
            // and shouldRetry does not retry it.
            return OrderPrintResult.create(
                    expectedOrderNumber, ErrorType.LOST_ORDER, "订单号不匹配");
        }

        // 解析状态码（索引7）
        byte statusCode = data[7];
        // The status byte is read only once the number has matched.
        return parseEscStatusCode(statusCode, actualOrderNumber);
    }

    /**
     * 解析ESC状态码
     *
     * <p>ESC标记法状态码定义：</p>
     * <ul>
     *   <li>0x20 - 打印成功</li>
     *   <li>0x21 - 打印中</li>
     *   <li>0x22 - 丢单</li>
     *   <li>0x23 - 缺纸</li>
     *   <li>0x24 - 开盖</li>
     *   <li>0x25 - 过热</li>
     *   <li>0x26 - 卡切刀</li>
     * </ul>
     *
     * @param statusCode        状态码
     * @param expectedOrderNumber 订单号
     * @return 打印结果
     */
    private OrderPrintResult parseEscStatusCode(byte statusCode, int expectedOrderNumber) {
        // Masking turns the signed byte into 0 to 255 so the hex cases match; 0x20 is the only
        // code that yields success.
        int code = statusCode & 0xFF;

        KLog.d(TAG, String.format("ESC状态码: 0x%02X", code));

        switch (code) {
            case 0x20:
                return OrderPrintResult.createSuccess(expectedOrderNumber, "打印成功");
            case 0x21:
                return OrderPrintResult.create(expectedOrderNumber, ErrorType.PRINTING, "打印中");
            case 0x22:
                return OrderPrintResult.create(expectedOrderNumber, ErrorType.LOST_ORDER, "丢单");
            case 0x23:
                return OrderPrintResult.create(expectedOrderNumber, ErrorType.PAPER_OUT, "缺纸");
            case 0x24:
                return OrderPrintResult.create(expectedOrderNumber, ErrorType.COVER_OPEN, "开盖");
            case 0x25:
                return OrderPrintResult.create(expectedOrderNumber, ErrorType.OVERHEAT, "过热");
            case 0x26:
                return OrderPrintResult.create(expectedOrderNumber, ErrorType.CUTTER_JAM, "卡切刀");
            default:
                return OrderPrintResult.create(
                        expectedOrderNumber, ErrorType.UNKNOWN, "未知状态码: 0x" + Integer.toHexString(code));
        }
    }

// ==================== TSPL响应解析 ====================

    /**
     * 解析TSPL响应
     */
    private OrderPrintResult parseTsplResponse(byte[] data, int taskOrderNumber) {
        // Null or empty replies become INVALID_RESPONSE tagged with the caller's number.
        if (data == null || data.length == 0) {
            KLog.w(TAG, "TSPL响应数据为空");
            return OrderPrintResult.createError(
                    taskOrderNumber, ErrorType.INVALID_RESPONSE, "响应数据为空");
        }

        // 转换为字符串
        String response;
        try {
            // UTF-8 is a charset every Java platform must support, so the default-charset fallback
            // is not expected to run.
            response = new String(data, "UTF-8").trim();
        } catch (Exception e) {
            response = new String(data).trim();
        }

        KLog.d(TAG, "TSPL响应字符串: " + response);

        // TSPL响应格式：{状态,任务ID,附加字段} 或 {状态,任务ID}
        Pattern pattern = Pattern.compile("\\{(\\d{1,2})\\,(\\d{1,5})\\,([^,}]+)\\}");
        // Status takes 1 or 2 digits and the id 1 to 5; the three-field form needs a third field
        // without commas or braces. For {0,12,ok} the first pattern matches, while {4,7} matches
        // only the second.
        Pattern twoFieldPattern = Pattern.compile("\\{(\\d{1,2})\\,(\\d{1,5})\\}");
        Matcher matcher = pattern.matcher(response);
        Matcher twoFieldMatcher = twoFieldPattern.matcher(response);

        // The three-field matcher is tried first and the two-field one only if it fails; reset
        // rewinds the first for a second find, and if that still fails the two-field matcher is
        // reset and searched again before its groups are read.
        if (matcher.find() || twoFieldMatcher.find()) {
            // 优先使用带附加字段的格式，否则退回到两字段格式
            matcher.reset();
            // Only the first match is used, and its id becomes the result number, e.g. 12 for
            // {0,12,ok}; taskOrderNumber appears only in the error results.
            if (!matcher.find()) {
                matcher = twoFieldMatcher.reset();
                matcher.find();
            }

            // 解析状态码
            return parseTsplStatusCode(matcher.group(1), Integer.parseInt(matcher.group(2)));
        }

        KLog.w(TAG, "TSPL响应格式不匹配");
        return OrderPrintResult.createError(
                taskOrderNumber, ErrorType.INVALID_RESPONSE, "响应格式不匹配");
    }

    /**
     * 解析TSPL状态码
     *
     * <p>TSPL状态码定义：</p>
     * <ul>
     *   <li>0 - 打印成功</li>
     *   <li>1 - 开盖</li>
     *   <li>2 - 卡纸</li>
     *   <li>4 - 缺纸</li>
     *   <li>8 - 无碳带</li>
     *   <li>16 - 暂停</li>
     *   <li>32 - 打印中</li>
     * </ul>
     *
     * @param status 状态码
     * @param orderNumber 任务ID
     * @return 打印结果
     */
    private OrderPrintResult parseTsplStatusCode(String status, int orderNumber) {
        // The regex allows only 0 to 99, so parseInt cannot fail. Values are compared whole: a sum
        // of listed codes such as 5 = 1 + 4 is not split and maps to UNKNOWN.
        int statusCode = Integer.parseInt(status);
        KLog.d(TAG, String.format("TSPL状态码: %d", statusCode));

        switch (statusCode) {
            case 0:
                return OrderPrintResult.createSuccess(orderNumber, "打印成功");
            case 1:
                return OrderPrintResult.create(orderNumber, ErrorType.COVER_OPEN, "开盖");
            case 2:
                return OrderPrintResult.create(orderNumber, ErrorType.PAPER_JAM, "卡纸");
            case 4:
                return OrderPrintResult.create(orderNumber, ErrorType.PAPER_OUT, "缺纸");
            case 8:
                return OrderPrintResult.create(orderNumber, ErrorType.RIBBON_OUT, "无碳带");
            case 16:
                return OrderPrintResult.create(orderNumber, ErrorType.PAUSED, "暂停");
            case 32:
                return OrderPrintResult.create(orderNumber, ErrorType.PRINTING, "打印中");
            default:
                return OrderPrintResult.create(orderNumber, ErrorType.UNKNOWN, "未知状态码: " + statusCode);
        }
    }

    /**
     * 判断是否需要重试
     */
    private boolean shouldRetry(OrderPrintResult result) {
        // Only a missing result, a timeout or an IO failure is retried; every printer-reported
        // state and every parse error is final.
        if (result == null) return true;

        ErrorType error = result.getErrorType();
        return error == ErrorType.TIMEOUT ||
                error == ErrorType.IO_EXCEPTION;
    }

    /**
     * 检查打印机连接
     */
    private boolean checkPrinterConnection(PrinterResponse<OrderPrintResult> callback) {
        // Reported with number 0 because callers check the connection before taking a number; they
        // then return without sending.
        if (printer == null || !printer.isConnected()) {
            KLog.e(TAG, "打印机未连接");
            if (callback != null) {
                callback.onPrinterResponse(OrderPrintResult.createError(
                        0, ErrorType.PRINTER_DISCONNECTED, "打印机未连接"));
            }
            return false;
        }
        return true;
    }

    /**
     * 字节数组转十六进制字符串
     */
    private String bytesToHex(byte[] bytes) {
        // Null yields an empty string; otherwise uppercase bytes are joined by single spaces, e.g.
        // 1D 0B 01.
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    // ==================== 公开方法 ====================

    /**
     * 获取当前订单号（仅用于查看）
     */
    public int getCurrentOrderNumber() {
        // Returns the last number issued or the value set by resetOrderNumber or setOrderNumber; 0
        // means none issued since a reset.
        return currentOrderNumber.get();
    }

    /**
     * 重置订单号
     */
    public void resetOrderNumber() {
        // After a reset the next print is numbered 1.
        currentOrderNumber.set(0);
        KLog.i(TAG, "订单号已重置");
    }

    /**
     * 设置订单号
     */
    public void setOrderNumber(int orderNumber) {
        // Out-of-range values are only logged and the counter is left unchanged; a stored value v
        // makes the next number v + 1, or 1 when v is 65535.
        if (orderNumber >= 0 && orderNumber <= MAX_ORDER_NUMBER) {
            currentOrderNumber.set(orderNumber);
            KLog.i(TAG, "订单号已设置为: " + orderNumber);
        } else {
            KLog.w(TAG, "订单号超出范围: " + orderNumber);
        }
    }
}
