package com.bea.workshop.common.builder.core;

import com.bea.workshop.common.util.jdt.JavaUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.core.ClasspathEntry;
import org.eclipse.jdt.internal.core.util.Util;

/**
 * <p>
 * BuilderPathPrefs is a wrapper implementation of the IBuilderPrefs interface
 * specifically for builders that also have source and/or output paths
 * associated with the underlying builder artifacts. This class provides common
 * builder preferences for which paths to include.
 * </p>
 * <p>
 * One common abstract method is getDefaultCustomSrcPath() which returns the
 * full path of the custom root source folder for the given implementation.
 * </p>
 * <p/>
 * The explicit source paths are persisted in a separate file. Saving them toggles
 * a preference, and instances registered through trackSourcePathUpdates() reload
 * the source paths on their next access.
 * 
 */
public abstract class BuilderPathPrefs extends BuilderNodePrefs
   implements IEclipsePreferences.IPreferenceChangeListener {

	/* output paths preferences */
	public final static String DEFAULT_OUTPUT_PREF = "default_output";

	/**
	 * Resolved under the project: "build" in project p gives /p/build.
	 */
	public final static String DEFAULT_OUTPUT = "build";

	public final static String DEFAULT_SRC = "src";

	/* Source classpath preferences */
	public final static String USE_JAVA_SRC_PATHS_PREF = "use_java_src_paths";

	/**
	 * Java source paths are used unless this preference is set to false. While it is true, the
	 * explicit SourcePaths list is ignored.
	 */
	public final static boolean DEFAULT_USE_JAVA_SRC_PATHS = true;

	public final static String SOURCE_PATHS_FILE = "SourcePaths";

	/**
	 * Only a change of this value matters: each save flips it so that listeners get an event. Its
	 * true or false value carries no meaning.
	 */
	public final static String SOURCE_PATHS_MODIFIED_PREF = "source_paths_modified";

	protected IProject fProject;

	protected List<IClasspathEntry> fSourcePaths = new ArrayList<IClasspathEntry>();

	/**
	 * Starts true so that the first getSourcePaths() call reads the file.
	 */
	protected boolean sourcePathsModified = true;

	public abstract IPath getDefaultCustomSrcPath();

	/**
	 * Create lightweight accessor to the builder preferences for the given scope.
	 * 
	 * @param storageId String qualifier of the preferences node
	 * @param scopeContext IScopeContext
	 */
	public BuilderPathPrefs(String storageId, IScopeContext scopeContext) {
		// This constructor leaves fProject null. The source-path file methods assert it is set,
		// and path preferences are then taken as given without a project prefix.
		super(storageId, scopeContext);
		
	}

	public BuilderPathPrefs(IProject project, String storageId) {
		super(project, storageId);
		fProject = project;
	}

	protected boolean saveSubclassData() {
		return true;
	}

	protected void loadSubclassData() {
	}

	public boolean save() {
		// Order: source-path file, then subclass data, then the store flush that persists the
		// flipped flag. The first failure stops the rest, so the flag is not persisted when the
		// file write failed.
		if (!saveSourcePaths()) {
			return false;
		}

		if (!saveSubclassData()) {
			return false;
		}
		return super.save();
	}

	/**
	 * Write out the explicit source paths to disk.
	 */
	protected boolean saveSourcePaths() {
		assert (fPrefsNode != null) : "Prefs node cannot be null";
		assert (fSourcePaths != null) : "Source paths cannot be null";
		assert (fProject != null) : "Project cannot be null";

		IFile sourcePathFile = getSourcePathsFile();
		try {
			
			// The flag is flipped rather than set to true, because listeners are notified only
			// when a value actually changes. A constant true would notify just once.
			BuilderUtils.writeClasspaths(fSourcePaths, sourcePathFile, fProject);

			// track that source paths have been updated
			fPrefsNode.putBoolean(SOURCE_PATHS_MODIFIED_PREF, !fPrefsNode
			   .getBoolean(SOURCE_PATHS_MODIFIED_PREF, false));

			return true;

		}
		catch (IOException ioe) {
			LoggingService.logException(BuilderPlugin.getDefault(), ioe, BuilderPlugin.getString("error-saving-file", sourcePathFile.getFullPath()));
			return false;
		}
		catch (CoreException ce) {
			LoggingService.logException(BuilderPlugin.getDefault(), ce, BuilderPlugin.getString("error-saving-file", sourcePathFile.getFullPath()));
			return false;	
		} catch (IllegalStateException ise) {
			LoggingService.logException(BuilderPlugin.getDefault(), ise, BuilderPlugin.getString("error-saving-file", sourcePathFile.getFullPath()));
			return false;
		}

	}

	public IFile getSourcePathsFile(){
		assert (fProject != null) : "Project cannot be null";
		
		IPath sourcePathsFilePath = fScopeContext.getLocation();
		// The file name is the storage id followed by SourcePaths, inside the scope's location.
		// For a ProjectScope that is the project's .settings folder, e.g. storage id "x" gives
		// .settings/xSourcePaths.
		sourcePathsFilePath = sourcePathsFilePath.append (fStorageId + SOURCE_PATHS_FILE);

		// Maps the file-system location back to a workspace file handle. The file need not exist.
		return ResourcesPlugin.getWorkspace().getRoot()
		   .getFileForLocation(sourcePathsFilePath);
	}

	public void load() {
		loadSourcePaths();
		loadSubclassData();
	}

	/**
	 * Until this is called, source paths saved by other instances are not picked up here.
	 */
	public void trackSourcePathUpdates() {
		// listen to source path changes
		fPrefsNode.addPreferenceChangeListener(this);
	}
	
	protected String getOutputDefault() {
		return DEFAULT_OUTPUT;
	}

	/**
	 * Read the explicit source paths from the underlying resource file. This file
	 * should contain a persisted classpath essentially.
	 */
	private synchronized void loadSourcePaths() {

		assert (fProject != null) : "Project cannot be null";

		IFile sourcePathFile = getSourcePathsFile(); 
		try {
			fSourcePaths = BuilderUtils.readClasspaths(sourcePathFile, fProject);

		}
		catch (IOException ioe) {
			LoggingService.logException(BuilderPlugin.getDefault(), ioe, BuilderPlugin.getString("error-reading-file", sourcePathFile.getFullPath()));
		}

		// Cleared even when reading fails, so the previous list stays in use until the next change
		// notification.
		sourcePathsModified = false;
	}

	/**
	 * Returns whether the resource provided is on the source path for this
	 * project. If the java source paths are in use, the java build path is
	 * tested; otherwise the explicit source paths are.
	 * 
	 * @param resource the resource being tested
	 */
	public boolean isOnSourcePath(IResource resource) {
      try {
      
         // Without a project there is no Java build path to consult, so the explicit list is used.
         if (useJavaSrcPaths() && fProject != null) {
            return isOnJavaBuildPath(resource);
         }
   
   		IPath path = resource.getFullPath();
   		// The folder flag is passed to the exclusion check, which matches folders and files
   		// differently.
   		boolean isFolderPath = (resource.getType() == IResource.FOLDER);
   
   		List<IClasspathEntry> srcPaths = getSourcePaths();
   		for (IClasspathEntry entry : srcPaths) {
   			if (isOnClasspath(entry, path, isFolderPath)) { return true; }
   		}
   
   		return false;
      } catch (IllegalStateException ise) {
         // Thrown when the preference node was removed; the resource is then treated as not on the
         // path.
         LoggingService.logException(BuilderPlugin.getDefault(), ise);
	      return false;
      }
	}

	/**
	 * Return whether the resource specified is on the java classpath for this
	 * project.
	 * 
	 * @param resource IResource to test
	 * @return true if the resource is found in the java build path.
	 */
	protected boolean isOnJavaBuildPath(IResource resource) {
		return (getJavaProject().isOnClasspath(resource));

	}

	/**
	 * Utility method for testing whether the pathToTest is on the classpath
	 * specified.
	 * 
	 * @param entry IClasspathEntry
	 * @param pathToTest IPath path of the file or folder
	 * @param isFolder boolean true if the path is a folder, false if it is a file
	 * @return boolean true if test path is on the classpath
	 */
	public static boolean isOnClasspath(IClasspathEntry entry,
	   IPath pathToTest, boolean isFolder) {
		IPath entryPath = entry.getPath();

		// An exact match counts even when the entry has exclusion patterns.
		if (entryPath.equals(pathToTest)) { return true; }

		if (   (entryPath.isPrefixOf(pathToTest))
		    && !Util.isExcluded(pathToTest, ((ClasspathEntry) entry)
		       .fullInclusionPatternChars(), ((ClasspathEntry) entry)
		       .fullExclusionPatternChars(), isFolder)) { return true; }

		return false;
	}
	
	/**
	 * Returns whether pathToTest is equal to or contained in path.
	 * 
	 * @param path      IPath path on the containment test
	 * @param pathToTest IPath to test
	 * @return boolean true if pathToTest equals path or lies under it; otherwise false.
	 */
	public static boolean isOnPath(IPath path, IPath pathToTest) {
		if (path.equals(pathToTest)) { return true; }

		// isPrefixOf compares whole segments and also holds for equal paths: /p/src contains
		// /p/src/a but not /p/src2.
		if (path.isPrefixOf(pathToTest)) { return true; }

		return false;
	}

	/**
	 * Utility method for retrieving a path from a string preference
	 * 
	 * @param prefName the preference to retrieve a path from
	 * @param defaultValue the default value if no such preference exists
	 * @return an IPath from the retrieve preference.
	 */
	public IPath getPathFromPref(String prefName, String defaultValue) {
		IPath path = null;
		String pathStr = null;
		try {
			pathStr = fPrefsNode.get(prefName, null);
			
		} catch (IllegalStateException ise) {
		   LoggingService.logException(BuilderPlugin.getDefault(), ise);
		}

		// A missing preference takes the default under the project, e.g. "build" in project p
		// gives /p/build. Without a project, the default is used as an OS path.
		if (pathStr == null) {
			if (fProject != null){
				path = fProject.getFullPath().append(defaultValue);
			}else {
				path = Path.fromOSString(defaultValue);
			}
		} else {
			path = Path.fromOSString(pathStr);
			// Relative stored values are resolved under the project. Absolute ones are kept.
			if ((!path.isAbsolute()) && (fProject != null)) {
				path = fProject.getFullPath().append(path);
			}
		}

		return path;
	}

	/**
	 * Utility method for setting a path preference. Paths inside the project are
	 * stored relative to the project.
	 * 
	 * @param prefName the preference to store the path in
	 * @param path IPath to save
	 * @throws IllegalStateException 
	 */
	public void setPrefFromPath(String prefName, IPath path) throws IllegalStateException {
		// Inverse of getPathFromPref(): /p/build/out is stored as "build/out" by dropping the
		// project segment. Paths outside the project are stored whole. The portable form uses '/'
		// on every platform.
		if ((fProject != null) && (fProject.getFullPath().isPrefixOf(path))) {
			fPrefsNode.put(prefName, path.removeFirstSegments(1).toPortableString());
		}
		else {
			fPrefsNode.put(prefName, path.toPortableString());
		}
	}

	/**
	 * Convenience method for retrieving a particular container based on the path.
	 * 
	 * @param path IPath path to a particular container
	 * @return IContainer from the retrieved workspace.
	 */
	public IContainer getContainerForPath(IPath path) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// Always returns a folder handle, which needs at least two segments, so a bare project
		// path throws IllegalArgumentException. The folder need not exist.
		return root.getFolder(path);
	}

	/**
	 * Returns the path to use for the default output folder. This would be used in
	 * individual output paths as well.
	 * 
	 * @return IPath path to the default output
	 */
	public IPath getDefaultOutput() {
		return getPathFromPref(DEFAULT_OUTPUT_PREF, getOutputDefault());
	}

	/**
    * Return the in-use paths
    * 
	 * @throws IllegalStateException if there is a issue retrieving the use
	 * java preferences.
    */
	public IClasspathEntry[] getPathsInUse()
	   throws IllegalStateException {
		// Called first even when the Java paths are returned, so a pending reload still happens.
		List<IClasspathEntry> paths = getSourcePaths();

		if (useJavaSrcPaths()) {
			paths = getJavaSourcePaths();
		}
		
		return paths.toArray(new IClasspathEntry[0]);
	}
	
	/**
	 * Return the list of source paths used for this project. If the sourcepaths
	 * were modified, these will be loaded and hence fresh.
	 * 
	 * @return List list of IClasspathEntry
	 * @throws IllegalStateException 
	 */
	public List<IClasspathEntry> getSourcePaths() throws IllegalStateException {
		if (sourcePathsModified) {
			loadSourcePaths();
		}

		// loadSourcePaths sets fSourcePaths to something..
		return fSourcePaths;
	}

	/**
	 * Return the source paths used for this java project.
	 * 
	 * @return List list of IClasspathEntry
	 */
	public List<IClasspathEntry> getJavaSourcePaths() {
		IJavaProject javaProject = getJavaProject();
		List<IClasspathEntry> javaSourcePaths = new ArrayList<IClasspathEntry>();
		try {
         // get raw - otherwise jdt resolves some variables..
			IClasspathEntry[] classpath = javaProject.getRawClasspath();

			for (IClasspathEntry entry : classpath) {
				// Keeps only source entries. If the classpath cannot be read, an empty list is
				// returned.
				if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
					javaSourcePaths.add(entry);
				}
			}
         
		}
		catch (CoreException ce) {
			LoggingService.logException(BuilderPlugin.getDefault(), ce, BuilderPlugin.getResourceString("error-retrieving-java-classpath"));
		}

		return javaSourcePaths;
	}

	/**
	 * Returns whether the IJdt source classpath is the master source classpath or
	 * whether this explicit source paths are the master.
    * 
    * @return true if the java build path is used (or only build path), false if 
    * the explicit source paths is used 
	 * @throws IllegalStateException 
	 */
	public boolean useJavaSrcPaths() throws IllegalStateException {
		// Throws IllegalStateException if the node was removed.
		return fPrefsNode.getBoolean(USE_JAVA_SRC_PATHS_PREF, DEFAULT_USE_JAVA_SRC_PATHS);
		
	}

   public IProject getProject() {
      return fProject;
   }

	public IJavaProject getJavaProject() {
		return JavaUtil.getJavaProject(fProject);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener
	 * #preferenceChange
	 * (org.eclipse.core.runtime.preferences.IEclipsePreferences.PreferenceChangeEvent
	 * )
	 */
	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
		// recompute explicit sources
		if (event.getKey().equals(SOURCE_PATHS_MODIFIED_PREF)) {
			// Only the flipped key matters. The file is read again lazily on the next
			// getSourcePaths().
			sourcePathsModified = true;
		}
	}

}
