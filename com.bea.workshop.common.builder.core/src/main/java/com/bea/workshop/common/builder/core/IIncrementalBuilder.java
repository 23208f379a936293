package com.bea.workshop.common.builder.core;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This interface must be implemented by helper classes wishing to more
 * finely control their incremental build.
 */
public interface IIncrementalBuilder extends IBuildHelper,
        IResourceDeltaVisitor {
    /**
     * Method invoked before the resource delta traversal starts during
     * incremental builds.
     * 
     * @param monitor
     *            Progress monitor for the active build operation.
     * @throws CoreException
     *             if there is a build error.
     */
    public void preTraversal(IProgressMonitor monitor) throws CoreException;

    /**
     * Called with each {@link IResourceDelta} during incremental
     * builds; works like a standard {@link IResourceDeltaVisitor}.
     * 
     * @param delta
     *            Change delta of a resource.
     * @return <code>true</code> if the delta's children should be
     *         visited, otherwise <code>false</code>.
     * @throws CoreException
     *             if there is a build error.
     */
    public boolean visit(IResourceDelta delta) throws CoreException;

    /**
     * Method invoked after the resource delta traversal of an
     * incremental build.
     * 
     * @throws CoreException
     *             if there is a build error.
     */
    public void postTraversal() throws CoreException;
}
