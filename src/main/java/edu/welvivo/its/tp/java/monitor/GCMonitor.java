package edu.welvivo.its.tp.java.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.apache.log4j.Logger;

/**
 * The GCMonitor class watches how often the Garbage collector runs on a
 * particular JVM memory pool.
 * Specifically it checks that the last 'maxCnt' garbage collections do not happen
 * within the last 'interval' seconds.  It also checks that the memory of the pool
 * still in use after a collection stays below a 'threshold' value in Mbs.
 *
 * isIntervalHappy() and isThresholdHappy() report each condition, isHappy()
 * reports both together.
 */
public class GCMonitor implements NotificationListener{
	static final Logger logger = Logger.getLogger(GCMonitor.class);
	MemoryPoolMXBean pool;
	long threshold;
	GCInterval interval;
	boolean thresholdHappy=true, intervalHappy=true;
	
	/**
	 * Instantiate a GCMonitor
	 * 
	 * @param memoryPool the memory pool to watch
	 * @param threshold the threshold in Mbs
	 * @param maxCnt the number of collections allowed within the interval
	 * @param interval the interval in seconds
	 */
	public GCMonitor(MemoryPoolMXBean memoryPool,int threshold, int maxCnt, int interval) {
		pool = memoryPool;
		// MB are stored as bytes, with long arithmetic so that large values do not overflow int.
		// For example, 4096 MB becomes 4,294,967,296 bytes.
		this.threshold = threshold * 1024L * 1024L;
		this.interval = new GCInterval(interval, maxCnt);
		// A threshold of 1 byte makes every collection raise a notification
		pool.setCollectionUsageThreshold(1);
		
		MemoryMXBean mmbean = ManagementFactory.getMemoryMXBean();
		NotificationEmitter emitter = (NotificationEmitter) mmbean;
		// The platform MemoryMXBean emits notifications for every pool, so ProcessNotifications
		// filters on this pool's name.
		emitter.addNotificationListener(this, null, null);
	}
	
	/**
	 * Handles JMX notifications; they are processed on the calling thread
	 */
	public void handleNotification(final Notification n, Object handback) {
		ProcessNotifications(n);
	}
	
	/**
	 * Processes JMX Notifications
	 */
	public synchronized void ProcessNotifications(Notification n) {
		if(n.getType().equals(MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED)) {
			CompositeData cd = (CompositeData) n.getUserData();
			MemoryNotificationInfo info = MemoryNotificationInfo.from(cd);
			if(pool.getName().equals(info.getPoolName())) {
				// Compares the bytes still used after the latest collection. The comparison is
				// strict, so usage equal to the threshold fails.
				thresholdHappy = threshold > pool.getCollectionUsage().getUsed();
				// intervalHappy takes whatever interval.add returns for this collection's
				// timestamp.
				intervalHappy = interval.add(n.getTimeStamp());
				logger.debug(new StringBuilder(pool.getName()).append(" Usage:    [")
						.append(pool.getCollectionUsage().getUsed())
						.append("/").append(threshold).append("] - ")
						.append(thresholdHappy?"OK":"Failed").toString());
				logger.debug(new StringBuilder(pool.getName()).append(" Interval: ")
						.append(interval.toString()).append(" - ")
						.append(intervalHappy?"OK":"Failed").toString());
			}
		}

	}
	
	/**
	 * Get the time frame in which the failure cnt must not exceed
	 * 
	 * @see setInterval(int)
	 * @return The interval in seconds
	 */
	public int getInterval() {
		return this.interval.getInterval();
	}
	
	/**
	 * Sets the time interval in which maxCnt the failure cnt may reach
	 * 
	 * Basically, the failure will be triggered if 'maxCnt' successful freeing the pool
	 * of memory happen in less that 'interval' seconds.
	 * 
	 * @param interval the interval in seconds
	 */
	public void setInterval(int interval) {
		this.interval.setInterval(interval);
	}
	
	/**
	 * Gets the failure cnt
	 * 
	 * Specifically it checks that the last 'maxCnt' of garbage collections do not happen
	 * within the last 'interval' seconds
	 */
	public int getMaxCnt() {
		return this.interval.getMaxCnt();
	}
	
	/**
	 * Sets the failure cnt
	 * 
	 * Specifically it checks that the last 'maxCnt' of garbage collections do not happen
	 * within the last 'interval' seconds
	 * 
	 * @param maxCnt
	 */
	public void setMaxCnt(int maxCnt) {
		this.interval.setMaxCnt(maxCnt);
	}
	
	/**
	 * Returns the Memory Pool the monitor is watching
	 */
	public MemoryPoolMXBean getPool() {
		return pool;
	}
	/**
	 * Sets the pool the GCMonitor is watching
	 * 
	 * @param pool
	 */
	public void setPool(MemoryPoolMXBean pool) {
		this.pool = pool;
	}
	
	/**
	 * Gets the maxThreshold in Mbs for the amount of memory in use of the memory pool
	 */
	public int getThreshold() {
		// Integer division back to MB. A value set through the constructor or setThreshold comes
		// back exactly.
		return (int) (this.threshold / 1024 / 1024);
	}
	
	/**
	 * Sets the maxThreshold in Mbs for the amount of memory in use of the memory pool
	 * @param threshold
	 */
	public void setThreshold(int threshold) {
		this.threshold = threshold * 1024L * 1024L;
	}
	
	/**
	 * Returns true if neither the interval nor the threshold condition has failed
	 */
	public boolean isHappy() {
		if(intervalHappy && thresholdHappy)
			return true;
		else
			return false;
	}
	
	/**
	 * Clears recent events
	 */
	public synchronized void clear() {
		intervalHappy = true;
		thresholdHappy = true;
		interval.clear();
	}
	
	public boolean isIntervalHappy() {
		return this.intervalHappy;
	}
	
	public boolean isThresholdHappy() {
		return this.thresholdHappy;
	}
	
	public String intervalStatus() {
		return this.interval.toString();
	}

}
