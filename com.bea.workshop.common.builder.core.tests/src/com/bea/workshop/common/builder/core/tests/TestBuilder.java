/*
 * Extends the example builder with two static switches the tests set before a build: one makes the
 * cleaner factory return null, the other makes every resource visit of the full build throw a
 * CoreException. Each constructor call records itself in a static field so tests can reach the
 * builder the platform created.
 */
package com.bea.workshop.common.builder.core.tests;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.builder.core.ICleaner;
import com.bea.workshop.common.builder.core.IFullBuilder;
import com.bea.workshop.common.builder.core.example.ExampleBuildHelper;
import com.bea.workshop.common.builder.core.example.ExampleBuilder;

/**
 * The example builder with faults the tests switch on: a cleaner that its create
 * method gives as null, a full build that fails.
 */
public class TestBuilder extends ExampleBuilder {

	public static final String ID = "com.bea.workshop.common.builder.core.tests.testBuilder"; //$NON-NLS-1$

	/**
	 * Holds the most recently constructed builder, or null before any has been created.
	 */
	static TestBuilder instance;

	static boolean missingCleaner;

	static boolean failing;

	public TestBuilder() {
		instance = this;
	}

	protected ICleaner createCleaner() {
		return missingCleaner ? null : super.createCleaner();
	}

	protected IFullBuilder createFullBuilder() {
		return new ExampleBuildHelper((BuilderPathPrefs) getPrefs()) {
			public boolean visit(IResource resource) throws CoreException {
				if (failing) {
					// Fails on the first resource visited, before the inherited visit runs.
					throw new CoreException(Status.error("failing build")); //$NON-NLS-1$
				}
				return super.visit(resource);
			}
		};
	}

	/**
	 * Declared public here and only delegates to the inherited check.
	 */
	public boolean isAccessible(IProject project) {
		return super.isAccessible(project);
	}
}
