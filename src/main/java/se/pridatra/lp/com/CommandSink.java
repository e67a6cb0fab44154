/*
 * Outgoing channel for server traffic: queries with a kind, query id and parameter, request
 * packets, and bare short codes.
 */
package se.pridatra.lp.com;

public interface CommandSink {
    public void send(ServerRequest parent, int kind, int queryId, Object parameter);
    public void sendPacket(ServerRequest parent, int requestCode, Object payload);
    public void sendCode(short code);
}
