package edu.welvivo.its.tp.java.monitor;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.jfree.chart.servlet.ChartDeleter;
import org.jfree.chart.servlet.ServletUtilities;

/**
 * A java servlet Wrapper for the JStatChart class.
 * 
 * Renders the JStatChart of the user's session as a PNG image.
 */
public class JStatChartServlet extends HttpServlet {
	private static final Logger logger = Logger.getLogger(JStatChartServlet.class);
	static final long serialVersionUID = JStatChartServlet.class.getName().hashCode();

	public static final String JSTAT_CHART_SESSION_ID = "jstat.chart.session.id";
	public static final String WIDTH="width";
	public static final String HEIGHT="height";
	private static final String widthDefault = "600";
	private static final String heightDefault = "400";
	
	public JStatChartServlet() {
		
	}

	public void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		HttpSession session = request.getSession();

		//Parameter Checking
		String pwidth = request.getParameter(WIDTH);
		String pheight = request.getParameter(HEIGHT);
		
		try {
			// Width is accepted only from 201 to 2000 and height from 151 to 1500. Missing,
			// out-of-range or non-numeric values fall back to 600 and 400.
			if(pwidth  == null || Integer.parseInt(pwidth) <= 200 || Integer.parseInt(pwidth) > 2000)
				pwidth = JStatChartServlet.widthDefault;
		}catch(NumberFormatException pe) {
			pwidth = JStatChartServlet.widthDefault;
		}
		try {
			if(pheight  == null || Integer.parseInt(pheight) <= 150 || Integer.parseInt(pheight) > 1500)
				pheight = JStatChartServlet.heightDefault;
		}catch(NumberFormatException pe) {
			pheight = JStatChartServlet.heightDefault;
		}
		int width = Integer.parseInt(pwidth);
		int height = Integer.parseInt(pheight);

		
		//Looks for the JStat Chart attached to the user's session
		//If the JStat does not exist, one is created
		JStatChart jstat = (JStatChart) session.getAttribute(JSTAT_CHART_SESSION_ID);
		// The first request of a session creates and starts the chart. Binding it to the session
		// lets valueUnbound stop its thread when the session ends.
		if(jstat == null) {
			jstat = new JStatChart();
			jstat.start();
			session.setAttribute(JSTAT_CHART_SESSION_ID,jstat);
		}
		
		//Creates the JFreeChart and saves the chart as a temp file registered
		// with the User's session
		String filename = ServletUtilities.saveChartAsPNG(jstat.getChart(), width, height,session);
		logger.debug(new StringBuilder("JStatChart Filename: ").append(filename).toString());

		//Locate the temp file in the temp directory
		File file = new File(System.getProperty("java.io.tmpdir"), filename);
		if (!file.exists()) {
			throw new ServletException("File '" + file.getAbsolutePath() + "' does not exist");
		}

		
		boolean isChartInUserList = false;
		ChartDeleter chartDeleter = (ChartDeleter)
		session.getAttribute("JFreeChart_Deleter");
		if (chartDeleter!=null) {
			// check if the chart is available in the ChartDeleter object in the user's session
			isChartInUserList = chartDeleter.isChartAvailable(filename);
		}
		boolean isChartPublic = false;
		// The length guard keeps substring from throwing on names shorter than six characters.
		if (filename.length() >= 6 && filename.substring(0,6).equals("public")) {
			isChartPublic = true;
		}
		// the chart is always for one time use only
		boolean isOneTimeChart = true;
		try {
			// send binary content of the temporary file to the requester
			if (isChartInUserList || isChartPublic || isOneTimeChart) {
				// The delete in finally runs even when sending fails, so no PNG is left behind by
				// a request.
				ServletUtilities.sendTempFile(file, response);
			} else {
				throw new ServletException("Chart image not found");
			}
		} finally {
			// after image has been sent delete if it is a one time image
			if (isOneTimeChart) {
				// delete the chart from the temporary directory in the server
				file.delete();
			}
		}
		
		
	}
}
