/*
 * Checks that the plug-in singleton is active and that getString fills in a message's argument.
 * When a key is missing, getString and getResourceString return the key itself. LoggingService is
 * checked to report exceptions as error statuses under the plug-in's ID, using the given message
 * or else the exception's own.
 */
package com.bea.workshop.common.builder.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.bea.workshop.common.builder.core.BuilderPlugin;
import com.bea.workshop.common.util.logging.LoggingService;

/**
 * The activator starts with its bundle, messages come from
 * BuilderResources and errors go to the plug-in's log.
 */
public class BuilderPluginTest {

	@Test
	public void startsAndReadsMessagesAndLogs() {
		BuilderPlugin plugin = BuilderPlugin.getDefault();
		assertNotNull(plugin);
		assertEquals(Bundle.ACTIVE, plugin.getBundle().getState());

		assertEquals("Error saving file /p/a", BuilderPlugin.getString("error-saving-file", "/p/a")); //$NON-NLS-1$ //$NON-NLS-2$
		// An unknown key comes back unchanged and its argument is ignored.
		assertEquals("no-such-key", BuilderPlugin.getString("no-such-key", "x")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("no-such-key", BuilderPlugin.getResourceString("no-such-key")); //$NON-NLS-1$ //$NON-NLS-2$

		List<IStatus> logged = new ArrayList<IStatus>();
		// Collects every status written to the plug-in's log while the listener is attached.
		ILogListener listener = (status, pluginId) -> logged.add(status);
		plugin.getLog().addLogListener(listener);
		try {
			Exception e = new Exception("cause"); //$NON-NLS-1$
			LoggingService.logException(plugin, e, "message"); //$NON-NLS-1$
			LoggingService.logException(plugin, e);
			assertEquals(2, logged.size());
			assertEquals(IStatus.ERROR, logged.get(0).getSeverity());
			assertEquals(BuilderPlugin.PLUGIN_ID, logged.get(0).getPlugin());
			assertEquals("message", logged.get(0).getMessage()); //$NON-NLS-1$
			assertSame(e, logged.get(0).getException());
			// Without a message, the exception's message becomes the status message.
			assertEquals("cause", logged.get(1).getMessage()); //$NON-NLS-1$
		} finally {
			// The listener is removed even when an assertion fails, so later tests do not feed
			// this list.
			plugin.getLog().removeLogListener(listener);
		}
	}
}
