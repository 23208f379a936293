package com.bea.workshop.common.builder.core;

import com.bea.workshop.common.builder.core.BuilderUtils.BuildPathInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * General BuilderPathEnabler class which also registers/deregisters the builder's
 * paths on the java classpath.
 */
public abstract class BuilderPathEnabler extends BuilderEnabler {
	
   /**
    * Return this instead of null from the path getters, because modifyClasspath() iterates the
    * array with no null check. Sharing it is harmless because it has no elements to alter.
    */
   public final static BuildPathInfo[] EMPTY_BUILD_PATHS = new BuildPathInfo[0];
   
	/**
	 * Output flag, if true then update the build spec ordering so that the
	 * underlying builder runs before the javaBuilder.
	 * 
	 * @return boolean
	 */
	protected abstract boolean beforeJavaBuilder ();
	
   /**
    * Get the extra jar paths associated with this builder.
    * 
    * @param project IProject
    * @param newPref BuilderPathPrefs
    * @param oldPref BuilderPathPrefs
    * @return BuildPathInfo[]
    */
	protected abstract BuildPathInfo [] getLibraryPaths(IProject project,
	   BuilderPathPrefs newPref, BuilderPathPrefs oldPref);
	
   /**
    * Get the extra container paths associated with this builder.
    * 
    * @param project IProject
    * @param newPref BuilderPathPrefs
    * @param oldPref BuilderPathPrefs
    * @return BuildPathInfo[]
    */
	protected abstract BuildPathInfo [] getContainerPaths(IProject project,
	   BuilderPathPrefs newPref, BuilderPathPrefs oldPref);
	
   /**
    * Get the extra source paths associated with this builder.
    * 
    * @param project IProject
    * @param newPref BuilderPathPrefs
    * @param oldPref BuilderPathPrefs
    * @return BuildPathInfo[]
    */
	protected abstract BuildPathInfo [] getSourcePaths(IProject project,
	   BuilderPathPrefs newPref, BuilderPathPrefs oldPref);

	public void updateBuilder(IProject project, IBuilderPrefs oldPrefs,
	   IBuilderPrefs newPrefs, IProgressMonitor monitor)
	   throws CoreException{
		// updates the buildSpec
		super.updateBuilder(project, oldPrefs, newPrefs, monitor);

		// Both prefs must be BuilderPathPrefs or null, or the cast throws ClassCastException. The
		// classpath changes only after the build spec was updated.
		augmentClasspath(project, (BuilderPathPrefs)oldPrefs, (BuilderPathPrefs)newPrefs, true);

	}
	
	/**
	 * Update the eclipse buildSpec for this project to add in the underlying builder.
	 * 
	 */
	protected void addToBuildSpec(IProject project, IBuilderPrefs newPrefs)
	   throws CoreException {
		boolean addedBuilder = false;

		// beforeJavaBuilder() chooses which ordering slot receives the Java builder ID, which
		// places this builder before or after it in the spec.
		if (beforeJavaBuilder()) {
			addedBuilder = BuilderUtils.augmentBuildSpec(project, getBuilderID(), JavaCore.BUILDER_ID,
			   null);
		}
		else {
			addedBuilder = BuilderUtils.augmentBuildSpec(project, getBuilderID(), null, JavaCore.BUILDER_ID);
		}
		if (addedBuilder) {
			builderAdded(project, newPrefs);
			}
	}
	
	protected void builderRemoved(IProject project, IBuilderPrefs prefs)
	   throws CoreException  {
		// Removal passes the current prefs as new prefs with no old prefs. addPaths false turns
		// every returned path into a removal.
		augmentClasspath(project, null, (BuilderPathPrefs)prefs, false);
	}
	
	/**
	 * Augment the jdt classpath to include this builder's library, container and
	 * source path elements, or remove them.
	 * 
	 * @param project IProject
	 * @param oldPrefs BuilderPathPrefs
	 * @param newPrefs BuilderPathPrefs
	 * @param addPaths boolean flag to add or remove the paths
	 * @throws CoreException
	 */
	@SuppressWarnings("restriction")
	protected void augmentClasspath(IProject project, BuilderPathPrefs oldPrefs,
	   BuilderPathPrefs newPrefs, boolean addPaths)
	   throws CoreException {

		// A project without the Java nature has no classpath to change.
		if (!project.hasNature(JavaCore.NATURE_ID)) {
			return;
		}

		IJavaProject javaProject = JavaCore.create(project);
		if (javaProject == null) {
			return;
		}

		// Copies the raw, unresolved classpath into a mutable list that the modify steps edit in
		// place.
		List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>();

		for (IClasspathEntry entry : javaProject.getRawClasspath()) {
			classpath.add(entry);
		}

		boolean modifiedClasspath = modifyClasspath(getLibraryPaths(project, newPrefs, oldPrefs), classpath, addPaths);

		// |= does not short-circuit, so all three path categories are applied even after an
		// earlier one changed the list.
		modifiedClasspath |= modifyClasspath(getContainerPaths(project, newPrefs, oldPrefs), classpath, addPaths);

		modifiedClasspath |= modifyClasspath(getSourcePaths(project, newPrefs, oldPrefs), classpath, addPaths);

		// set the rawClasspath
		if (modifiedClasspath) {
			// The classpath is written only when an entry changed. null passes no progress
			// monitor.
			javaProject.setRawClasspath(classpath
			   .toArray(new IClasspathEntry[classpath.size()]), null);
		}
	}

	private boolean modifyClasspath(BuildPathInfo [] buildPaths,
	   List<IClasspathEntry> classpath, boolean add)  {
		boolean modifiedClasspath = false;
		for (BuildPathInfo path : buildPaths) {
			// For removal, the path to drop moves to _oldPath and _newPath is cleared, e.g. new
			// "lib/x.jar" becomes old "lib/x.jar" with new null. This alters the objects the
			// getters returned, so getters should not hand out instances that are reused later for
			// adding.
			if(!add) {
				path._oldPath = path._newPath;
				path._newPath = null;
			}
			modifiedClasspath |= BuilderUtils.modifyEntry(classpath, path);
		}
		return modifiedClasspath;
	}
	

}
