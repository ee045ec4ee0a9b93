package edu.welvivo.its.tp.java.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * A java object for creating a real-time chart of the memory statistics
 * available from the ManagementFactory bean.
 */
public class JStatChart implements HttpSessionBindingListener {
	Logger logger = Logger.getLogger(JStatChart.class);
	
	JFreeChart chart;
	DateAxis timeAxis;
	
	TimeSeries total, maxHeap;
	TimeSeriesCollection data = new TimeSeriesCollection();
	Map<String,TimeSeries> heapSeries = new HashMap<String,TimeSeries>();
	
	String title = "Heap Statistics";
	String xLabel = "Time";
	String yLabel = "Mbs";
	
	/**
	 * rate and duration are in milliseconds, and a negative duration means no limit. At the
	 * default rate, 3600 points cover one hour.
	 */
	long rate = 1000;
	long duration = -1;
	int maxPlotCnt = 3600;
	/**
	 * Bytes to MB: 268,435,456 bytes used plots as 256.
	 */
	float xdivisor = 1024*1024;
	boolean onlyHeap=true;
	
	/**
	 * Computed once, already in MB, and plotted without xdivisor. It only lines up with the other
	 * series while xdivisor stays 1024*1024.
	 */
	long maxHeapSize = Runtime.getRuntime().maxMemory()/1024/1024;

	boolean plotMaxHeap = false;
	
	Thread querier;
	long startPlotting = 0;
	/**
	 * Volatile so that the querier thread sees stop() set it to false.
	 */
	volatile boolean running = false;
	String sessionId;
	
	public JStatChart() {
	}
	
	/**
	 * Series built here keep the maxPlotCnt in force at this moment. maxHeap exists only if
	 * plotMaxHeap is already true when this runs.
	 */
	public void createChart() {
		if(plotMaxHeap) {
			maxHeap = new TimeSeries("Max", Second.class);
			maxHeap.setMaximumItemCount(maxPlotCnt);
		}
		
		total = new TimeSeries("Total",Second.class);
		total.addChangeListener(data);
		total.setMaximumItemCount(maxPlotCnt);

		chart = ChartFactory.createTimeSeriesChart(title,xLabel,yLabel,data,
				true,true,true);
		
		XYPlot plot = (XYPlot) chart.getPlot();
		timeAxis = (DateAxis) plot.getDomainAxis();
		timeAxis.setDateFormatOverride(new SimpleDateFormat("HH:mm:ss"));
	}
	
	/**
	 * Each call adds the series to data again and starts another querier thread. stop() removes
	 * all series, so Start after Stop can add them again.
	 */
	public void start() {

		if(chart == null)
			createChart();
		
		data.addSeries(total);

		if(plotMaxHeap)
			data.addSeries(maxHeap);

		
		this.startPlotting = System.currentTimeMillis();
		running = true;
		
		querier = new Thread() {
			public void run() {
				long now = System.currentTimeMillis();
				// Ends when stop() runs or duration has passed since startPlotting. now comes from
				// the previous pass, so one extra poll can follow the deadline.
				while(running && (duration<0 || ((now - startPlotting) < duration))) {
					try {
						now = System.currentTimeMillis();
						queryHeap();
						// Sleeping after the query makes the first point appear at once.
						Thread.sleep(rate);

						//If more than 5mins has gone by, change plotting to HH:mm instead
						// of HH:mm:ss for readability
						if(now - startPlotting > 1000 * 60 * 5)
							timeAxis.setDateFormatOverride(new SimpleDateFormat("HH:mm"));


					}catch(InterruptedException ie) {

					}
				}
			}
			
			// Interrupting only cuts the current sleep short. The loop swallows the exception and
			// keeps running until running is false or duration has passed.
			public void interrupt() {
				logger.debug("Heap Stats Thread killed.");
				super.interrupt();
			}
		};
		querier.start();
	}

	public void valueBound(HttpSessionBindingEvent event) {
		sessionId = event.getSession().getId();
		logger.debug(new StringBuilder("Memory Statistics bound to session: ").append(sessionId).toString());
		
	}

	/**
	 * Fires when the session drops the chart or ends, so the polling thread does not outlive the
	 * session.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		logger.debug(new StringBuilder("Memory Statistics unbound from session: ").append(sessionId).toString());
		stop();
	}

	/**
	 * Synchronized with queryHeap so that series are never cleared in the middle of a poll.
	 * Clearing heapSeries makes the next poll create fresh per-pool series.
	 */
	public synchronized void stop() {
		this.running = false;		
		if(data != null)
			data.removeAllSeries();
		if(heapSeries != null)
			heapSeries.clear();
		if(total != null)
			total.clear();
		if(plotMaxHeap && maxHeap != null)
			maxHeap.clear();
	}
	
