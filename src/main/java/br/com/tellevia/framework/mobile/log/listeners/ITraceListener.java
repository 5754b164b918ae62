/*
 * Defines a log sink in two steps: check filters by level and origin, and traceOcurred receives
 * the message text with its Date.
 */
package br.com.tellevia.framework.mobile.log.listeners;

import java.util.Date;

/** Receives the messages of TelleviaLogger while it is active. */
public interface ITraceListener {
	/** Whether this listener wants messages of this level from this origin. */
	boolean check(int level, String origem);

	void traceOcurred(int level, String origem, String logMessage, Date date);
}
