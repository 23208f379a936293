/*
 * Gets the JDT Java model handle for a workspace project.
 */
package com.bea.workshop.common.util.jdt;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * JDT helpers.
 */
public final class JavaUtil {

	private JavaUtil() {
	}

	/**
	 * @param project IProject
	 * @return IJavaProject the Java project of the given project
	 */
	public static IJavaProject getJavaProject(IProject project) {
		// JavaCore.create returns a handle without checking for the Java nature.
		return JavaCore.create(project);
	}
}
