/*
 * Keeps a sorted set of event times in milliseconds and, on each add, first drops times older than
 * the window, then reports whether fewer than maxCnt events remain. With interval 120 and maxCnt
 * 5, the fifth event within 120 seconds makes the size 5 and add returns false.
 */
package edu.welvivo.its.tp.java.monitor;

import java.util.Set;
import java.util.TreeSet;

public class GCInterval {
	Set<Long> times = new TreeSet<Long>();
	int interval;
	int maxCnt;
	
	public GCInterval(int interval, int maxCnt) {
		this.interval = interval * 1000;
		this.maxCnt = maxCnt;
	}
	
	public boolean add(long time) {
		// Iterates a copy so that removal does not disturb iteration. Ascending order lets the
		// loop stop at the first time inside the window.
		Long[] oldTimes = times.toArray(new Long[times.size()]);
		for(Long oldTime: oldTimes) {
			if(oldTime.longValue() < (time - interval))
				times.remove(oldTime);
			else
				break;
		}
		
		// A TreeSet keeps one copy of equal times, so two events with the same timestamp count
		// once.
		times.add(Long.valueOf(time));
		if(times.size() < maxCnt)
			return true;
		else
			return false;
	}
	
	public int getInterval() {
		return this.interval / 1000;
	}
	
	public void setInterval(int interval) {
		this.interval = interval * 1000;
	}
	
	public int getMaxCnt() {
		return this.maxCnt;
	}
	
	public void setMaxCnt(int maxCnt) {
		this.maxCnt = maxCnt;
	}
	
	public void clear() {
		times.clear();
	}
	
	public String toString() {
		if(times.size() == 0)
			return new StringBuilder("Cnt [").append(times.size())
				.append("/").append(this.maxCnt)
				.append("] - Interval[").append("-/")
				.append(interval / 1000).append("s]").toString();
		else {
			return new StringBuilder("Cnt [").append(times.size())
				.append("/").append(this.maxCnt)
				.append("] - Interval[")
			.append((System.currentTimeMillis() - times.iterator().next()) / 1000)
			.append("s/").append(interval / 1000).append("s]").toString();
		}
	}
}
