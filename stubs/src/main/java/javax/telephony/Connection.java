// Stand-in for JTAPI's call connection (javax.telephony.Connection): the telephony provider hands it in.
package javax.telephony;

public interface Connection {
    void disconnect() throws Exception;
}
