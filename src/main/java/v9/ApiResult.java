package v9;

/** The outcome of a server call handled by a SuspendHandler. */
public class ApiResult<T> {
}
