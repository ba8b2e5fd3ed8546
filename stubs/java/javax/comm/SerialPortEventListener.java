/* Stand-in for javax.comm's SerialPortEventListener: told of serial port events. */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
    void serialEvent(SerialPortEvent event);
}
