/*
 * Lists the five ways a printer device can be reached.
 */
package com.prideza.sdk2;

public enum ConnectType {
    USB_ACCESSORY, USB_DEVICE, BLUETOOTH, SERIAL_PORT, WIFI
}
