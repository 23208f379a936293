/*
 * Checks which resources count as being on the builder's source path. By default the Java
 * project's source entries decide. Once USE_JAVA_SRC_PATHS_PREF is false, only the explicit
 * entries decide, with their exclusion patterns applied. It also checks the prefix rule of
 * isOnPath.
 */
package com.bea.workshop.common.builder.core.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;

import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.builder.core.example.ExamplePrefs;

/**
 * Whether a resource is on the builder's source path.
 */
public class SourcePathMembershipTest {

	@Test
	public void followsJavaThenExplicitSourcePaths() throws Exception {
		IProject project = TestProjects.createJavaProject("member"); //$NON-NLS-1$
		ExamplePrefs prefs = new ExamplePrefs(project);
		// A new Java project's first raw entry is its src folder.
		IClasspathEntry javaSource = JavaCore.create(project).getRawClasspath()[0];
		// Excludes everything under other/skip.
		IClasspathEntry explicit = JavaCore.newSourceEntry(project.getFullPath().append("other"), //$NON-NLS-1$
		   new IPath[] { new Path("skip/") }); //$NON-NLS-1$

		assertTrue(prefs.isOnSourcePath(project.getFile("src/a.txt"))); //$NON-NLS-1$
		assertFalse(prefs.isOnSourcePath(project.getFile("other/b.txt"))); //$NON-NLS-1$
		assertEquals(List.of(javaSource), prefs.getJavaSourcePaths());
		assertArrayEquals(new IClasspathEntry[] { javaSource }, prefs.getPathsInUse());

		// With this flag false, the Java source entries stop counting.
		prefs.getPrefsNode().putBoolean(BuilderPathPrefs.USE_JAVA_SRC_PATHS_PREF, false);
		prefs.getSourcePaths().add(explicit);
		assertFalse(prefs.isOnSourcePath(project.getFile("src/a.txt"))); //$NON-NLS-1$
		assertTrue(prefs.isOnSourcePath(project.getFile("other/b.txt"))); //$NON-NLS-1$
		// Folders inside the entry count too, not only files.
		assertTrue(prefs.isOnSourcePath(project.getFolder("other/pkg"))); //$NON-NLS-1$
		// The skip/ exclusion takes other/skip/c.txt off the source path.
		assertFalse(prefs.isOnSourcePath(project.getFile("other/skip/c.txt"))); //$NON-NLS-1$
		assertArrayEquals(new IClasspathEntry[] { explicit }, prefs.getPathsInUse());

		assertTrue(BuilderPathPrefs.isOnPath(new Path("/p/src"), new Path("/p/src"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(BuilderPathPrefs.isOnPath(new Path("/p/src"), new Path("/p/src/a"))); //$NON-NLS-1$ //$NON-NLS-2$
		// Matching goes by whole segments, so src2 is not under src.
		assertFalse(BuilderPathPrefs.isOnPath(new Path("/p/src"), new Path("/p/src2"))); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
