/*
 * Turns builder traversals into file copies. The full build's resource visit and the incremental
 * build's delta visit both test each resource with isSourceFile, then mirror it into the prefs'
 * default output folder under its project-relative path, while clean deletes that folder's
 * members. All three roles read the one BuilderPathPrefs given at construction. Source membership
 * and the output path are therefore whatever the prefs hold at the moment of each call. Both
 * visitors refuse to descend into the output folder.
 */
package com.bea.workshop.common.builder.core.example;

import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.builder.core.ICleaner;
import com.bea.workshop.common.builder.core.IFullBuilder;
import com.bea.workshop.common.builder.core.IIncrementalBuilder;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The helper of the example builder. A build copies each file on the source
 * path of the prefs into their default output folder, under the same
 * project-relative path; an incremental build copies the added and changed
 * files and deletes the copies of removed ones; a clean empties the output
 * folder.
 */
public class ExampleBuildHelper
   implements IFullBuilder, IIncrementalBuilder, ICleaner {

	/**
	 * Shared by both visits and by clean; nothing read from it is cached here, so every call asks
	 * it again.
	 */
	private final BuilderPathPrefs fPrefs;

	public ExampleBuildHelper(BuilderPathPrefs prefs) {
		fPrefs = prefs;
	}

	public int getProgressSize() {
		// No fixed amount of work is reported, so the monitor shows indeterminate progress.
		return IProgressMonitor.UNKNOWN;
	}

	public String getBeginResource() {
		return fPrefs.getProject().getName();
	}

	public void preTraversal(IProgressMonitor monitor) {
	}

	public void postTraversal() {
	}

	public boolean visit(IResource resource)
	   throws CoreException {
		// Folders and files off the source path are passed over but still visited, so the
		// traversal reaches files below them.
		if (isSourceFile(resource)) {
			copy((IFile) resource);
		}
		// Returning false for the output folder or anything under it keeps the copies out of the
		// traversal, so they are never tested as sources themselves.
		return !isOutput(resource);
	}

	public boolean visit(IResourceDelta delta)
	   throws CoreException {
		IResource resource = delta.getResource();
		if (isSourceFile(resource)) {
			// A removed file no longer exists, so its copy is found by path alone and deleted only
			// if present; added and changed deltas both fall to the copy below.
			if (delta.getKind() == IResourceDelta.REMOVED) {
				IFile copy = getOutputFile((IFile) resource);
				if (copy.exists()) {
					copy.delete(true, null);
				}
			}
			else {
				copy((IFile) resource);
			}
		}
		return !isOutput(resource);
	}

	public void clean(IProgressMonitor monitor)
	   throws CoreException {
		// Only the members are deleted, so the output folder itself survives a clean; a missing
		// folder makes clean do nothing.
		IContainer output = fPrefs.getContainerForPath(fPrefs.getDefaultOutput());
		if (output.exists()) {
			for (IResource member : output.members()) {
				member.delete(true, monitor);
			}
		}
	}

	/**
	 * Creates the folder and its missing parents.
	 * 
	 * @param container IContainer
	 * @return boolean true if it did create the folder
	 * @throws CoreException
	 */
	public static boolean createFolder(IContainer container)
	   throws CoreException {
		// Recursion stops at an existing container or at a project or the workspace root, which
		// are not folders. Example: for /p/build/src with only /p present, the calls climb to /p,
		// return, then create build and then src.
		if (container.exists() || !(container instanceof IFolder)) {
			return false;
		}
		// Parents must exist before create can succeed, so they are made first; their results are
		// ignored and the return value reports only this folder.
		createFolder(container.getParent());
		((IFolder) container).create(true, true, null);
		return true;
	}

	private boolean isSourceFile(IResource resource) {
		return resource.getType() == IResource.FILE && fPrefs.isOnSourcePath(resource);
	}

	private boolean isOutput(IResource resource) {
		// Compares full workspace paths, so a resource counts as output when it is the output
		// folder itself or lies beneath it.
		return BuilderPathPrefs.isOnPath(fPrefs.getDefaultOutput(), resource.getFullPath());
	}

	private IFile getOutputFile(IFile file) {
		// Example: with output /p/build, the source /p/src/a.txt maps to /p/build/src/a.txt,
		// keeping the src segment.
		return ResourcesPlugin.getWorkspace().getRoot()
		   .getFile(fPrefs.getDefaultOutput().append(file.getProjectRelativePath()));
	}

	private void copy(IFile file)
	   throws CoreException {
		IFile copy = getOutputFile(file);
		// On the first build the copy's parent folders may not exist yet.
		createFolder(copy.getParent());
		// An existing copy has its contents replaced, while a new one is created, since create on
		// an existing file would fail.
		if (copy.exists()) {
			copy.setContents(file.getContents(true), true, false, null);
		}
		else {
			copy.create(file.getContents(true), true, null);
		}
	}
}
