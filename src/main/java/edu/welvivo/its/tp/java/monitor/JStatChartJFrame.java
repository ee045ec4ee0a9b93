/*
 * Shows JStatChart's live chart in a Swing window with Start and Stop buttons. Polling begins in
 * the constructor, so Start is disabled at first, and each button enables the other. Closing the
 * window exits the JVM.
 */
package edu.welvivo.its.tp.java.monitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;

/**
 * JStatChartJFrame shows the JStatChart in a JFrame
 * for a desktop java application.
 */
public class JStatChartJFrame {
	JStatChart jstat = new JStatChart();
	JButton start,end;
	JFrame frame;

	public JStatChartJFrame() {
		// start builds the chart when none exists, so getChart below returns that same chart.
		jstat.start();
		ChartPanel chartPanel = new ChartPanel(jstat.getChart());
	
		frame = new JFrame();
		frame.setBounds(100, 100, 600, 400);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("Jstat");
		JPanel vpanel = new JPanel();
		vpanel.setLayout(new BoxLayout(vpanel,BoxLayout.Y_AXIS));
		JPanel hpanel = new JPanel();
		hpanel.setLayout(new BoxLayout(hpanel,BoxLayout.X_AXIS));

		vpanel.add(chartPanel);
		
		frame.add(vpanel);
		
		start = new JButton("Start");
		start.setEnabled(false);
		start.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JStatChartJFrame.this.jstat.start();
				JStatChartJFrame.this.start.setEnabled(false);
				JStatChartJFrame.this.end.setEnabled(true);
			}
		});
		
		end = new JButton("Stop");
		end.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// stop removes all series. A later start adds the total series back and launches a
				// new polling thread.
				JStatChartJFrame.this.jstat.stop();
				JStatChartJFrame.this.end.setEnabled(false);
				JStatChartJFrame.this.start.setEnabled(true);
			}
		});
		
		hpanel.add(start);
		hpanel.add(end);
		
		vpanel.add(hpanel);

		frame.setVisible(true);
	}
	
	public void exit() {
		frame.dispose();
	}

	public static void main(String[] args) {
		new JStatChartJFrame();
	}

}
