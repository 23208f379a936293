package com.bea.workshop.common.builder.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This interface defines basic methods for builder clean up.
 */
public interface ICleaner extends IBuildHelper {
    /**
     * This method provides a hook for a builder to do any clean up
     * that is project or workspace wide.
     * 
     * @param monitor
     *            The progress monitor the cleaner should use
     * @throws CoreException
     *             if there is a clean up error.
     */
    public void clean(IProgressMonitor monitor) throws CoreException;
}
