/*
 * Stand-in for the WMA (JSR-120) interface, which no registry serves. MicroEmulator has no "sms"
 * connection, so Connector.open("sms://...") fails before any of this is used: no SMS is sent.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
