/*
 * Stand-in for the serial-port library's SerialPortFinder, which no package registry here serves.
 * It lists the device files of the serial tty drivers named in /proc/tty/drivers (or in the file
 * that the system property serialport.drivers names).
 */
package android.serialport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        String drivers = System.getProperty("serialport.drivers", "/proc/tty/drivers");
        try (BufferedReader reader = new BufferedReader(new FileReader(drivers))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // name, device file prefix, major, minor range, type
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 5 || !fields[fields.length - 1].equals("serial")) {
                    continue;
                }
                File prefix = new File(fields[1]);
                File[] files = prefix.getParentFile().listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.getName().startsWith(prefix.getName())) {
                        paths.add(file.getPath());
                    }
                }
            }
        } catch (IOException e) {
            // no drivers file: no serial ports
        }
        return paths.toArray(new String[0]);
    }
}
