package com.prideza.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prideza.sdk2.OrderTracker.OrderPrintResult;
import com.prideza.sdk2.model.SerialPortPrinterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class SerialPortPrinterTest {

    /**
     * The printer: a pseudo-terminal whose name it prints; it reads up to an order's end marker,
     * answers it as printed and prints what it read, in hex.
     */
    private static final String PRINTER = String.join("\n",
            "import os, pty, sys",
            "m, s = pty.openpty()",
            "print(os.ttyname(s), flush=True)",
            "data = b''",
            "while not (data[-8:-5] == b'\\x1d\\x0b\\x01' and data[-1:] == b'\\x02'):",
            "    data += os.read(m, 1024)",
            "os.write(m, b'\\x1d\\x0b\\x03' + data[-5:-1] + b'\\x20')",
            "print(data.hex(), flush=True)",
            "sys.stdin.read()");

    @Test
    public void serialPrinterGetsDataUnalteredAndItsReplyReachesOrderTracker() throws Exception {
        Process python = new ProcessBuilder("python3", "-c", PRINTER).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(python.getInputStream()));
        try {
            Printer printer = LoopbackPrinter.connect(new SerialPortPrinterDevice(out.readLine(), 9600));
            OrderPrintResult[] result = new OrderPrintResult[1];
            new OrderTracker(printer).printEsc(new byte[]{0x1B, 0x40, 'A', 0x0A}, r -> result[0] = r);
            assertEquals("1d0b0100000001011b40410a1d0b010000000102", out.readLine());
            assertTrue(String.valueOf(result[0]), result[0].isSuccess());
        } finally {
            // the printer's end closes, so the Printer disconnects
            python.destroy();
        }
    }
}
