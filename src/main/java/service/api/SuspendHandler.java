package service.api;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface SuspendHandler {
    /**
     * The continuation may be typed for any supertype of v9.ApiResult<Unit>.
     */
    Object handle(t9.ApiCall apiCall, Continuation<? super v9.ApiResult<Unit>> continuation);
}
