/*
 * Callback receiving updated coordinates as boxed Double values, which may be null.
 */
package com.miderel.wowchat.CodeClass;

public interface LocationService_callback {
    void updatelocation(Double latitude, Double longitude);
}
