/* Stand-in for the maker's kernel library, written from Application's calls. */
package uz.yt.eimzo.kernel.factory;

import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

public class SessionManagerFactory {

    private static final SessionManager SESSION_MANAGER = new SessionManager() {
    };

    public static SessionManager getSessionManager() {
        return SESSION_MANAGER;
    }
}
