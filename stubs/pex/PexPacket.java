package pex;

/** Stand-in for the push client library: a packet sent over the connection as JSON. */
public abstract class PexPacket {

    private PexEventListener listener;

    public void setListener(PexEventListener listener) {
        this.listener = listener;
    }

    PexEventListener getListener() {
        return listener;
    }

    abstract String toJson();
}
