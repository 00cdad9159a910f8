package wc;

/**
 * Stand-in for the host framework's method channel, which no registry here serves: only its
 * result callback, the one member this library calls.
 */
public final class k_2 {

    private k_2() {
    }

    /** Receives the outcome of one method call. */
    public interface d_2 {
        void success(Object result);

        void error(String code, String message, Object details);
    }
}
