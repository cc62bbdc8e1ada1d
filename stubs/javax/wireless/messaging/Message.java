/* Stand-in for the WMA (JSR-120) interface, which no registry serves: no SMS is sent or faked. */
package javax.wireless.messaging;

public interface Message {
}
