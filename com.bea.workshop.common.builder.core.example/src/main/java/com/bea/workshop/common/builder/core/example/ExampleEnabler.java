/*
 * Supplies the hooks the BuilderPathEnabler base uses when adding, updating and removing the
 * example builder. These cover the builder ID and its position, folder creation, saving the prefs,
 * cleaning old output and which class path entries to change. Only one source entry is ever
 * returned, mapping the custom source path of the old prefs to that of the new. Library and
 * container entries are left alone.
 */
package com.bea.workshop.common.builder.core.example;

import com.bea.workshop.common.builder.core.BuilderPathEnabler;
import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.builder.core.IBuilderPrefs;
import com.bea.workshop.common.builder.core.BuilderUtils.BuildPathInfo;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;

/**
 * Puts the example builder on a project before the Java builder, and its
 * custom source folder on the Java class path.
 */
public class ExampleEnabler extends BuilderPathEnabler {

	protected String getBuilderID() {
		return ExampleBuilder.BUILDER_ID;
	}

	protected boolean beforeJavaBuilder() {
		return true;
	}

	/**
	 * Returns true if either folder was newly created.
	 */
	protected boolean createDirs(IProject project, IBuilderPrefs prefs)
	   throws CoreException {
		BuilderPathPrefs pathPrefs = (BuilderPathPrefs) prefs;
		// Both folders are created before the results are combined, so a short-circuiting ||
		// cannot skip the second call.
		boolean created = ExampleBuildHelper.createFolder(pathPrefs.getContainerForPath(pathPrefs.getDefaultOutput()));
		return ExampleBuildHelper.createFolder(pathPrefs.getContainerForPath(pathPrefs.getDefaultCustomSrcPath())) || created;
	}

	protected void builderAdded(IProject project, IBuilderPrefs prefs) {
		// Persists the prefs when the builder is added.
		prefs.save();
	}

	public void cleanOldData(IBuilderPrefs prefs, IProgressMonitor monitor)
	   throws CoreException {
		// A temporary helper over the given prefs empties their output folder.
		new ExampleBuildHelper((BuilderPathPrefs) prefs).clean(monitor);
	}

	protected BuildPathInfo[] getLibraryPaths(IProject project,
	   BuilderPathPrefs newPref, BuilderPathPrefs oldPref) {
		return EMPTY_BUILD_PATHS;
	}

	protected BuildPathInfo[] getContainerPaths(IProject project,
	   BuilderPathPrefs newPref, BuilderPathPrefs oldPref) {
		return EMPTY_BUILD_PATHS;
	}

	protected BuildPathInfo[] getSourcePaths(IProject project,
	   BuilderPathPrefs newPref, BuilderPathPrefs oldPref) {
		// Null old prefs give a null old path, so only the new path is passed on.
		IPath oldPath = (oldPref == null) ? null : oldPref.getDefaultCustomSrcPath();
		return new BuildPathInfo[] { new BuildPathInfo(newPref.getDefaultCustomSrcPath(), oldPath,
		   IClasspathEntry.CPE_SOURCE) };
	}
}
