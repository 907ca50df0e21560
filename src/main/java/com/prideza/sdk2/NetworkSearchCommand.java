package com.prideza.sdk2;

import com.prideza.sdk2.model.WifiPrinterDevice;

import java.nio.charset.StandardCharsets;

/**
 * The network search: the request is the ASCII text PSDK_SEARCH, and a printer answers
 * PSDK_PRINTER;name;ip;port.
 */
public class NetworkSearchCommand {

    public byte[] getBytes() {
        return "PSDK_SEARCH".getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Returns null for anything that is not a printer's answer.
     */
    public static WifiPrinterDevice parseResponse(byte[] bytes) {
        String[] fields = new String(bytes, StandardCharsets.US_ASCII).split(";", -1);
        if (fields.length != 4 || !fields[0].equals("PSDK_PRINTER")) {
            return null;
        }
        WifiPrinterDevice device = new WifiPrinterDevice();
        try {
            device.setPort(Integer.parseInt(fields[3].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
        device.setName(fields[1]);
        device.setIp(fields[2]);
        return device;
    }
}
