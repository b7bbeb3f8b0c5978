package eu.prideno.wwwsrv;

/**
 * The data kept for one client between requests. A cookie carries the session id; the sessions
 * themselves are registered in {@link Sessions}.
 */
public class BaseSession {
    static final String COOKIE_NAME = "GXSESSION";

    String id;
    /** A message shown once on the next page. */
    protected String messageDialog;

    public void resetMessageDialog() {
        messageDialog = null;
    }

    /**
     * The session named by the request's cookie; when there is none (or it is unknown), a new one
     * is created by the session factory (or as a BaseSession), registered, and its cookie set on
     * the response.
     *
     * @return the session, or null when the factory gave none
     */
    public static BaseSession getSession(BaseHttpExchange he) {
        String cookies = he.getRequestHeaders().getCookie();
        if (cookies != null) {
            // The first cookie with this name that names a known session wins; unknown ids are
            // skipped.
            for (String cookie : cookies.split(";")) {
                String[] nv = cookie.trim().split("=", 2);
                if (nv.length == 2 && nv[0].equals(COOKIE_NAME)) {
                    BaseSession session = Sessions.validateSession(nv[1]);
                    if (session != null) return session;
                }
            }
        }
        BaseSession session = Sessions.sessionFactory != null ? Sessions.sessionFactory.createSession() : new BaseSession();
        // With no session, no cookie is set and callers get null.
        if (session == null) return null;
        Sessions.registerSession(session);
        // Path=/ sends the cookie with every request to the host; HttpOnly keeps it from page
        // scripts.
        he.getResponseHeaders().put("Set-Cookie", COOKIE_NAME + "=" + session.id + "; Path=/; HttpOnly");
        return session;
    }
}
