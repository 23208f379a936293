/*
 * Checks how path preferences are stored in a project's preference node. Paths inside the project
 * are stored relative to it and other paths in full. Saving writes a file under .settings that a
 * new prefs object reads back after the project reopens. A removed node can be re-created and
 * saved again.
 */
package com.bea.workshop.common.builder.core.tests;

import static com.bea.workshop.common.builder.core.tests.TestProjects.MONITOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.builder.core.BuilderUtils;
import com.bea.workshop.common.builder.core.example.ExamplePrefs;

/**
 * Builder preferences of a project.
 */
public class BuilderPrefsTest {

	@Test
	public void savesAndReadsBackPaths() throws Exception {
		IProject project = TestProjects.createProject("prefs"); //$NON-NLS-1$
		ExamplePrefs prefs = new ExamplePrefs(project);
		// With nothing set, the output defaults to build inside the project.
		assertEquals(new Path("/prefs/build"), prefs.getDefaultOutput()); //$NON-NLS-1$

		prefs.setPrefFromPath(BuilderPathPrefs.DEFAULT_OUTPUT_PREF, new Path("/prefs/out/classes")); //$NON-NLS-1$
		// The project segment is stripped: /prefs/out/classes is stored as out/classes.
		assertEquals("out/classes", prefs.getPrefsNode().get(BuilderPathPrefs.DEFAULT_OUTPUT_PREF, null)); //$NON-NLS-1$
		prefs.setPrefFromPath("elsewhere", new Path("/other/lib")); //$NON-NLS-1$ //$NON-NLS-2$
		// A path in another project keeps its full form.
		assertEquals("/other/lib", prefs.getPrefsNode().get("elsewhere", null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(prefs.save());
		assertTrue(project.getFile(".settings/" + ExamplePrefs.STORAGE_ID + ".prefs").exists()); //$NON-NLS-1$ //$NON-NLS-2$

		// Closing the project drops its preferences from memory; they are read again from .settings.
		project.close(MONITOR);
		project.open(MONITOR);
		ExamplePrefs reread = new ExamplePrefs(project);
		assertEquals(new Path("/prefs/out/classes"), reread.getDefaultOutput()); //$NON-NLS-1$
		assertEquals(new Path("/other/lib"), reread.getPathFromPref("elsewhere", "x")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The stored relative value is resolved against the project again, giving the out/classes
		// folder.
		assertEquals(project.getFolder("out/classes"), reread.getContainerForPath(reread.getDefaultOutput())); //$NON-NLS-1$
		assertEquals(project.getLocation().append(".settings"), BuilderUtils.getStateFolder(project)); //$NON-NLS-1$
	}

	@Test
	public void recoversARemovedNode() throws Exception {
		IProject project = TestProjects.createProject("removed"); //$NON-NLS-1$
		ExamplePrefs prefs = new ExamplePrefs(project);
		prefs.getPrefsNode().removeNode();
		// Once the node is removed, reading from it throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> prefs.useJavaSrcPaths());

		// ensurePrefsNode must come before the next set, since the old node can no longer be used.
		prefs.ensurePrefsNode();
		prefs.setPrefFromPath(BuilderPathPrefs.DEFAULT_OUTPUT_PREF, new Path("/removed/out")); //$NON-NLS-1$
		assertEquals(new Path("/removed/out"), prefs.getDefaultOutput()); //$NON-NLS-1$
		assertTrue(prefs.save());
		// A fresh prefs object sees the saved output, so the re-created node was persisted.
		assertFalse(new ExamplePrefs(project).getPrefsNode().get(BuilderPathPrefs.DEFAULT_OUTPUT_PREF, "").isEmpty()); //$NON-NLS-1$
	}
}
