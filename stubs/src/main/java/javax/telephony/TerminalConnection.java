// Stand-in for JTAPI's terminal connection (javax.telephony.TerminalConnection): the telephony provider hands it in.
package javax.telephony;

public interface TerminalConnection {
    void answer() throws Exception;

    Connection getConnection();
}
