/*
 * Empty interfaces: a session handle and its nested callback type.
 */
package session;

/**
 * The handle that IPluginBridge gives for an attached callback.
 */
public interface Session {

    interface Callback {
    }
}
