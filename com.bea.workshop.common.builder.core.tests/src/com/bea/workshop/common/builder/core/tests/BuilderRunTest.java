/*
 * Runs builders through the workspace build API. The example builder goes through a full build,
 * then an incremental build over a changed, an added and a deleted file, then a clean. A test
 * builder with static switches then lacks a cleaner or throws. That checks skipped and failed
 * builds and that a failed full build leaves the next incremental build to act as a full one.
 * Accessibility is checked to follow the project's open state.
 */
package com.bea.workshop.common.builder.core.tests;

import static com.bea.workshop.common.builder.core.tests.TestProjects.MONITOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;

import com.bea.workshop.common.builder.core.BuilderUtils;
import com.bea.workshop.common.builder.core.example.ExampleBuilder;
import com.bea.workshop.common.builder.core.example.ExampleEnabler;
import com.bea.workshop.common.builder.core.example.ExamplePrefs;

/**
 * Running a builder through AbstractBuilder.
 */
public class BuilderRunTest {

	@Test
	public void buildsFullThenOverTheDeltaThenCleans() throws Exception {
		IProject project = TestProjects.createJavaProject("run"); //$NON-NLS-1$
		TestProjects.createFile(project, "src/a.txt", "a"); //$NON-NLS-1$ //$NON-NLS-2$
		TestProjects.createFile(project, "src/pkg/b.txt", "b"); //$NON-NLS-1$ //$NON-NLS-2$
		// other is not on the Java source path, so it must not be copied.
		TestProjects.createFile(project, "other/c.txt", "c"); //$NON-NLS-1$ //$NON-NLS-2$
		// Adding the builder also creates build, which the later clean leaves in place.
		new ExampleEnabler().addBuilder(project, new ExamplePrefs(project), MONITOR);
		IFolder output = project.getFolder("build"); //$NON-NLS-1$

		project.build(IncrementalProjectBuilder.FULL_BUILD, ExampleBuilder.BUILDER_ID, null, MONITOR);
		assertEquals("a", TestProjects.read(output.getFile("src/a.txt"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(output.getFile("src/pkg/b.txt").exists()); //$NON-NLS-1$
		// The source-path filter keeps other out of the output entirely.
		assertFalse(output.getFolder("other").exists()); //$NON-NLS-1$

		project.getFile("src/a.txt").setContents( //$NON-NLS-1$
		   new ByteArrayInputStream("a2".getBytes(StandardCharsets.UTF_8)), true, false, MONITOR); //$NON-NLS-1$
		TestProjects.createFile(project, "src/n.txt", "n"); //$NON-NLS-1$ //$NON-NLS-2$
		project.getFile("src/pkg/b.txt").delete(true, MONITOR); //$NON-NLS-1$
		// The delta holds a change, an addition and a removal, one for each branch of the delta
		// visit.
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, ExampleBuilder.BUILDER_ID, null, MONITOR);
		assertEquals("a2", TestProjects.read(output.getFile("src/a.txt"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(output.getFile("src/n.txt").exists()); //$NON-NLS-1$
		assertFalse(output.getFile("src/pkg/b.txt").exists()); //$NON-NLS-1$

		project.build(IncrementalProjectBuilder.CLEAN_BUILD, ExampleBuilder.BUILDER_ID, null, MONITOR);
		// Clean empties build without deleting the folder itself.
		assertTrue(output.exists());
		assertEquals(0, output.members().length);
	}

	@Test
	public void skipsWithoutHelperOrOpenProjectAndRebuildsFullAfterFailure() throws Exception {
		IProject project = TestProjects.createJavaProject("faults"); //$NON-NLS-1$
		TestProjects.createFile(project, "src/a.txt", "a"); //$NON-NLS-1$ //$NON-NLS-2$
		// The test builder is put on the spec directly, so no enabler creates build and it stays
		// absent until a build copies something.
		BuilderUtils.augmentBuildSpec(project, TestBuilder.ID, null, null);
		IFolder output = project.getFolder("build"); //$NON-NLS-1$
		try {
			TestBuilder.missingCleaner = true;
			// Without a cleaner the build is skipped and nothing is copied.
			project.build(IncrementalProjectBuilder.FULL_BUILD, TestBuilder.ID, null, MONITOR);
			assertFalse(output.exists());
			TestBuilder.missingCleaner = false;

			TestBuilder.failing = true;
			// The failure reaches the caller as a CoreException, and nothing is copied.
			assertThrows(CoreException.class, () -> project.build(IncrementalProjectBuilder.FULL_BUILD,
			   TestBuilder.ID, null, MONITOR));
			assertFalse(output.exists());
			TestBuilder.failing = false;
			// No resource changed, so only a full build copies the file.
			project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, TestBuilder.ID, null, MONITOR);
			// The file now appears, so the failed full build was made up by this request.
			assertTrue(output.getFile("src/a.txt").exists()); //$NON-NLS-1$

			assertTrue(TestBuilder.instance.isAccessible(project));
			project.close(MONITOR);
			// A closed project is no longer accessible to the builder.
			assertFalse(TestBuilder.instance.isAccessible(project));
		} finally {
			// The static switches are reset even on failure, so other tests get a normal
			// TestBuilder.
			TestBuilder.missingCleaner = false;
			TestBuilder.failing = false;
		}
	}
}
