package com.prideza.sdk2.command.custom.bean.xq01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Xq01ReplyTest {

    @Test
    public void deviceInfoReadsFiveLabelledLines() {
        DeviceInfo info = new DeviceInfo("Model:XQ01\r\nBT:XQ01_BT\r\nVersion:V1.2\r\nDate:2024-05-01\r\nTime:10:20:30".getBytes());
        assertEquals("XQ01", info.getDeviceName());
        assertEquals("XQ01_BT", info.getBtName());
        assertEquals("V1.2", info.getVersionName());
        assertEquals("2024-05-01", info.getDateText());
        assertEquals("10:20:30", info.getTimeText());

        DeviceInfo cut = new DeviceInfo("Model:XQ01\r\nBT:XQ01_BT".getBytes());
        assertEquals("XQ01_BT", cut.getBtName());
        assertNull(cut.getVersionName());
    }

    @Test
    public void respKeyActionReadsTheFourBytesBeforeTheLastTwo() {
        RespKeyAction action = new RespKeyAction(new byte[]{(byte) 0xAA, 0x55, (byte) 0xA5, 0x01, 0x2C, 0x03, 0x0D, 0x0A});
        assertEquals(10, action.getKeyIndex());
        assertEquals(5, action.getTimeUint());
        assertEquals(300, action.getTime());
        assertEquals(3, action.getContinuePrintNum());

        assertEquals(-1, new RespKeyAction(new byte[]{1, 2, 3, 4, 5}).getKeyIndex());
    }
}
