/* Stand-in for javax.comm's SerialPort: reads the device's own byte stream and tells its listener when bytes
   are waiting. Line settings are made with the stty command; the RTS and DTR lines need a native call and are
   only recorded. */
package javax.comm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SerialPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final String device;
    private final FileInputStream in;
    private volatile boolean notifyOnDataAvailable;
    private volatile boolean closed;
    private boolean rts;
    private boolean dtr;

    SerialPort(String device) throws IOException {
        this.device = device;
        this.in = new FileInputStream(device);
    }

    public InputStream getInputStream() {
        return in;
    }

    /** Starts a watcher that tells the listener of waiting bytes while notifyOnDataAvailable is on. */
    public void addEventListener(final SerialPortEventListener listener) {
        Thread watcher = new Thread("serial " + device) {
            public void run() {
                try {
                    while (!closed) {
                        if (notifyOnDataAvailable && in.available() > 0)
                            listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE, false, true));
                        else
                            Thread.sleep(10);
                    }
                } catch (IOException e) {
                    // the port was closed or the device went away
                } catch (InterruptedException e) {
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    public void notifyOnDataAvailable(boolean enable) {
        notifyOnDataAvailable = enable;
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        Process stty = new ProcessBuilder("stty", "-F", device, String.valueOf(baudRate), "cs" + dataBits,
                stopBits == STOPBITS_1 ? "-cstopb" : "cstopb", parity == PARITY_NONE ? "-parenb" : "parenb", "raw", "clocal")
                .redirectErrorStream(true).start();
        try {
            if (stty.waitFor() != 0)
                throw new IOException("stty could not set " + device + " to " + baudRate + " baud");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public void setRTS(boolean rts) {
        this.rts = rts;
    }

    public void setDTR(boolean dtr) {
        this.dtr = dtr;
    }

    public void close() {
        closed = true;
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
