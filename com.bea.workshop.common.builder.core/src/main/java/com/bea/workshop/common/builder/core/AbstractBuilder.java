package com.bea.workshop.common.builder.core;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * <p>
 * An IProjectBuilder implementation that uses helper objects to delegate work
 * associated with a particular builder or build type.
 * </p>
 * 
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractBuilder extends IncrementalProjectBuilder
   {


	public static final String BUILDER_PROBLEM = "com.bea.workshop.common.builder.core.problem";
   
	/* ========================================================= */
	/* Abstract methods -- each builder must implement           */
	/* ========================================================= */

	/**
	 * Create the preferences which hold particular data about the environment in
	 * which this builder operates.
	 * 
	 * @return new instance of an IBuilderPrefs, never null
	 * @throws BuilderInitException if the implementor fails to return a valid
	 *           prefs.
	 */
	protected abstract IBuilderPrefs createBuilderPrefs()
	   throws BuilderInitException;

	/**
	 * Create the builder state that records the history of the build, never
	 * persists.
	 * 
	 * @return IBuilderState never null
	 * @throws BuilderInitException if the implementor fails to return a valid
	 *           state.
	 */
	protected abstract IBuilderState createBuilderState()
	   throws BuilderInitException;

	/**
	 * Create the cleaner which removes data/work artifacts associated with a
	 * particular build.
	 * 
	 * @return ICleaner never null
	 * @throws BuilderInitException if the implementor fails to return a valid
	 *           builder.
	 */
	protected abstract ICleaner createCleaner()
	   throws BuilderInitException;

	/**
	 * Create an incremental builder, which does a build upon some change to the
	 * workspace.
	 * 
	 * @return IIncrementalBuilder never null
	 * @throws BuilderInitException if the implementor fails to return a valid
	 *           builder.
	 */
	protected abstract IIncrementalBuilder createIncrementalBuilder()
	   throws BuilderInitException;

	/**
	 * Create a full builder, which does a build on entire project.
	 * 
	 * @return IFullBuilder never null
	 * @throws BuilderInitException if the implementor fails to return a valid
	 *           builder.
	 */
	protected abstract IFullBuilder createFullBuilder()
	   throws BuilderInitException;

	/* ========================================================= */
	/* Instance fields                                           */
	/* ========================================================= */


	private IBuilderPrefs prefs;

	private IBuilderState state;

	private ICleaner cleaner;

	private IFullBuilder fullBuilder;

	private IIncrementalBuilder incrementalBuilder;

	/* ========================================================= */
	/* Public methods                                            */
	/* ========================================================= */

	public static final class BuilderInitException extends RuntimeException {

		public static final long serialVersionUID = 1L;

		public BuilderInitException() {
			super();
		}

		public BuilderInitException(String msg) {
			super(msg);
		}

		public BuilderInitException(String msg, Throwable cause) {
			super(msg, cause);
		}

		public BuilderInitException(Throwable cause) {
			super(cause);
		}
	}

	/*
	 * The various APIs in this class attempt to proceed even if the one of the
	 * builder helper objects fails creation. These methods, and subclasses
	 * should make sure that any builder logic that required the missing helper
	 * does not execute.
	 */

	protected boolean isAccessible (IProject project) {
		// checkHelpers() goes through the lazy getters, so this call also creates any helper not
		// yet built. If a create method returned null, the project counts as inaccessible and the
		// build or clean is skipped.
		if(!checkHelpers()) { return false; }
		
		return (project != null && project.isAccessible());
	}
	
	/**
	 * Returns true if all the helper objects to the builder are non-null
	 */
	protected boolean checkHelpers ()  {
		// Each getter calls its create method again while its field is still null.
		// BuilderInitException is unchecked, so a create method that throws it propagates out of
		// here instead of yielding false.
		return (   (getFullBuilder() != null)
		        && (getIncrementalBuilder() != null)
		        && (getCleaner() != null)
		        && (getState() != null)
		        && (getPrefs() != null));
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.internal.events.InternalBuilder#startupOnInitialize()
	 */
	protected void startupOnInitialize()   {
		super.startupOnInitialize();

		// Creates and caches every helper up front. The getters store the results, so the returned
		// values are not needed here.
		getPrefs();
		getState();
		getFullBuilder();
		getIncrementalBuilder();
		getCleaner();
	}

	/**
	 * The next getter call creates a fresh helper through its create method.
	 */
	public void clearHelpers ()  {
		 prefs = null;
		 state = null;
		 fullBuilder = null;
		 incrementalBuilder = null;
		 cleaner = null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.resources.IncrementalProjectBuilder#build(int,
	 *      java.util.Map, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@SuppressWarnings("unchecked")
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor)
	   throws CoreException{
		if (!isAccessible(getProject())) {
			// do nothing if the project or a builder helper is not available
			 return getDependentProjects();
		}

		// FULL_BUILD always rebuilds everything. Every other kind uses the resource delta.
		if (kind == FULL_BUILD) {
			fullBuild(monitor);
		}
		else {
			IResourceDelta delta = getDelta(getProject());
			// The platform gives no delta when it has no last built state for this builder, for
			// example on its first run or after forgetLastBuiltState(). Only a full build is
			// correct then.
			if (delta == null) {
				fullBuild(monitor);
			}
			else {
				incrementalBuild(delta, monitor);
			}
		}

		return  getDependentProjects();
	}

	/**
	 * Returns the projects this builder depends on.
	 * 
	 * @return IProject[]
	 */
	protected IProject[] getDependentProjects() {
		// null requests no deltas of other projects for the next build. Override this to name
		// them.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.resources.IncrementalProjectBuilder#clean(org.eclipse
	 * .core.runtime.IProgressMonitor)
	 */
	protected void clean(IProgressMonitor monitor)
	   throws CoreException {
		ICleaner cleaner = getCleaner();
		// Skipped when a helper is missing or the project is closed or gone. The monitor is used
		// without a null check, so callers must pass one.
		if (cleaner != null && isAccessible(getProject())) {
			// notification started
			monitor.beginTask(cleaner.getBeginResource(), cleaner
			   .getProgressSize());
			cleaner.clean(monitor);
			monitor.done();
		}
	}

	/**
	 * Performs a full build. Re-compilation is done from scratch.
	 * 
	 * @param monitor the progress monitor
	 */

	public void fullBuild(IProgressMonitor monitor)
	   throws CoreException {
		// No null check on the helper here. build() guarantees it through isAccessible(), but
		// direct callers must do the same.
		IFullBuilder fullBuilder = getFullBuilder();
		if (monitor != null) {
			// notification started
			monitor.beginTask(fullBuilder.getBeginResource(), fullBuilder
			   .getProgressSize());
		}
		try {
			// preTraversal receives the monitor before the project tree is visited. postTraversal
			// runs only when the whole traversal succeeded.
			fullBuilder.preTraversal(monitor);

			// accept visitor to compile resources
			getProject().accept(fullBuilder);

			fullBuilder.postTraversal();

		}
		catch (CoreException ce) {
			// Dropping the built state makes getDelta() return null on the next build, so that
			// build is a full one rather than an incremental pass over a half-built tree.
			forgetLastBuiltState();
			throw ce;
		}

		if (monitor != null) {
			monitor.done();
		}

	}

	/**
	 * Performs an incremental build. Re-compiles only those resources identified
	 * by the resource delta to have changed.
	 * 
	 * @param delta
	 * @param monitor the progress monitor
	 */

	public void incrementalBuild(IResourceDelta delta,
	   IProgressMonitor monitor)
	   throws CoreException {
		IIncrementalBuilder incrementalBuilder = getIncrementalBuilder();

		if (monitor != null) {
			// notification started
			monitor.beginTask(incrementalBuilder.getBeginResource(),
			   incrementalBuilder.getProgressSize());
		}

		// Only the resources in the delta are visited.
		incrementalBuilder.preTraversal(monitor);

		// accept visitor to compile resources
		delta.accept(incrementalBuilder);

		incrementalBuilder.postTraversal();

		// notification completed
		if (monitor != null) {
			monitor.done();
		}
	}

	/**
	 * Returns the builderState.
	 */
	public IBuilderState getState() {
		if (state == null) {
			state = createBuilderState();
		}
		return state;
	}

	/**
	 * Returns the preferences
	 */
	public IBuilderPrefs getPrefs() {
		if (prefs == null){
			prefs = createBuilderPrefs();
		}
		return prefs;
	}

	/**
	 * Returns the full builder.
	 */
	protected IFullBuilder getFullBuilder() {
		if (fullBuilder == null){
			fullBuilder = createFullBuilder();
		}
		return fullBuilder;

	}

	/**
	 * Returns the incremental builder.
	 */
	protected IIncrementalBuilder getIncrementalBuilder() {
		if (incrementalBuilder == null){
			incrementalBuilder = createIncrementalBuilder();
		}
		return incrementalBuilder;
	}

	/**
	 * Returns the cleaner.
	 */
	protected ICleaner getCleaner() {
		if (cleaner == null){
			cleaner = createCleaner();
		}
		return cleaner;
	}

}
