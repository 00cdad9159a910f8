package pex;

import java.util.Hashtable;

/** Stand-in for the push client library: hears the connection and its incoming data. */
public interface PexListener {
    void onConnect();

    void onDisconnect();

    void onReconnect();

    /** One incoming frame, a JSON object as a Hashtable. */
    void onData(Hashtable paramSet);
}
