/*
 * Drives the collector by repeatedly growing and shrinking a list of random digit strings while a
 * GCMonitor watches a parallel-collector pool. The program exits once the monitor reports a failed
 * check; start(-1) loops without a limit.
 */
package edu.welvivo.its.tp.java.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class GCTest {
	static final Logger logger = Logger.getLogger(GCTest.class);

	List<String> strings = new ArrayList<String>();
	GCMonitor gcMon;
	
	int maxThreads=1000, maxStringLength=1000;
	Random random = new Random();
	
	int count = 0;
	
	public GCTest() {
	}
	
	public void start(int max) {
		List<MemoryPoolMXBean> mpbeans = ManagementFactory.getMemoryPoolMXBeans();
		for(MemoryPoolMXBean mpbean: mpbeans) {
			if(mpbean.getName().equals("PS Old Gen") || mpbean.getName().equals("Perm Gen")) {
					// The threshold argument is in megabytes. Five collections within 120 seconds
					// fail the interval check.
					gcMon = new GCMonitor(mpbean, 4194304, 5, 120);
			}
		}
		
		if(gcMon == null)
			throw new IllegalStateException("No memory pool \"PS Old Gen\" or \"Perm Gen\": run with -XX:+UseParallelGC");
		
		while(count < max || max == -1) {
			add((int) (random.nextFloat()*maxThreads));
			remove((int) (random.nextFloat()*maxThreads));
			count++;
			logger.debug(new StringBuilder(gcMon.getPool().getName())
				.append(": ").append(gcMon.getPool().getUsage().getUsed()).toString());
			if(!gcMon.isHappy()) {
				logger.warn("GCMonitor is not happy!!");
				System.exit(0);
			}
		}
	}
	
	public void add(int amt) {
		// When the request would pass maxThreads, the target becomes maxThreads itself. With 600
		// strings and amt 500, the target is 1000 and 400 strings are added.
		if(amt + strings.size() > maxThreads) {
			amt = maxThreads;
		}
		
		while(strings.size() < amt) {
			String x = null;
			int cnt = (int) (random.nextFloat() * maxStringLength);
			for(int i = 0; i<cnt; i++) {
				// x starts null and String.valueOf turns that into "null", so each string begins
				// with it. When cnt is 0, x stays null.
				x = new StringBuilder(String.valueOf(x)).append(String.valueOf(((int) (random.nextFloat() * 10)))).toString();
			}
			strings.add(x);
		}
	}
	
	public void remove(int amt) {
		if(amt > strings.size())
			amt = strings.size();
		
		for(int i=0; i<amt; i++) {
			// The index is in 0 to size-1 because nextFloat is below 1.
			strings.remove((int) (random.nextFloat() * strings.size()));
		}
	}
	
	public static void main(String[] args) {
		GCTest test = new GCTest();
		test.start(-1);
	}
}
