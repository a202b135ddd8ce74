/*
 * Declares attaching a Session callback, which returns a Session, and setting or removing a
 * Session handler.
 */
package app.bridge;

import session.Session;

public interface IPluginBridge {
    Session attachHandler(Session.Callback h);
    void setHandler(Session h);
    void removeHandler(Session h);
}
