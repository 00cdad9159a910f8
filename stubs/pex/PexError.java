package pex;

/** Stand-in for the push client library: an error told to a packet's listener. */
public class PexError {
}
