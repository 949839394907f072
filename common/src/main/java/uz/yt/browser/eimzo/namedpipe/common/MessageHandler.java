/*
 * Defines the callback that turns one pipe request string into its reply string.
 */
package uz.yt.browser.eimzo.namedpipe.common;

/**
 * NPServer calls handle once per received message on the thread running start, and sends any
 * thrown exception's message back to the client as the failure reason.
 */
public interface MessageHandler {

    String handle(String message);
}
