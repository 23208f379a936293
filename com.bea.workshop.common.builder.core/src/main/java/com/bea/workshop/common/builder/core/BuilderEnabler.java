package com.bea.workshop.common.builder.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * General BuilderEnabler class which knows how to register/deregister a builder
 * on a project.
 */
public abstract class BuilderEnabler {
	
	/**
	 * @return String unique ID of builder.
	 */
	protected abstract String getBuilderID ();
	
	/**
	 * Create directories associated with the builder if they do not already exist.
	 * 
	 * @param project IProject
	 * @param prefs IBuilderPrefs
	 * @return boolean true if it did actually create the directories
	 * @throws CoreException
	 */
	protected abstract boolean createDirs(IProject project, IBuilderPrefs prefs)
	   throws CoreException;
	
	/**
	 * Remove/cleanup any work area data when a builder is removed.
	 * 
	 * @param project IProject
	 * @param prefs IBuilderPrefs
	 * @throws CoreException
	 */
	protected abstract void builderRemoved(IProject project, IBuilderPrefs prefs)
	   throws CoreException;
	
	
	/**
	 * Called by addToBuildSpec when the builder was newly added to the project's
	 * build spec.
	 * 
	 * @param project IProject
	 * @param prefs IBuilderPrefs
	 * @throws CoreException
	 */
	protected abstract void builderAdded(IProject project, IBuilderPrefs prefs)
	   throws CoreException;
	
   /**
   * Clean up (typically) the working area/output files associated with the builder.
   * 
   * @param prefs
   * @param monitor
   * @throws CoreException
   */
	public abstract void cleanOldData(IBuilderPrefs prefs, IProgressMonitor monitor)
	   throws CoreException;

	/**
	 * Adding is an update with no previous prefs.
	 */
	public void addBuilder(IProject project, IBuilderPrefs newPrefs,
	   IProgressMonitor monitor)
	   throws CoreException
	{
		updateBuilder(project, null, newPrefs, monitor);
	}
	
	public void updateBuilder(IProject project, IBuilderPrefs oldPrefs,
	   IBuilderPrefs newPrefs, IProgressMonitor monitor)
	   throws CoreException{
		// Directories are created before the build spec changes, so builderAdded() and the first
		// build find them. The return value is not used.
		createDirs(project, newPrefs);

		if (oldPrefs == null) {
			oldPrefs = newPrefs;
		}
		// Data made under other, previous prefs is cleaned; adding has none.
		if (!oldPrefs.equals(newPrefs)) {
			cleanOldData(oldPrefs, monitor);
		}

		addToBuildSpec(project, newPrefs);

		// One unit of work per update; the caller's beginTask() total should include it.
		if (monitor != null) {
			monitor.worked(1);
		}
	}

	/**
	 * Update the eclipse buildSpec for this project to add in the underlying builder.
	 * 
	 */
	protected void addToBuildSpec(IProject project, IBuilderPrefs newPrefs)
	   throws CoreException {
		// Both ordering arguments are null, so no position relative to other builders is
		// requested.
		boolean addedBuilder = BuilderUtils.augmentBuildSpec(project, getBuilderID(), null, null);
		// builderAdded() runs only when the builder was newly put into the spec, so repeated
		// updates do not repeat it.
		if (addedBuilder) {
			builderAdded(project, newPrefs); 
      }
	}

	public void removeBuilder(IProject project, IBuilderPrefs prefs,
	   IProgressMonitor monitor)
	   throws CoreException{
		// Only this builder is cleaned. This must happen before the spec change, because
		// afterwards the project has no builder with this ID left to clean.
		project.build(IncrementalProjectBuilder.CLEAN_BUILD, getBuilderID(),
		   null, monitor);
		
		BuilderUtils.removeFromBuildSpec(project, getBuilderID());
		
		// Work-area cleanup comes last, after the clean build and the spec change.
		builderRemoved(project, prefs);
	}

}
