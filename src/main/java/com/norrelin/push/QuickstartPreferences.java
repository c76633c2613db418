/*
 * Shared string constants used as both the broadcast action and the extra name for the
 * registration token.
 */
package com.norrelin.push;

public class QuickstartPreferences {

    public static final String SEND_TOKEN = "SEND_TOKEN";
    public static final String RECEIVED_MESSAGE = "RECEIVED_MESSAGE";
}
