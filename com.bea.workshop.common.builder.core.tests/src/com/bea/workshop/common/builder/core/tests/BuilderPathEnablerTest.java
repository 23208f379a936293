/*
 * Checks the class path side of enabling. The example enabler adds its gen folder as a source
 * entry after the Java project's src and removes it again. A flipped beforeJavaBuilder puts the
 * builder after the Java builder instead. BuilderUtils.modifyEntry is shown replacing, refusing or
 * adding entries by path and kind.
 */
package com.bea.workshop.common.builder.core.tests;

import static com.bea.workshop.common.builder.core.tests.TestProjects.MONITOR;
import static com.bea.workshop.common.builder.core.tests.TestProjects.builderNames;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;

import com.bea.workshop.common.builder.core.BuilderUtils;
import com.bea.workshop.common.builder.core.BuilderUtils.BuildPathInfo;
import com.bea.workshop.common.builder.core.example.ExampleBuilder;
import com.bea.workshop.common.builder.core.example.ExampleEnabler;
import com.bea.workshop.common.builder.core.example.ExamplePrefs;

/**
 * The builder's paths on the Java class path.
 */
public class BuilderPathEnablerTest {

	/**
	 * Reduces entries to their paths, so lists compare by path alone, whatever other attributes
	 * the entries carry.
	 */
	private static List<IPath> paths(List<IClasspathEntry> classpath) {
		List<IPath> paths = new ArrayList<IPath>();
		for (IClasspathEntry entry : classpath) {
			paths.add(entry.getPath());
		}
		return paths;
	}

	@Test
	public void addsAndRemovesTheSourceFolder() throws Exception {
		IProject project = TestProjects.createJavaProject("paths"); //$NON-NLS-1$
		IJavaProject javaProject = JavaCore.create(project);
		ExamplePrefs prefs = new ExamplePrefs(project);
		ExampleEnabler enabler = new ExampleEnabler();

		enabler.addBuilder(project, prefs, MONITOR);
		assertEquals(List.of(new Path("/paths/src"), new Path("/paths/gen")), //$NON-NLS-1$ //$NON-NLS-2$
		   paths(List.of(javaProject.getRawClasspath())));
		// Index 1 is the added gen entry, which must be a source entry.
		assertEquals(IClasspathEntry.CPE_SOURCE, javaProject.getRawClasspath()[1].getEntryKind());

		enabler.removeBuilder(project, prefs, MONITOR);
		// Removing the builder takes gen off the class path but keeps src.
		assertEquals(List.of(new Path("/paths/src")), paths(List.of(javaProject.getRawClasspath()))); //$NON-NLS-1$

		IProject after = TestProjects.createJavaProject("after"); //$NON-NLS-1$
		// An anonymous subclass overrides only the position hook, so everything else is the
		// example's.
		new ExampleEnabler() {
			protected boolean beforeJavaBuilder() {
				return false;
			}
		}.addBuilder(after, new ExamplePrefs(after), MONITOR);
		assertArrayEquals(new String[] { JavaCore.BUILDER_ID, ExampleBuilder.BUILDER_ID }, builderNames(after));
	}

	@Test
	public void modifiesEntries() {
		IPath src = new Path("/p/src"); //$NON-NLS-1$
		IPath gen = new Path("/p/gen"); //$NON-NLS-1$
		IPath jar = new Path("/p/lib/a.jar"); //$NON-NLS-1$
		List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>(List.of(JavaCore.newSourceEntry(src),
		   JavaCore.newLibraryEntry(jar, null, null)));

		// The src entry is replaced by gen: src leaves its place and gen is appended, so the jar
		// now comes first.
		assertTrue(BuilderUtils.modifyEntry(classpath, new BuildPathInfo(gen, src, IClasspathEntry.CPE_SOURCE)));
		assertEquals(List.of(jar, gen), paths(classpath));
		// Equal old and new paths, or no old path while gen is already present, change nothing and
		// return false.
		assertFalse(BuilderUtils.modifyEntry(classpath, new BuildPathInfo(gen, gen, IClasspathEntry.CPE_SOURCE)));
		assertFalse(BuilderUtils.modifyEntry(classpath, new BuildPathInfo(gen, null, IClasspathEntry.CPE_SOURCE)));
		assertEquals(List.of(jar, gen), paths(classpath));
		// Only entries of the given kind are matched.
		assertTrue(BuilderUtils.modifyEntry(classpath, new BuildPathInfo(src, jar, IClasspathEntry.CPE_SOURCE)));
		// The jar is a library entry, so as the old path it matches no source entry and src is
		// simply appended.
		assertEquals(List.of(jar, gen, src), paths(classpath));
		// Old and new paths that differ only in the device's case name the same entry, which stays.
		IPath device = Path.forWindows("C:/lib/b.jar"); //$NON-NLS-1$
		classpath.add(JavaCore.newLibraryEntry(device, null, null));
		assertFalse(BuilderUtils.modifyEntry(classpath,
		   new BuildPathInfo(device, Path.forWindows("c:/lib/b.jar"), IClasspathEntry.CPE_LIBRARY))); //$NON-NLS-1$
		// The false result and unchanged list show that the device letters were compared without
		// regard to case.
		assertEquals(List.of(jar, gen, src, device), paths(classpath));
	}
}
