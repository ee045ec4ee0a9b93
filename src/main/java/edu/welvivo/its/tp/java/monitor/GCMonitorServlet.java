/*
 * Builds one GCMonitor at servlet start from four required init parameters and publishes it in the
 * servlet context under GCMONITOR. Requests then either clear the monitor or replace its limits. A
 * request goes to its gcMon.return.to path with the outcome message as a request attribute, or
 * gets a 400 error when that path is missing or rejected.
 */
package edu.welvivo.its.tp.java.monitor;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An optional servlet component for the GCMonitor
 * 
 * Instantiates the GCMonitor and stores it in the servlet context.
 * Also takes requests to control the state of the GCMonitor
 * through external actions
 */
public class GCMonitorServlet extends HttpServlet {
	static final long serialVersionUID = GCMonitorServlet.class.getName().hashCode();

	/**
	 * Static, so every instance of this servlet shares the last monitor created by init.
	 */
	private static GCMonitor gcMon;

	public static final String GCMONITOR = GCMonitor.class.getName();
	
	public static final String MEMORY_POOL = "memory.pool";
	public static final String THRESHOLD = "threshold";
	public static final String INTERVAL = "interval";
	public static final String MAXCNT = "max.cnt";

	public static final String ACTION = "action";
	public static final String CLEAR_ACTION = "clear";
	public static final String MOD_ACTION = "modify";
	public static final String GCMON_MESSAGE = "gcMon.message";
	public static final String RETURN_TO = "gcMon.return.to";



	
	protected String threshold,interval,maxCnt,pool;
	
	/**
	 * initParams must run before validateParams, which only checks the fields it fills. super.init
	 * runs only after a monitor is found.
	 */
	public void init(ServletConfig config) throws ServletException {
		this.initParams(config);
		this.validateParams(config);
		
		List<MemoryPoolMXBean> mpbeans = ManagementFactory.getMemoryPoolMXBeans();
		for(MemoryPoolMXBean mpbean: mpbeans) {
			if(mpbean.getName().equals(pool)) {
				// A non-numeric threshold, max.cnt or interval makes parseInt throw
				// NumberFormatException out of init.
				gcMon = new GCMonitor(mpbean,
						Integer.parseInt(threshold),
						Integer.parseInt(maxCnt),
						Integer.parseInt(interval));
				config.getServletContext().setAttribute(GCMONITOR, gcMon);
			}
		}
		
		if(gcMon == null) {
			throw new ServletException(new StringBuilder("Init Parameter - ")
				.append(MEMORY_POOL).append("[").append(pool).append("] was not found ")
				.append("in ManagementFactory.getMemoryPoolMXBeans()").toString());
		}
		
		super.init(config);
	}
	
	public void initParams(ServletConfig config) throws ServletException {
		this.threshold = config.getInitParameter(THRESHOLD);
		this.interval = config.getInitParameter(INTERVAL);
		this.maxCnt = config.getInitParameter(MAXCNT);
		this.pool = config.getInitParameter(MEMORY_POOL);

	}
	
	public void validateParams(ServletConfig config) throws ServletException {
		if(this.threshold == null)
			throw new ServletException("Init Parameter - " + THRESHOLD + " is required.");
		if(this.interval == null)
			throw new ServletException("Init Parameter - " + INTERVAL + " is required.");
		if(this.maxCnt == null)
			throw new ServletException("Init Parameter - maxCnt is required.");
		if(this.pool == null)
			throw new ServletException("Init Parameter - " + MEMORY_POOL + " is required.");
				
	}
	
	public void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		
		String message = null;
		String action = request.getParameter(ACTION);
		String returnTo = request.getParameter(RETURN_TO);

		if(returnTo == null)
			message = new StringBuilder("Parameter - ").append(RETURN_TO)
				.append(" is required.").toString();
		else if(URLDecoder.decode(returnTo, "UTF-8").toUpperCase().matches(".*(WEB|META)-INF.*")) {
			message = new StringBuilder("Parameter - ").append(RETURN_TO)
				.append(" must not name a resource under WEB-INF or META-INF.").toString();
			// Clearing returnTo sends the request to the 400 branch below instead of forwarding.
			returnTo = null;
		}
		else if(action == null) 
			message = "Parameter - Action is required.";
		else {
			if(action.equals(CLEAR_ACTION))
				gcMon.clear();
			else if(action.equals(MOD_ACTION)) {
				// Each missing parameter overwrites message, so only the last one missing is
				// reported. With threshold and max.cnt both absent, the message names maxCnt.
				String threshold = request.getParameter(THRESHOLD);
				if(threshold == null)
					message = new StringBuilder("Parameter - ").append(THRESHOLD)
						.append(" is required for action - ").append(MOD_ACTION).append(".").toString();
	
				String interval = request.getParameter(INTERVAL);
				if(interval == null)
					message = new StringBuilder("Parameter - ").append(INTERVAL)
						.append(" is required for action - ").append(MOD_ACTION).append(".").toString();
			
				String maxCnt = request.getParameter(MAXCNT);
				if(maxCnt == null)
					message = new StringBuilder("Parameter - maxCnt")
						.append(" is required for action - ").append(MOD_ACTION).append(".").toString();
			
				if(message == null) {
					try {
						// The setters apply in order, so if maxCnt fails to parse, the new
						// threshold has already been set.
						gcMon.setThreshold(Integer.parseInt(threshold));
						gcMon.setMaxCnt(Integer.parseInt(maxCnt));
						gcMon.setInterval(Integer.parseInt(interval));
						// Resets both flags and the stored collection times so the new limits
						// start from an empty history.
						gcMon.clear();
					}catch(NumberFormatException nfe) {
						message = "Error parsing values for threshold, maxCnt, and interval into Integers.";
					}
				}
			}
			else
				message = new StringBuilder("Unknown action - ").append(action).append(".").toString();

			// Reached only for a known action with no error, or after clear.
			if(message == null)
				message = new StringBuilder("Successfully performed ").append(action)
					.append(" action.").toString();
		}
		
		request.setAttribute(GCMON_MESSAGE, message);
		// returnTo is null here when it was absent or named a WEB-INF or META-INF path.
		if(returnTo == null)
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
		else
			request.getSession().getServletContext().getRequestDispatcher(returnTo)
				.forward(request, response);
	}
}
