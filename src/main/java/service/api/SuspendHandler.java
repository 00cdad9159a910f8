package service.api;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface SuspendHandler {
    /**
     * The continuation may be typed for any supertype of v9.a_2<Unit>.
     */
    Object handle(t9.a_2 apiCall, Continuation<? super v9.a_2<Unit>> continuation);
}
