/* Stand-in for javax.comm's CommPortIdentifier (the Java Communications API is not served by any registry):
   names the serial ports this machine has (/dev/ttyS* with a UART behind it, /dev/ttyUSB*, /dev/ttyACM*)
   that this user may read, and opens them. */
package javax.comm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    public static Enumeration getPortIdentifiers() {
        Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
        String[] devices = new File("/dev").list();
        if (devices != null) {
            Arrays.sort(devices);
            for (String device : devices) {
                if (!device.matches("tty(S|USB|ACM)[0-9]+") || !new File("/dev", device).canRead())
                    continue;
                try {
                    // a ttyS node with no UART behind it has type 0
                    if (device.startsWith("ttyS") && Files.readAllLines(new File("/sys/class/tty/" + device + "/type").toPath()).get(0).trim().equals("0"))
                        continue;
                } catch (IOException e) {
                    continue;
                }
                ports.add(new CommPortIdentifier("/dev/" + device));
            }
        }
        return ports.elements();
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    /** Opens the port for the named application; the timeout is not needed, as nothing here holds ports. */
    public SerialPort open(String appName, int timeout) throws IOException {
        return new SerialPort(name);
    }
}
