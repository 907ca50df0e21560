package com.prideza.sdk2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    @Test
    public void networkPrinterAnswersResponseWithinTimeoutAndEveryReplyToListener() throws Exception {
        BlockingQueue<String> disconnects = new LinkedBlockingQueue<>();
        ConnectionListener listener = new ConnectionListener() {
            @Override public void onPrinterConnected(Printer p) { }
            @Override public void onPrinterConnectFail(Printer p) { }
            @Override public void onPrinterDisconnect(Printer p) { disconnects.add("disconnect"); }
        };
        try (LoopbackPrinter lp = new LoopbackPrinter()) {
            Printer.addConnectionListener(listener);
            BlockingQueue<String> responses = new LinkedBlockingQueue<>();
            BlockingQueue<String> readData = new LinkedBlockingQueue<>();
            lp.printer.setPrinterReadDataListener((device, data) -> readData.add(new String(data)));

            lp.printer.print("~S\r\n".getBytes(), 2000, data -> responses.add(new String(data)));
            assertArrayEquals("~S\r\n".getBytes(), lp.receive(4));
            lp.reply("OK");
            assertEquals("OK", responses.poll(5, TimeUnit.SECONDS));
            assertEquals("OK", readData.poll(5, TimeUnit.SECONDS));

            // A reply after the timeout reaches only the read-data listener.
            lp.printer.print("~S\r\n".getBytes(), 100, data -> responses.add(new String(data)));
            lp.receive(4);
            Thread.sleep(300);
            lp.reply("LATE");
            assertEquals("LATE", readData.poll(5, TimeUnit.SECONDS));
            assertTrue(responses.isEmpty());

            lp.hangUp();
            assertEquals("disconnect", disconnects.poll(5, TimeUnit.SECONDS));
            assertFalse(lp.printer.isConnected());
        } finally {
            Printer.removeConnectionListener(listener);
        }
    }
}
