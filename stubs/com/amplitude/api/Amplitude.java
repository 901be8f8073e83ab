/*
 * Stand-in for the Amplitude Android SDK's entry point (com.amplitude.api.Amplitude): hands out
 * the one in-memory AmplitudeClient.
 */
package com.amplitude.api;

public class Amplitude {

    private static final AmplitudeClient instance = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return instance;
    }
}
