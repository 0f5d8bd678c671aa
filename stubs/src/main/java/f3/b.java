/*
 * Stand-in for the IM SDK's data event interface (stubs/).
 */
package f3;

public interface b {
    /** A packet arrived from fromUid. */
    void a(String fingerPrint, String fromUid, String dataContent, int typeu);

    /** The server reported an error. */
    void b(int errorCode, String errorMsg);
}