	/**
	 * A single Second stamps every series, so their points line up. TimeSeries.add rejects a
	 * second value for the same Second, so rate should stay at 1000 ms or more.
	 */
	protected synchronized void queryHeap() {
		Second now = new Second();
		List<MemoryPoolMXBean> mBeans = ManagementFactory.getMemoryPoolMXBeans();
		long t = 0;
		for(MemoryPoolMXBean mBean: mBeans) {
			if(onlyHeap && !mBean.getType().equals(MemoryType.HEAP))
				continue;
			
			TimeSeries s = heapSeries.get(mBean.getName());
			if(s == null) {
				s = new TimeSeries(mBean.getName(), Second.class);
				s.setMaximumItemCount(maxPlotCnt);

				data.addSeries(s);
				heapSeries.put(mBean.getName(),s);
			}
			s.add(now,mBean.getUsage().getUsed()/xdivisor);
			// Sums raw bytes of the plotted pools only, since the onlyHeap filter applies, and
			// divides once below.
			t += mBean.getUsage().getUsed();
		}
		total.add(now, t / xdivisor);
		if(plotMaxHeap)
			maxHeap.add(now,maxHeapSize);
	}
	
	public JFreeChart getChart() {
		if(chart == null)
			createChart();
		return chart;
	}
	
	public long getDuration() {
		return duration;
	}
	
	/**
	 * Sets the duration the chart will run from when start is called
	 * 
	 * Default -1 which means run forever until stop is called
	 * @param duration
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	/**
	 * The number of data points plotted before new data begins to overwrite
	 * the oldest points
	 */
	public int getMaxPlotCnt() {
		return this.maxPlotCnt;
	}
	
	/**
	 * The number of data points plotted before new data begins to overwrite
	 * the oldest points.  This stops memory leaks from building datasets
	 * indefinitely and causing Java Heap Space to be exceeded.
	 * 
	 * @param maxPlotCnt default 3600 (1hr worth of points at 1 per sec)
	 */
	public void setMaxPlotCnt(int maxPlotCnt) {
		this.maxPlotCnt = maxPlotCnt;
	}
	
	/**
	 * Should JStatChart only plot the JMX Memory Pools of type HEAP?
	 */
	public boolean isOnlyHeap() {
		return this.onlyHeap;
	}
	
	/**
	 * Should JStatChart only plot the JMX Memory Pools of type HEAP?
	 * 
	 * Default true to conserve plotting resources
	 * 
	 * @param onlyHeap, default true
	 */
	public void setOnlyHeap(boolean onlyHeap) {
		this.onlyHeap = onlyHeap;
	}
	
	/**
	 * Gets the rate of polling the JMX Memory Beans for querying information
	 * about the JVMs current status
	 */
	public long getRate() {
		return this.rate;
	}
	
	/**
	 * Sets the rate of polling the JMX Memory Beans for querying information
	 * about the JVMs current status, default 1000ms
	 * 
	 * @param rate
	 */
	public void setRate(long rate) {
		this.rate = rate;
	}
	
	/**
	 * Gets the chart's title set through JFreeChart ChartFactory
	 */
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * Sets the chart's title, uses the JFreeChart ChartFactory
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Gets the xdivisor set for the plotting, a divisor of all values
	 * prior to being plotted.  This defaults to 1,048,576 so that MB's are 
	 * plotted.
	 * 
	 * @return current xdivisor value
	 */
	public float getXdivisor() {
		return this.xdivisor;
	}
	
	/**
	 * Sets the xdivisor set for the plotting, a divisor of all values
	 * prior to being plotted.  This defaults to 1,048,576 so that MB's are 
	 * plotted.
	 * 
	 * @param xdivisor
	 */
	public void setXdivisor(float xdivisor) {
		this.xdivisor = xdivisor;
	}
	
	/**
	 * Gets the String name of the X axis label e.g. Time
	 */
	public String getXLabel() {
		return this.xLabel;
	}
	
	/**
	 * Sets the String name of the X axis label e.g. Time
	 * 
	 * @param label
	 */
	public void setXLabel(String label) {
		this.xLabel = label;
	}
	
	/**
	 * Gets the String name of the Y axis label, usually something
	 * like Mbs
	 */
	public String getYLabel() {
		return this.yLabel;
	}
	
	/**
	 * Sets the String name of the Y axis label, usually something
	 * like Mbs
	 * 
	 * This must be consistent with the xdivisor value, do not set
	 * just this parameter alone
	 * 
	 * @param label
	 */
	public void setYLabel(String label) {
		this.yLabel = label;
	}
	
	/**
	 * The maximum amount of heap the JVM will use
	 */
	public long getMaxHeapSize() {
		return this.maxHeapSize;
	}
	
	/**
	 * Whether JStat Chart is configured to plot the MaxHeap value
	 */
	public boolean isPlotMaxHeap() {
		return this.plotMaxHeap;
	}
	
	/**
	 * Sets whether JStat Chart is configured to plot the MaxHeap value
	 * 
	 * @param plotMaxHeap
	 */
	public void setPlotMaxHeap(boolean plotMaxHeap) {
		this.plotMaxHeap = plotMaxHeap;
	}
	
	/**
	 * Returns true or false if the querier thread is working
	 */
	public boolean isStarted() {
		if(querier != null && querier.isAlive())
			return true;
		else
			return false;
	}
	
}
