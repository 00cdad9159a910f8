package service.api;

import jd.v_2;

import nd.d_2;

public interface SuspendHandler {
    /**
     * The continuation may be typed for any supertype of v9.a_2<v_2>.
     */
    Object handle(t9.a_2 apiCall, d_2<? super v9.a_2<v_2>> continuation);
}
