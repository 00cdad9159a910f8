package pex;

/** Stand-in for the push client library: a channel of the connection. */
public class PexChannel {
}
