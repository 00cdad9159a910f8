package pex;

/** Stand-in for the push client library: the kinds of packets the library sends. */
public enum PexPacketType {
    CHAT_IDS
}
