/*
 * Wires the example into the shared builder framework. AbstractBuilder asks for prefs, a state, a
 * cleaner and full and incremental builders. Each of the three build roles gets its own fresh
 * ExampleBuildHelper over the same prefs object that createBuilderPrefs returned.
 */
package com.bea.workshop.common.builder.core.example;

import com.bea.workshop.common.builder.core.AbstractBuilder;
import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.builder.core.IBuilderPrefs;
import com.bea.workshop.common.builder.core.IBuilderState;
import com.bea.workshop.common.builder.core.ICleaner;
import com.bea.workshop.common.builder.core.IFullBuilder;
import com.bea.workshop.common.builder.core.IIncrementalBuilder;

/**
 * The example builder, registered in plugin.xml. Its helpers copy the source
 * files of the project into the output folder (see ExampleBuildHelper).
 */
public class ExampleBuilder extends AbstractBuilder {

	public static final String BUILDER_ID = "com.bea.workshop.common.builder.core.example.exampleBuilder"; //$NON-NLS-1$

	protected IBuilderPrefs createBuilderPrefs() {
		ExamplePrefs prefs = new ExamplePrefs(getProject());
		// Saved values are loaded before tracking starts, so the helpers see them on the first
		// build.
		prefs.load();
		// Source paths saved by other prefs objects reach this long-lived one.
		prefs.trackSourcePathUpdates();
		return prefs;
	}

	protected IBuilderState createBuilderState() {
		// An empty state: this builder keeps nothing between builds.
		return new IBuilderState() {
		};
	}

	protected ICleaner createCleaner() {
		return createHelper();
	}

	protected IIncrementalBuilder createIncrementalBuilder() {
		return createHelper();
	}

	protected IFullBuilder createFullBuilder() {
		return createHelper();
	}

	private ExampleBuildHelper createHelper() {
		// The cast relies on getPrefs giving back the ExamplePrefs made above, which is a
		// BuilderPathPrefs.
		return new ExampleBuildHelper((BuilderPathPrefs) getPrefs());
	}
}
