/*
 * Binds BuilderPathPrefs to a per-project preference store named by STORAGE_ID and adds the path
 * of the custom source folder. The output folder and all other values, with their defaults, come
 * from the base class.
 */
package com.bea.workshop.common.builder.core.example;

import com.bea.workshop.common.builder.core.BuilderPathPrefs;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * The preferences of the example builder for one project. The custom source
 * folder is <code>gen</code> in the project, the output folder the default
 * <code>build</code>.
 */
public class ExamplePrefs extends BuilderPathPrefs {

	public static final String STORAGE_ID = "com.bea.workshop.common.builder.core.example"; //$NON-NLS-1$

	public static final String CUSTOM_SRC = "gen"; //$NON-NLS-1$

	public ExamplePrefs(IProject project) {
		super(project, STORAGE_ID);
	}

	public IPath getDefaultCustomSrcPath() {
		// Example: project p yields /p/gen, a full workspace path rather than a project-relative
		// one.
		return fProject.getFullPath().append(CUSTOM_SRC);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bea.workshop.common.builder.core.IBuilderPrefs#cachePrefs()
	 */
	public void cachePrefs() {
		// Every value is read from the preference node when it is asked for.
	}
}
