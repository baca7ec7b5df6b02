/*
 * Compile-time flags and the server base URL that request paths are appended to.
 */
package com.dalvovex.app;

public final class AppConfig{
 public static final boolean LOCAL_TEST=false, PLAY_STORE=false;
 public static final String BASE_URL="https://contractorapp.example";
}
