/*
 * Turns throwables into error-severity status entries in a plug-in's own log, using the bundle's
 * symbolic name as the plug-in id.
 */
package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Writes errors to the log of the plug-in that met them.
 */
public final class LoggingService {

	private LoggingService() {
	}

	/**
	 * Logs the throwable as an error of the plug-in, with the throwable's own
	 * message.
	 * 
	 * @param plugin Plugin whose log receives the entry
	 * @param t Throwable to log
	 */
	public static void logException(Plugin plugin, Throwable t) {
		// The message is taken from t, so it may be null, and t itself must not be null.
		logException(plugin, t, t.getMessage());
	}

	/**
	 * Logs the throwable as an error of the plug-in, with the given message.
	 * 
	 * @param plugin Plugin whose log receives the entry
	 * @param t Throwable to log
	 * @param message String message of the entry
	 */
	public static void logException(Plugin plugin, Throwable t, String message) {
		// Severity is always ERROR, and the entry keeps t so the log can show its stack trace.
		plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(),
		   message, t));
	}
}
