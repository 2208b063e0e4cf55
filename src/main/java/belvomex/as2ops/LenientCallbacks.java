/*
 * Callback object given to the PelvaLix message objects. Every callback ignores its input except
 * sendBlock, which approves the server certificate when acceptAnyServerCert is set. The send and
 * receive builders in As2ConnectionConfig set that flag when the partner's SSL accept setting is
 * "*".
 */
package belvomex.as2ops;

import PelvaLix.NetworkSink;
import PelvaLix.Sink;

class LenientCallbacks implements NetworkSink, Sink {
    /**
     * Set by the builders after construction; sendBlock reads it each time it is called.
     */
    public boolean acceptAnyServerCert;

    public void sendText(int i, String s) {
    }

    public void sendMessage(int i, String s) {
    }

    public void sendCode(int i) {
    }

    public void sendStatus(int i, String s) {
    }

    public void sendPair(String name, String value) {
    }

    // accepts the server certificate only when configured to accept any
    public void sendBlock(
            final byte[] certInfo,
            String certSubject,
            String certIssuer,
            String status,
            final boolean[] retVal) {
        // When the flag is false, retVal[0] keeps whatever value the caller passed in.
        if (acceptAnyServerCert)
            retVal[0] = true;
    }

    public void sendLine(String s) {
    }

    public void put(String name, String value) {
    }

    public void putWithType(String name, String value, String type) {
    }

    public void remove(String k, String v) {
    }

    public void sendNumber(int i) {
    }

    public void sendRecord(int code, long position, int count, byte[] data) {
    }
}
