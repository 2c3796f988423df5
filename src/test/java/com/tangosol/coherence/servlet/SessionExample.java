/*
 * Starts two embedded Jetty servers of one web application so that a session made on one can be
 * used on the other. main builds one map of init parameters, passes the same map to both start
 * calls, and then parks the main thread by joining itself, which never returns. VisitServlet
 * checks nosession, peek, invalidate, max-inactive and change in that order, and the first three
 * end the request early.
 */
package com.tangosol.coherence.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Two web servers on 127.0.0.1 (ports 8080 and 8081, or the two arguments)
 * of one web application that installs the SessionFilter: its servlet counts
 * the visits of each session. Query parameters: "nosession" (the session is
 * not read), "peek" (no session is created), "max-inactive=N", "change"
 * (changeSessionId) and "invalidate". The reaper runs every 5 seconds; every
 * system property that starts with "session." is passed on as a context init
 * parameter.
 */
public class SessionExample
    {
    public static void main(String[] asArg)
            throws Exception
        {
        // Raising every root handler to ALL leaves the package logger's level, set from the
        // configuration, to decide what is printed.
        for (Handler handler : Logger.getLogger("").getHandlers())
            {
            handler.setLevel(Level.ALL);
            }
        Map<String, String> mapParams = new HashMap<>();
        // The 5-second cycle is put first so that a session.reaper-cycle-seconds system property,
        // copied in by the loop below, replaces it.
        mapParams.put("session.reaper-cycle-seconds", "5");
        for (String sName : System.getProperties().stringPropertyNames())
            {
            if (sName.startsWith(DefaultSessionHelperConfiguration.PREFIX))
                {
                mapParams.put(sName, System.getProperty(sName));
                }
            }
        for (int i = 0; i < 2; i++)
            {
            // With no arguments the ports are 8080 and 8081, and one argument sets only the first:
            // {"9000"} gives 9000 and 8081.
            int nPort = start(asArg.length > i ? Integer.parseInt(asArg[i]) : 8080 + i, mapParams)
                    .getLocalPort();
            System.out.println("Serving on http://127.0.0.1:" + nPort + "/");
            }
        Thread.currentThread().join();
        }

    /**
     * Start a web server of the application; port 0 takes a free one.
     */
    public static ServerConnector start(int nPort, Map<String, String> mapParams)
            throws Exception
        {
        Server                server = new Server(new InetSocketAddress("127.0.0.1", nPort));
        ServletContextHandler ctx    = new ServletContextHandler();
        for (Map.Entry<String, String> entry : mapParams.entrySet())
            {
            ctx.setInitParameter(entry.getKey(), entry.getValue());
            }
        ctx.addFilter(SessionFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        ctx.addServlet(VisitServlet.class, "/*");
        server.setHandler(ctx);
        server.start();
        // The first connector is the one the Server(InetSocketAddress) constructor made, and its
        // getLocalPort gives the real port when 0 was asked for.
        return (ServerConnector) server.getConnectors()[0];
        }

    /**
     * Counts the visits of the session.
     */
    public static class VisitServlet
            extends HttpServlet
        {
        protected void doGet(HttpServletRequest req, HttpServletResponse res)
                throws IOException
            {
            res.setContentType("text/plain");
            PrintWriter out = res.getWriter();
            if (req.getParameter("nosession") != null)
                {
                out.println("session not read");
                return;
                }
            // With peek the session is only looked up, so a request without a live session gets
            // null rather than a new one.
            HttpSession session = req.getSession(req.getParameter("peek") == null);
            if (session == null)
                {
                out.println("no session");
                return;
                }
            if (req.getParameter("invalidate") != null)
                {
                // Returns at once, because the session may not be used after invalidation.
                session.invalidate();
                out.println("invalidated");
                return;
                }
            String sMaxInactive = req.getParameter("max-inactive");
            if (sMaxInactive != null)
                {
                session.setMaxInactiveInterval(Integer.parseInt(sMaxInactive));
                }
            if (req.getParameter("change") != null)
                {
                // The id changes before the visit is counted, so the reply shows the new id with
                // the count carried over.
                req.changeSessionId();
                }
            Integer cVisits = (Integer) session.getAttribute("visits");
            // The count starts at 1 and is written back on each request, which shows whether
            // attributes last across requests and servers.
            cVisits = cVisits == null ? 1 : cVisits + 1;
            session.setAttribute("visits", cVisits);
            out.println("server " + req.getLocalPort() + " session " + session.getId()
                    + " visits " + cVisits + " max-inactive " + session.getMaxInactiveInterval());
            }
        }
    }
