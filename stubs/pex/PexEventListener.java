package pex;

/** Stand-in for the push client library: hears what became of a sent packet. */
public interface PexEventListener {
    void onPacketSent(PexPacket p);

    void onChannelJoined(PexChannel c);

    void onPacketFailed(PexPacket p);

    void onError(PexError e);

    void onChannelLeft(PexChannel c);

    void onChannelStatus(PexChannel c, boolean error);
}
