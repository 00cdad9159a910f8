package pex;

/** Stand-in for the push client library: a packet could not be sent. */
public class PexException extends RuntimeException {
    public PexException(String message) {
        super(message);
    }
}
