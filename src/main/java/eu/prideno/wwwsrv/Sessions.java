package eu.prideno.wwwsrv;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Process-wide registry of live sessions keyed by random id. Every map access is guarded by CS.
 */
public class Sessions {
    private static final Object CS=new Object();
    private static final HashMap<String,BaseSession> SESSIONS=new HashMap<>();

    /** Checks the session to find if it is registered
     *
     * @param sessionId an identifier associated with the session object
     * @return the registered session, or null if there is none with this identifier
     */
    public static BaseSession validateSession(String sessionId) {
        synchronized (CS) { return SESSIONS.get(sessionId); }
    }



    static SessionFactory sessionFactory;

    /** set the callback that is called for actually instantiating the session objects
     *  An application may provide its own session classes by populating the session object
     *  with extra data.
     *
     * @param sessionFactory the session factory object
     */
    public static void setSessionFactory(SessionFactory sessionFactory) {
        Sessions.sessionFactory=sessionFactory;
    }


    /** registers the session object
     *
     * @param session the session object
     */
    public static void registerSession(BaseSession session) {
        String id="";
        // Three random UUIDs with the dashes removed give a 96-character hex id.
        for (int i=0;i<3;i++) id+=UUID.randomUUID().toString().replace("-","");
        // The id is assigned before the session is published, so lookups never see a session
        // without an id.
        session.id=id;
        synchronized (CS) { SESSIONS.put(id,session); }
    }



    /** forgets the session object; this method is called when it is time to remove the session object
     * and its identifier from the local repository
     *
     * @param session the session whose entry in the repository must be removed
     */
    static void forgetSession(BaseSession session) {
        synchronized (CS) { SESSIONS.remove(session.id); }
    }


    /** returns the number of active sessions
     *
     * @return the count of the sessions
     */
    public static int getSessionCount() {
        synchronized (CS) { return SESSIONS.size(); }
    }

    /** Exports sessions so that an external session handler is able to read the session data.
     *
     * @param sessions the list where the session data should be copied
     */
    public static void dumpSessions(List<BaseSession> sessions) {
        // Copies references under the lock, so the caller can iterate the list without holding CS.
        synchronized (CS) { SESSIONS.values().forEach(s -> sessions.add(s)); }
    }

}
