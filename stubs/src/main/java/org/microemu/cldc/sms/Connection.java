// Billing stand-in: the "sms://" connection that MicroEmulator's Connector looks up. It answers
// unpaid: every send is refused, so no purchase completes. Only a test's own call to setPaying
// makes sends go through.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    private static boolean paying;

    /** For tests only. */
    public static void setPaying(boolean value) {
        paying = value;
    }

    public javax.microedition.io.Connection openConnection(String url, int mode, boolean timeouts) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            // Address and text are discarded, unlike a WMA message, which keeps both.
            public void setAddress(String address) {
            }

            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paying) {
            throw new IOException("payment refused");
        }
    }

    public void close() {
    }
}
