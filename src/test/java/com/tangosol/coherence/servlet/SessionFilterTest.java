/*
 * Starts servers on free ports through SessionExample.start and drives them with
 * HttpURLConnection, passing the session back only as the name=value part of the last Set-Cookie
 * header. Where it matters, a test also reads the stored model from the cluster cache through
 * CacheFactory. Each connector started is kept, so the @After method stops every server, even when
 * a test fails.
 */
package com.tangosol.coherence.servlet;

import com.tangosol.net.CacheFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.eclipse.jetty.server.ServerConnector;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The filter in embedded Jetty: the example's web application on two servers over the stand-in
 * cluster, driven over HTTP on 127.0.0.1 with a cookie.
 */
public class SessionFilterTest
    {
    @After
    public void stop()
            throws Exception
        {
        for (ServerConnector connector : mListConnector)
            {
            connector.getServer().stop();
            }
        }

    @Test
    public void sessionAcrossRequestsAndServers()
            throws Exception
        {
        // The parameters come in name/value pairs, and the Set-Cookie check below expects them,
        // with HttpOnly absent because it is set to false.
        String[] asParam = {"session.cookie-name", "SID", "session.cookie-max-age", "600",
                "session.cookie-path", "/app", "session.cookie-http-only", "false"};
        int      nPort1  = start(asParam);
        int      nPort2  = start(asParam);

        String[] asResponse = get(nPort1, "", null);
        // The pattern also fixes the order of the attributes and needs a value of word characters,
        // which an id made of a UUID without its dashes satisfies.
        assertTrue(asResponse[1], asResponse[1].matches("SID=\\w+; Path=/app; Expires=.*; Max-Age=600"));
        assertTrue(asResponse[0].endsWith("visits 1 max-inactive 1800"));

        String sCookie = cookie(asResponse);
        assertTrue(get(nPort1, "", sCookie)[0].endsWith("visits 2 max-inactive 1800"));
        // A third visit on the second server shows that the attribute is read from the shared
        // cache and not from the first server's memory.
        assertTrue(get(nPort2, "", sCookie)[0].endsWith("visits 3 max-inactive 1800"));
        }

    @Test
    public void invalidate()
            throws Exception
        {
        int    nPort   = start();
        String sCookie = cookie(get(nPort, "", null));
        String sId     = sCookie.substring(sCookie.indexOf('=') + 1);

        assertEquals("invalidated", get(nPort, "invalidate", sCookie)[0]);
        // Invalidation must remove the model from the cluster cache, not only the local copy.
        assertNull(CacheFactory.getCache(AbstractHttpSessionCollection.CLUSTER_CACHE_NAME).get(sId));
        assertEquals("no session", get(nPort, "peek", sCookie)[0]);
        }

    @Test
    public void changeSessionId()
            throws Exception
        {
        int      nPort      = start();
        String   sCookieOld = cookie(get(nPort, "", null));
        String[] asResponse = get(nPort, "change", sCookieOld);
        String   sCookieNew = cookie(asResponse);

        assertNotEquals(sCookieOld, sCookieNew);
        // The body must show the new id with the count carried over from the first request.
        assertTrue(asResponse[0].contains(sCookieNew.substring(sCookieNew.indexOf('=') + 1) + " visits 2"));
        // The old cookie no longer names any session, while the new one does and keeps counting.
        assertEquals("no session", get(nPort, "peek", sCookieOld)[0]);
        assertTrue(get(nPort, "peek", sCookieNew)[0].contains("visits 3"));
        }

    @Test
    public void lazyAccess()
            throws Exception
        {
        // One server reads the session lazily and the other does not, and the access time in the
        // cache shows whether a request touched the session.
        int    nPortLazy = start("session.lazy-access", "true");
        int    nPort     = start();
        String sCookie   = cookie(get(nPortLazy, "", null));
        String sId       = sCookie.substring(sCookie.indexOf('=') + 1);

        long ldtAccessed = lastAccessed(sId);
        // The 20 ms pauses make any new access time strictly greater than the one recorded.
        Thread.sleep(20);
        assertEquals("session not read", get(nPortLazy, "nosession", sCookie)[0]);
        // On the lazy server, a request that never reads the session leaves the access time
        // unchanged.
        assertEquals(ldtAccessed, lastAccessed(sId));
        assertTrue(get(nPortLazy, "", sCookie)[0].contains("visits 2"));
        assertTrue(lastAccessed(sId) > ldtAccessed);

        ldtAccessed = lastAccessed(sId);
        Thread.sleep(20);
        get(nPort, "nosession", sCookie);
        // The other server updates the access time even though the servlet did not read the
        // session.
        assertTrue(lastAccessed(sId) > ldtAccessed);
        }

    // ----- helpers --------------------------------------------------------

    private int start(String... asParam)
            throws Exception
        {
        Map<String, String> mapParams = new HashMap<>();
        for (int i = 0; i < asParam.length; i += 2)
            {
            mapParams.put(asParam[i], asParam[i + 1]);
            }
        ServerConnector connector = SessionExample.start(0, mapParams);
        mListConnector.add(connector);
        return connector.getLocalPort();
        }

    /**
    * @return  the body of the response and its Set-Cookie header
    */
    private static String[] get(int nPort, String sQuery, String sCookie)
            throws IOException
        {
        HttpURLConnection con = (HttpURLConnection)
                new URL("http://127.0.0.1:" + nPort + "/?" + sQuery).openConnection();
        if (sCookie != null)
            {
            con.setRequestProperty("Cookie", sCookie);
            }
        try (InputStream in = con.getInputStream())
            {
            // The \A delimiter makes the Scanner return the whole body as one token.
            return new String[] {new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim(),
                    con.getHeaderField("Set-Cookie")};
            }
        }

    private static String cookie(String[] asResponse)
        {
        // Keeps the part before the first ';', which is what a Cookie request header carries, and
        // fails if the header has no ';'.
        return asResponse[1].substring(0, asResponse[1].indexOf(';'));
        }

    private static long lastAccessed(String sId)
        {
        return ((AbstractHttpSessionModel) CacheFactory.getCache(
                AbstractHttpSessionCollection.CLUSTER_CACHE_NAME).get(sId)).getLastAccessedTime();
        }

    private final List<ServerConnector> mListConnector = new ArrayList<>();
    }
