package com.bea.workshop.common.builder.core;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 * 
 */
public final class BuilderPlugin extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.bea.workshop.common.builder.core"; //$NON-NLS-1$

	public static final String PLUGIN_JAR = "builder.jar";
   
   // The shared instance
	private static BuilderPlugin plugin;
	
	// Resource bundle.
	private static final String RESOURCE_BUNDLE = "com.bea.workshop.common.builder.core.BuilderResources";
	private ResourceBundle resourceBundle;

	/**
	 * The constructor
	 */
	public BuilderPlugin() {
    // Set in the constructor so getDefault() works even before start(). The static string helpers
    // rely on it.
    plugin = this;
    getResourceBundle();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context)
	   throws Exception {
		super.start(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context)
	   throws Exception {
		super.stop(context);
		// After stop, getDefault() returns null and the static string helpers can no longer be
		// called.
		plugin = null;
		resourceBundle = null;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static BuilderPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the string from the plugin's resource bundle, or 'key' if not found
	 * Never returns null.
	 */
	public static String getResourceString(String key) {
	   // Requires a live instance, i.e. getDefault() must be non-null.
	   ResourceBundle bundle = BuilderPlugin.getDefault().getResourceBundle();
	   try {
		   // A missing bundle or key yields the key itself, never null.
		   return (bundle != null) ? bundle.getString(key) : key;
	   } catch (MissingResourceException e) {
		   return key;
	   }
	}
	
	/**
	 * @param key The String key
	 * @param args Array of arguments, can be used inside the key, thereby filling the key.
	 * @return the string from the plugin's resource bundle, or 'key' if not found
	 */
	public static String getString (String key, Object... args) {

	   ResourceBundle bundle = BuilderPlugin.getDefault().getResourceBundle();
	   try {
			if (bundle == null) {return key;}
			// With no arguments the text is returned as stored, so quotes and braces are not
			// processed by MessageFormat.
			if(args == null || args.length ==0) {return bundle.getString(key); }
			// With arguments, MessageFormat rules apply: "{0} failed" with "/p/a" gives "/p/a
			// failed", and single quotes in the pattern act as escapes.
			return MessageFormat.format(bundle.getString(key), args);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns the plugin's resource bundle.
	 * 
	 * @returns the resource bundle, might be null.
	 */
	public ResourceBundle getResourceBundle() {
		try {
			if (resourceBundle == null) {
				resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
			}
		} catch (MissingResourceException x) {
			// Stays null, so every later call tries to load the bundle again.
			resourceBundle = null;
		}

		return resourceBundle;
	}

}
