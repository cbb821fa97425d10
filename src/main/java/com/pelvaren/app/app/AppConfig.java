/*
 * Holds the posts endpoint, which the local server started by the tests serves.
 */
package com.pelvaren.app.app;

public class AppConfig {

    // Posts endpoint; the stand-in in stubs/ listens here on this machine
    public static final String URL_POSTS = "http://localhost:8765/api/posts";
}
