package com.bea.workshop.common.builder.core;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This interface must be implemented by helper classes wishing to more
 * finely control their full build.
 */
public interface IFullBuilder extends IBuildHelper, IResourceVisitor {
    /**
     * Method invoked before resource traversal starts on all resources
     * in a project.
     * 
     * @param monitor
     *            Progress monitor for the active build operation.
     * @throws CoreException
     *             if there is a build error.
     */
    public void preTraversal(IProgressMonitor monitor) throws CoreException;

    /**
     * Called with each resource in a project; works like a standard
     * {@link IResourceVisitor}.
     * 
     * @param resource
     *            Visited project resource.
     * @return <code>true</code> if the resource's members should be
     *         visited, otherwise <code>false</code>.
     * @throws CoreException
     *             if there is a build error.
     */
    public boolean visit(IResource resource) throws CoreException;
    
    /**
     * Method invoked after resource traversal of a full build.
     * 
     * @throws CoreException
     *             if there is a build error.
     */
    public void postTraversal() throws CoreException;
}
