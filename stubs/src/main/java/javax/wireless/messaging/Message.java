// Stand-in for the JSR 120 (WMA) API, which no registry serves: only the members the game calls.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
