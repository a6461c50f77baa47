// Stand-in for the Twitter Kit sign-in service, which cannot be had here. It holds the session
// that the stand-in login button signed in, until it is cleared or logged out.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterSession;

public class Twitter {
    private static final Twitter instance = new Twitter();
    private static final SessionManager sessionManager = new SessionManager();

    public static Twitter getInstance() {
        return instance;
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static void logOut() {
        sessionManager.clearActiveSession();
    }

    public static class SessionManager {
        private TwitterSession activeSession;

        public synchronized TwitterSession getActiveSession() {
            return activeSession;
        }

        public synchronized void setActiveSession(TwitterSession session) {
            activeSession = session;
        }

        public synchronized void clearActiveSession() {
            activeSession = null;
        }
    }
}
