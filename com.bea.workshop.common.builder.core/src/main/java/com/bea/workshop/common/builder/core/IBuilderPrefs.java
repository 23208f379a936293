package com.bea.workshop.common.builder.core;

import org.eclipse.core.runtime.CoreException;

/**
 * The common interface implemented when creating a collections of builder
 * preferences.
 * <p>
 * This interface needs to be extended to add the relevant preferences. You will
 * then likely need to create an alternate constructor for the extended
 * interface.
 * </p>
 */
public interface IBuilderPrefs {

    /**
     * Saves the currently cached values to the <code>IProject</code>.
     */
    boolean save();

    /**
     * Loads the preferences from disk. If you find you need alternative
     * initialization, you can always create an alternate constructor that takes
     * an IProject in your extended classes.
     */
    void load() throws CoreException;

    /**
     * Create cached values based on the loaded values. Need to do this in a
     * separate step since the cache generation may be expensive when
     * (re)loading the preferences.
     */
    void cachePrefs();

}
