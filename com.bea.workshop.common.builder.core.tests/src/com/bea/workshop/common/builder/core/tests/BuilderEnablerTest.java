/*
 * Checks, through the example enabler, that adding a builder puts it on the build spec once and
 * creates its folders. It also checks that updating does not add it again and that removing it
 * also cleans its output. BuilderUtils is then driven directly to show how build spec edits place,
 * refuse, remove and replace builder names. That includes a spec that holds one name twice.
 */
package com.bea.workshop.common.builder.core.tests;

import static com.bea.workshop.common.builder.core.tests.TestProjects.MONITOR;
import static com.bea.workshop.common.builder.core.tests.TestProjects.builderNames;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;

import com.bea.workshop.common.builder.core.BuilderUtils;
import com.bea.workshop.common.builder.core.IBuilderPrefs;
import com.bea.workshop.common.builder.core.example.ExampleBuilder;
import com.bea.workshop.common.builder.core.example.ExampleEnabler;
import com.bea.workshop.common.builder.core.example.ExamplePrefs;

/**
 * Putting a builder on a project's build spec and taking it off.
 */
public class BuilderEnablerTest {

	/** The example's enabler, counting the calls of its hooks. */
	static class CountingEnabler extends ExampleEnabler {
		/**
		 * Counts builderAdded calls, so the test can prove that updateBuilder does not add the
		 * builder a second time.
		 */
		int added;

		int removed;

		/**
		 * Each hook counts and then defers to the example's behaviour, so saving and removal still
		 * happen.
		 */
		protected void builderAdded(IProject project, IBuilderPrefs prefs) {
			added++;
			super.builderAdded(project, prefs);
		}

		protected void builderRemoved(IProject project, IBuilderPrefs prefs) throws CoreException {
			removed++;
			super.builderRemoved(project, prefs);
		}
	}

	@Test
	public void addsOnceAndRemovesWithClean() throws Exception {
		IProject project = TestProjects.createJavaProject("enabler"); //$NON-NLS-1$
		TestProjects.createFile(project, "src/a.txt", "a"); //$NON-NLS-1$ //$NON-NLS-2$
		ExamplePrefs prefs = new ExamplePrefs(project);
		CountingEnabler enabler = new CountingEnabler();

		// Adding to a Java project puts the example before the Java builder and creates both build
		// and gen.
		enabler.addBuilder(project, prefs, MONITOR);
		assertArrayEquals(new String[] { ExampleBuilder.BUILDER_ID, JavaCore.BUILDER_ID }, builderNames(project));
		assertEquals(1, enabler.added);
		assertTrue(project.getFolder("build").exists()); //$NON-NLS-1$
		assertTrue(project.getFolder("gen").exists()); //$NON-NLS-1$

		// Same old and new prefs with the builder already present: the spec and the add count stay
		// unchanged.
		enabler.updateBuilder(project, prefs, prefs, MONITOR);
		assertArrayEquals(new String[] { ExampleBuilder.BUILDER_ID, JavaCore.BUILDER_ID }, builderNames(project));
		assertEquals(1, enabler.added);

		// Only the example builder runs; src/a.txt lands under build and keeps its src segment.
		project.build(IncrementalProjectBuilder.FULL_BUILD, ExampleBuilder.BUILDER_ID, null, MONITOR);
		assertTrue(project.getFile("build/src/a.txt").exists()); //$NON-NLS-1$
		// Removal also cleans, so the copy is gone before the spec is checked.
		enabler.removeBuilder(project, prefs, MONITOR);
		assertFalse(project.getFile("build/src/a.txt").exists()); //$NON-NLS-1$
		assertArrayEquals(new String[] { JavaCore.BUILDER_ID }, builderNames(project));
		assertEquals(1, enabler.removed);
	}

	@Test
	public void editsTheBuildSpec() throws Exception {
		IProject project = TestProjects.createProject("spec"); //$NON-NLS-1$

		assertTrue(BuilderUtils.augmentBuildSpec(project, "a", null, null)); //$NON-NLS-1$
		// With no neighbours a name goes to the front: adding a and then pre gives pre, a.
		assertTrue(BuilderUtils.augmentBuildSpec(project, "pre", null, null)); //$NON-NLS-1$
		// The third argument names the builder to precede and the fourth the one to follow. Here b
		// follows pre, and in the next call c precedes a, giving pre, b, c, a.
		assertTrue(BuilderUtils.augmentBuildSpec(project, "b", null, "pre")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(BuilderUtils.augmentBuildSpec(project, "c", "a", null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertArrayEquals(new String[] { "pre", "b", "c", "a" }, builderNames(project)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The later of the two neighbours in the spec decides.
		assertTrue(BuilderUtils.augmentBuildSpec(project, "d", "a", "pre")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// pre sits at index 0 and a at index 3, so d takes index 3 and a shifts to 4.
		assertArrayEquals(new String[] { "pre", "b", "c", "d", "a" }, builderNames(project)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// A name already on the spec is refused, and the spec stays as it was.
		assertFalse(BuilderUtils.augmentBuildSpec(project, "b", "a", null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(BuilderUtils.hasBuilder(project, "d")); //$NON-NLS-1$
		assertFalse(BuilderUtils.hasBuilder(project, "x")); //$NON-NLS-1$
		// A null project answers false rather than throwing.
		assertFalse(BuilderUtils.hasBuilder(null, "d")); //$NON-NLS-1$

		BuilderUtils.removeFromBuildSpec(project, "d"); //$NON-NLS-1$
		// Removing a name that is not on the spec changes nothing.
		BuilderUtils.removeFromBuildSpec(project, "x"); //$NON-NLS-1$
		assertArrayEquals(new String[] { "pre", "b", "c", "a" }, builderNames(project)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		BuilderUtils.replaceBuilder(project, "b", "e"); //$NON-NLS-1$ //$NON-NLS-2$
		assertArrayEquals(new String[] { "pre", "e", "c", "a" }, builderNames(project)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Replacing c with a name already present leaves a single a, and replacing an absent x
		// changes nothing: pre, e, a.
		BuilderUtils.replaceBuilder(project, "c", "a"); //$NON-NLS-1$ //$NON-NLS-2$
		BuilderUtils.replaceBuilder(project, "x", "y"); //$NON-NLS-1$ //$NON-NLS-2$
		assertArrayEquals(new String[] { "pre", "e", "a" }, builderNames(project)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void editsABuildSpecWithABuilderTwice() throws Exception {
		IProject project = TestProjects.createProject("twice"); //$NON-NLS-1$
		IProjectDescription description = project.getDescription();
		// The spec x, a, x is built directly, since it needs a name to appear twice.
		ICommand[] commands = new ICommand[3];
		for (int i = 0; i < commands.length; i++) {
			commands[i] = description.newCommand();
			commands[i].setBuilderName(i == 1 ? "a" : "x"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		description.setBuildSpec(commands);
		project.setDescription(description, MONITOR);

		// With x twice, n goes just before the first x.
		assertTrue(BuilderUtils.augmentBuildSpec(project, "n", "x", null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertArrayEquals(new String[] { "n", "x", "a", "x" }, builderNames(project)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Replacing x renames its first occurrence and drops the second, so the spec shrinks from
		// four names to three.
		BuilderUtils.replaceBuilder(project, "x", "r"); //$NON-NLS-1$ //$NON-NLS-2$
		assertArrayEquals(new String[] { "n", "r", "a" }, builderNames(project)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
