package t9;

/** A call to the server, as a SuspendHandler handles it. */
public interface ApiCall {
}
