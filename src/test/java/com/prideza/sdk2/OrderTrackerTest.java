package com.prideza.sdk2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prideza.sdk2.OrderTracker.ErrorType;
import com.prideza.sdk2.OrderTracker.OrderPrintResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OrderTrackerTest {

    private interface Call {
        void run(PrinterResponse<OrderPrintResult> response) throws Exception;
    }

    private final ExecutorService caller = Executors.newSingleThreadExecutor();
    private LoopbackPrinter lp;
    private OrderTracker tracker;

    @Before
    public void setUp() throws Exception {
        lp = new LoopbackPrinter();
        tracker = new OrderTracker(lp.printer);
    }

    @After
    public void tearDown() throws Exception {
        lp.close();
        caller.shutdownNow();
    }

    /** printEsc and printTspl wait for the reply, so they run on another thread while the test answers. */
    private Future<OrderPrintResult> start(Call call) {
        return caller.submit(() -> {
            OrderPrintResult[] result = new OrderPrintResult[1];
            call.run(r -> result[0] = r);
            return result[0];
        });
    }

    @Test
    public void printEscReportsSuccessOrThePrinterState() throws Exception {
        byte[] esc = {0x1B, 0x40, 'A', 0x0A};
        Future<OrderPrintResult> first = start(r -> tracker.printEsc(esc, r));
        assertArrayEquals(new byte[]{0x1D, 0x0B, 0x01, 0, 0, 0, 1, 0x01, 0x1B, 0x40, 'A', 0x0A,
                0x1D, 0x0B, 0x01, 0, 0, 0, 1, 0x02}, lp.receive(20));
        lp.reply(new byte[]{0x1D, 0x0B, 0x03, 0, 0, 0, 1, 0x20});
        OrderPrintResult ok = first.get(10, TimeUnit.SECONDS);
        assertTrue(ok.isSuccess());
        assertEquals(1, ok.getOrderNumber());

        Future<OrderPrintResult> second = start(r -> tracker.printEsc(esc, r));
        lp.receive(20);
        lp.reply(new byte[]{0x1D, 0x0B, 0x03, 0, 0, 0, 2, 0x23});
        OrderPrintResult paperOut = second.get(10, TimeUnit.SECONDS);
        assertEquals(ErrorType.PAPER_OUT, paperOut.getErrorType());
        assertEquals(2, paperOut.getOrderNumber());
    }

    @Test
    public void printTsplTakesStatusAndIdFromTheReport() throws Exception {
        byte[] tspl = "PRINT 1\r\n".getBytes();
        Future<OrderPrintResult> future = start(r -> tracker.printTspl(tspl, "7", r));
        assertArrayEquals(tspl, lp.receive(tspl.length));
        lp.reply("{0,7}\r\n");
        OrderPrintResult result = future.get(10, TimeUnit.SECONDS);
        assertTrue(result.isSuccess());
        assertEquals(7, result.getOrderNumber());
    }

    @Test
    public void printTsplBatchCountsReportsWithItsJobId() throws Exception {
        BlockingQueue<Integer> singles = new LinkedBlockingQueue<>();
        BlockingQueue<String> batches = new LinkedBlockingQueue<>();
        byte[] tspl = "PRINT 2\r\n".getBytes();
        tracker.printTsplBatch(tspl, "42", 2, new TsplBatchListener() {
            @Override public void onSingleTaskComplete(int count, int total, OrderPrintResult result) { singles.add(count); }
            @Override public void onBatchComplete(int count, int total) { batches.add(count + "/" + total); }
        });
        lp.receive(tspl.length);
        lp.reply("{0,42}\r\n");
        assertEquals(1, (int) singles.poll(5, TimeUnit.SECONDS));
        lp.reply("{0,9}\r\n");
        Thread.sleep(200);
        // paper out: reported, but the label counts only once it prints
        lp.reply("{4,42}\r\n");
        assertEquals(1, (int) singles.poll(5, TimeUnit.SECONDS));
        assertTrue(batches.isEmpty());
        lp.reply("{0,42}\r\n");
        assertEquals(2, (int) singles.poll(5, TimeUnit.SECONDS));
        assertEquals("2/2", batches.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void outOfRangeQueryAndNoConnectionSendNothing() throws Exception {
        BlockingQueue<OrderPrintResult> results = new LinkedBlockingQueue<>();
        tracker.queryOrderStatus(0x10000, results::add);
        assertEquals(ErrorType.INVALID_PARAMETER, results.poll().getErrorType());

        lp.printer.disconnect();
        tracker.printEsc(new byte[]{0x0A}, results::add);
        assertEquals(ErrorType.PRINTER_DISCONNECTED, results.poll().getErrorType());
        tracker.queryOrderStatus(1, results::add);
        assertEquals(ErrorType.PRINTER_DISCONNECTED, results.poll().getErrorType());
        BlockingQueue<String> batches = new LinkedBlockingQueue<>();
        tracker.printTsplBatch(new byte[]{0x0A}, "42", 3, new TsplBatchListener() {
            @Override public void onSingleTaskComplete(int count, int total, OrderPrintResult result) { }
            @Override public void onBatchComplete(int count, int total) { batches.add(count + "/" + total); }
        });
        assertEquals("0/3", batches.poll());
        assertEquals(0, tracker.getCurrentOrderNumber());
    }
}
