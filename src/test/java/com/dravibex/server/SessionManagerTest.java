/*
 * Checks the console's session store. Each session expires after the timeout given when it was
 * renewed and is then purged. An id is accepted only with the address it was issued to, renewing
 * an existing session keeps one entry, and ids are not clock readings.
 */
package com.dravibex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

/** The web console's sessions. */
public class SessionManagerTest {

    @Test
    public void sessionsExpireAndArePurged() throws Exception {
        InetAddress here = InetAddress.getByName("127.0.0.1");
        long shortId = SessionManager.renew(new Session(here), 50);
        Thread.sleep(5);
        long longId = SessionManager.renew(new Session(here), 60000);
        assertTrue(SessionManager.isValid(new Session(here, shortId)));
        // The long session's id is refused when it comes from a different address.
        assertFalse(SessionManager.isValid(new Session(InetAddress.getByName("127.0.0.2"), longId)));

        Thread.sleep(100);
        assertFalse(SessionManager.isValid(new Session(here, shortId)));
        assertTrue(SessionManager.isValid(new Session(here, longId)));
        SessionManager.renew(new Session(here, longId), 60000);
        // Renewing the long session adds no entry, and the expired short one has been purged,
        // which leaves one.
        assertEquals(1, SessionManager.size());

        SessionManager.remove(new Session(here, SessionManager.renew(new Session(here), 60000)));
        assertEquals(1, SessionManager.size());
    }

    @Test
    public void sessionIdsAreNotTheTime() {
        long before = System.currentTimeMillis();
        long id = SessionManager.renew(new Session("127.0.0.1"), 60000);
        // An id within a minute of the clock would be a timestamp.
        assertFalse(id >= before - 60000 && id <= System.currentTimeMillis() + 60000);
    }
}
