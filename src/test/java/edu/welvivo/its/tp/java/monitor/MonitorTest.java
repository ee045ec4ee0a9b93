/*
 * Tests the garbage-collection monitor in layers. GCInterval is fed collection times in
 * milliseconds, and GCMonitor is attached to the real G1 old-generation pool and driven with
 * System.gc(). The last tests cover GCMonitorServlet's init parameters and actions through mock
 * requests, and JStatChartServlet's PNG output. message() turns each servlet call into either the
 * message that was forwarded to gcmonitor.jsp or the HTTP status and error message.
 */
package edu.welvivo.its.tp.java.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class MonitorTest {
    /**
     * This pool exists only under the G1 collector; with any other collector the lookup below
     * fails with NoSuchElementException.
     */
    static final String OLD_GEN = "G1 Old Gen";

    @Test
    public void intervalCountsTheCollectionsWithinItsWindow() {
        // Collection times are in milliseconds and the window is 10 seconds; add() returns false
        // once the count within the window reaches 3.
        GCInterval interval = new GCInterval(10, 3);
        assertTrue(interval.add(1000));
        assertTrue(interval.add(2000));
        // 1000, 2000 and 3000 all lie within 10 seconds of each other, so this third collection
        // reaches the limit of 3.
        assertFalse(interval.add(3000));
        // 20000 is 17 seconds after the previous collection, so the earlier ones fall out of the
        // window and the count goes back to 1.
        assertTrue(interval.add(20000));
        assertTrue(interval.toString().startsWith("Cnt [1/3] - Interval["));
        interval.clear();
        assertEquals("Cnt [0/3] - Interval[-/10s]", interval.toString());
    }

    @Test
    public void monitorIsUnhappyWhenCollectionsComeTooOften() throws Exception {
        MemoryPoolMXBean oldGen = ManagementFactory.getMemoryPoolMXBeans().stream()
            .filter(pool -> pool.getName().equals(OLD_GEN)).findFirst().get();
        GCMonitor monitor = new GCMonitor(oldGen, 4096, 2, 60);
        // The loop stops as soon as the monitor turns unhappy, or after 100 forced collections.
        for (int i = 0; i < 100 && monitor.isHappy(); i++) {
            System.gc();
            Thread.sleep(50);
        }
        // It is the interval check that failed, not the memory threshold, so clear() has to make
        // the monitor happy again.
        assertFalse(monitor.isIntervalHappy());
        assertTrue(monitor.isThresholdHappy());
        monitor.clear();
        assertTrue(monitor.isHappy());
    }

    static MockServletConfig config(String... params) {
        MockServletConfig config = new MockServletConfig();
        for (int i = 0; i < params.length; i += 2)
            config.addInitParameter(params[i], params[i + 1]);
        return config;
    }

    /**
     * Splits the query on & and = without URL-decoding, so each value reaches the servlet exactly
     * as written.
     */
    static String message(GCMonitorServlet servlet, String query) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        for (String pair : query.split("&")) {
            String[] nameValue = pair.split("=");
            request.addParameter(nameValue[0], nameValue[1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        // A non-200 status means the servlet sent an error rather than forwarding, so the status
        // and message are returned for the assertion.
        if (response.getStatus() != 200)
            return response.getStatus() + " " + response.getErrorMessage();
        assertEquals("/gcmonitor.jsp", response.getForwardedUrl());
        return (String) request.getAttribute(GCMonitorServlet.GCMON_MESSAGE);
    }

    @Test
    public void servletNeedsItsInitParametersAndAKnownPool() {
        // The init parameter is named max.cnt, but the error message calls it maxCnt.
        assertEquals("Init Parameter - maxCnt is required.", assertThrows(ServletException.class,
            () -> new GCMonitorServlet().init(config("memory.pool", OLD_GEN, "threshold", "1", "interval", "1"))).getMessage());
        // An unknown pool name fails init even when every parameter is present.
        assertTrue(assertThrows(ServletException.class, () -> new GCMonitorServlet().init(
            config("memory.pool", "No Gen", "threshold", "1", "interval", "1", "max.cnt", "1"))).getMessage().contains("was not found"));
    }

    @Test
    public void servletActionsAndTheirMissingParameters() throws Exception {
        MockServletConfig config = config("memory.pool", OLD_GEN, "threshold", "512", "interval", "60", "max.cnt", "5");
        GCMonitorServlet servlet = new GCMonitorServlet();
        servlet.init(config);
        // init() stores its monitor in the servlet context, which is how the test reaches the live
        // values.
        GCMonitor monitor = (GCMonitor) config.getServletContext().getAttribute(GCMonitorServlet.GCMONITOR);

        assertEquals("Successfully performed clear action.", message(servlet, "action=clear&gcMon.return.to=/gcmonitor.jsp"));
        assertEquals("Successfully performed modify action.",
            message(servlet, "action=modify&threshold=256&interval=30&max.cnt=3&gcMon.return.to=/gcmonitor.jsp"));
        // The modify action changes the monitor in place.
        assertArrayEquals(new int[] {256, 30, 3},
            new int[] {monitor.getThreshold(), monitor.getInterval(), monitor.getMaxCnt()});

        assertEquals("Parameter - threshold is required for action - modify.",
            message(servlet, "action=modify&interval=30&max.cnt=3&gcMon.return.to=/gcmonitor.jsp"));
        assertEquals("Error parsing values for threshold, maxCnt, and interval into Integers.",
            message(servlet, "action=modify&threshold=big&interval=30&max.cnt=3&gcMon.return.to=/gcmonitor.jsp"));
        // A missing action still forwards to the page with a message, whereas a missing return
        // target gives a 400 because there is nowhere to forward.
        assertEquals("Parameter - Action is required.", message(servlet, "gcMon.return.to=/gcmonitor.jsp"));
        assertEquals("400 Parameter - gcMon.return.to is required.", message(servlet, "action=clear"));
        // message() passes the percent-escape through undecoded, so this checks that the servlet
        // still refuses the path in its escaped form.
        assertEquals("400 Parameter - gcMon.return.to must not name a resource under WEB-INF or META-INF.",
            message(servlet, "action=clear&gcMon.return.to=/%57EB-INF/web.xml"));
    }

    @Test
    public void chartServletSendsAPngOfTheHeap() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("width", "300");
        // The chart comes back 400 pixels high, not the 100000 that was asked for, while the width
        // of 300 is kept.
        request.addParameter("height", "100000");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new JStatChartServlet().service(request, response);
        request.getSession().invalidate();

        assertEquals("image/png", response.getContentType());
        BufferedImage chart = ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
        assertEquals(300, chart.getWidth());
        assertEquals(400, chart.getHeight());
    }
}
