/*
 * Checks the explicit source paths file kept beside the preferences. Saving writes it under
 * .settings, and loading reads the entries back with their patterns and output. A tracking prefs
 * object picks up entries saved by another object. An unreadable line becomes a warning marker
 * while the valid lines still load. A save refused because the file is read-only returns false and
 * leaves the file's contents unchanged.
 */
package com.bea.workshop.common.builder.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;

import com.bea.workshop.common.builder.core.AbstractBuilder;
import com.bea.workshop.common.builder.core.BuilderPlugin;
import com.bea.workshop.common.util.ValidateEditUtil;
import com.bea.workshop.common.builder.core.example.ExamplePrefs;

/**
 * The explicit source paths file.
 */
public class SourcePathsTest {

	/**
	 * One entry carries inclusion, exclusion and output paths, so a round trip must keep all four
	 * parts.
	 */
	private static final IClasspathEntry ENTRY = JavaCore.newSourceEntry(new Path("/sources/src"), //$NON-NLS-1$
	   new IPath[] { new Path("**/*.txt") }, new IPath[] { new Path("skip/**") }, new Path("/sources/out")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	@Test
	public void savesLoadsAndTracksSourcePaths() throws Exception {
		IProject project = TestProjects.createProject("sources"); //$NON-NLS-1$
		ExamplePrefs tracker = new ExamplePrefs(project);
		// Tracking starts before any file exists, while the list is still empty.
		tracker.trackSourcePathUpdates();
		assertTrue(tracker.getSourcePaths().isEmpty());

		ExamplePrefs prefs = new ExamplePrefs(project);
		prefs.load();
		prefs.getSourcePaths().add(ENTRY);
		assertTrue(prefs.save());
		IFile file = project.getFile(".settings/" + ExamplePrefs.STORAGE_ID + "SourcePaths"); //$NON-NLS-1$ //$NON-NLS-2$
		// The file sits under .settings, named by the storage ID followed by SourcePaths.
		assertEquals(file, prefs.getSourcePathsFile());
		// Checked on disk, so the save wrote a real file and not just a workspace handle.
		assertTrue(file.getLocation().toFile().isFile());

		ExamplePrefs loaded = new ExamplePrefs(project);
		loaded.load();
		assertEquals(List.of(ENTRY), loaded.getSourcePaths());
		// The tracker was never loaded again, yet it now holds the saved entry.
		assertEquals(List.of(ENTRY), tracker.getSourcePaths());
	}

	@Test
	public void marksAnInvalidLine() throws Exception {
		IProject project = TestProjects.createProject("invalid"); //$NON-NLS-1$
		IFile file = new ExamplePrefs(project).getSourcePathsFile();
		// One valid entry line followed by one line that is not an entry.
		TestProjects.createFile(project, file.getProjectRelativePath().toString(), "CLASSPATH_ENTRY0=src\nno entry\n"); //$NON-NLS-1$

		ExamplePrefs prefs = new ExamplePrefs(project);
		prefs.load();
		// The valid line still loads, its relative src resolved to a full path in the project.
		assertEquals(List.of(project.getFullPath().append("src")), //$NON-NLS-1$
		   List.of(prefs.getSourcePaths().get(0).getPath()));
		IMarker[] markers = file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		// A single warning of the builder problem type marks the file and names the bad line and
		// the file.
		assertEquals(AbstractBuilder.BUILDER_PROBLEM, markers[0].getType());
		assertEquals(IMarker.SEVERITY_WARNING, markers[0].getAttribute(IMarker.SEVERITY, -1));
		assertEquals(BuilderPlugin.getString("invalid-entry-in-src-paths-file", "no entry", file.getFullPath()), //$NON-NLS-1$ //$NON-NLS-2$
		   markers[0].getAttribute(IMarker.MESSAGE));
	}

	@Test
	public void leavesARefusedFileAsItWas() throws Exception {
		IProject project = TestProjects.createProject("readonly"); //$NON-NLS-1$
		ExamplePrefs prefs = new ExamplePrefs(project);
		prefs.load();
		// An empty list saves as an empty file, which the final check relies on.
		assertTrue(prefs.save());
		IFile file = prefs.getSourcePathsFile();
		ResourceAttributes attributes = file.getResourceAttributes();
		attributes.setReadOnly(true);
		file.setResourceAttributes(attributes);
		// Without a team provider the workspace lets the first call of a session pass.
		ValidateEditUtil.validateEdit(new IFile[] { file });

		prefs.getSourcePaths().add(JavaCore.newSourceEntry(new Path("/readonly/src"))); //$NON-NLS-1$
		// The edit is refused, so save reports false.
		assertFalse(prefs.save());
		// The file still holds the empty list written first.
		assertEquals("", new String(file.getContents(true).readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$
	}
}
