/*
 * Singleton logger. When inactive it writes straight to Android's Log; when active it hands each
 * message to a new thread, which notifies the trace listeners whose check accepts it and then
 * writes to Log at a level picked from the numeric code. The listener list is shared state guarded
 * by objSync.
 */
package br.com.tellevia.framework.mobile.log;

import android.util.Log;

import br.com.tellevia.framework.mobile.log.listeners.ITraceListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TelleviaLogger {
	private static TelleviaLogger logger = null;
	private static final Object objSync = new Object();
	private List<ITraceListener> traceListeners;
	
	public static TelleviaLogger getReference(){
		if(logger == null)
			logger = new TelleviaLogger();
		
		return logger;
	}
	
	private TelleviaLogger() {
		traceListeners = new ArrayList<ITraceListener>();
	}
	
	private boolean isActive = false;
	
	public void setActive(boolean value) {
		isActive = value;
	}
	
	public void addTraceListener(ITraceListener listener) {
		synchronized (objSync) {
			traceListeners.add(listener);
		}
	}
	
	public boolean removeTraceListener(ITraceListener listener) {
		synchronized (objSync) {
			if (!traceListeners.contains(listener))
				return false;
			
			return traceListeners.remove(listener);
		}
	}
	
	public void removeAllTraceListeners(){
		synchronized (objSync) {
			traceListeners.clear();
		}
	}
	
	public List<ITraceListener> getTraceListeners(){
		synchronized (objSync) {
			// Returns the live list itself, not a copy, so reading or changing it after this
			// returns happens outside objSync.
			return traceListeners;
		}
	}
	
	/**
	 * When inactive, logs at info level on the caller's thread and ignores both level and the
	 * listeners. When active, starts one thread per message, so the timestamp is taken when that
	 * thread runs and messages may reach listeners out of order.
	 */
	public void log(int level, String origem, String logMessage) {
		if (!isActive) {
			Log.i(origem, logMessage);
		} else {
			new Thread(new LoggerDispatcherTrace(level, origem, logMessage)).start();
		}
	}
	
	private final class LoggerDispatcherTrace implements Runnable {
		private String origem;
		String logMessage;
		private int level;

		LoggerDispatcherTrace(int level, String origem, String logMessage) {
			this.level = level;
			this.origem = origem;
			this.logMessage = logMessage;
		}

		private void logAndroid() {
			// 256 = debug, 65536 = erro, demais = info
			switch (level)
			{
				case 256:
					Log.d(origem, logMessage);
					break;
				case 65536:
					Log.e(origem, logMessage);
					break;
				default:
					Log.i(origem, logMessage);
					break;
			}
		}

		@Override
		public void run() {
			doTrace(this.level, this.origem, this.logMessage, Calendar.getInstance().getTime());
			logAndroid();
		}
	}
	
	private void doTrace(int level, String origem, String logMessage, Date date) {
		synchronized (objSync) {
			if (traceListeners.isEmpty())
				return;

			// Listeners run while objSync is held, so a slow listener holds up registration calls.
			// traceOcurred must not add or remove listeners, because this list is being iterated.
			for (ITraceListener listener : traceListeners)
			{
				if (listener.check(level, origem))
					listener.traceOcurred(level, origem, logMessage, date);
			}
		}
	}
}
