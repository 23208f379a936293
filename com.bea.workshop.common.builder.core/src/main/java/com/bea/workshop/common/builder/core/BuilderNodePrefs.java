package com.bea.workshop.common.builder.core;

import com.bea.workshop.common.util.logging.LoggingService;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;

/**
 * <p>
 * BuilderNodePrefs is a wrapper implementation of the IBuilderPrefs interface.
 * It abstracts an IPreferences for use by an IProjectBuilder.
 * 
 */
public abstract class BuilderNodePrefs implements IBuilderPrefs {

	protected final String fStorageId;

	protected final IScopeContext fScopeContext;

	protected final ScopedPreferenceStore fPrefsStore;

	/**
	 * Not final, because ensurePrefsNode() may replace it.
	 */
	protected IEclipsePreferences fPrefsNode;

  
	/**
	 * Create lightweight accessor to the builder preferences for the given scope.
	 * 
	 * @param storageId String qualifier of the preferences node
	 * @param scopeContext IScopeContext
	 */
	public BuilderNodePrefs(String storageId, IScopeContext scopeContext) {

		fStorageId = storageId;
		fScopeContext = scopeContext;
		
		// The store and the node address the same scope and qualifier. Values put on fPrefsNode
		// are therefore flushed by save() through the store.
		fPrefsStore = new ScopedPreferenceStore(fScopeContext, fStorageId);
		fPrefsNode = scopeContext.getNode(storageId);

	}
	
	public BuilderNodePrefs(IProject project, String storageId) {
		this(storageId, new ProjectScope(project));
	}
   

	

	public boolean save() {

	   try {
			fPrefsStore.save();
			return true;
			
		} catch (IOException ioe) {
			// Failure is logged and reported as false, never thrown.
			LoggingService.logException(BuilderPlugin.getDefault(), ioe);
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bea.workshop.common.builder.core.IBuilderPrefs#getPrefsNode()
	 */
	public IEclipsePreferences getPrefsNode() {
		return fPrefsNode;
	}

	public IPreferenceStore getPrefsStore() {
		return fPrefsStore;
	}
	
	/* (non-Javadoc)
	 * @see com.bea.workshop.common.builder.core.IBuilderPrefs#ensurePrefsNode()
	 */
	public void ensurePrefsNode() {
		
		try {
			// nodeExists("") tests this node itself. It is false once the node was removed, and
			// any get or put on a removed node throws IllegalStateException.
			if(!fPrefsNode.nodeExists("")) {
				// The scope returns a new node object for the same qualifier. Listeners added to
				// the old node are not carried over to it.
				fPrefsNode = fScopeContext.getNode(fStorageId);
			}
		} catch (BackingStoreException bse) {
			LoggingService.logException(BuilderPlugin.getDefault(), bse);
		} catch (IllegalStateException ise) {
			LoggingService.logException(BuilderPlugin.getDefault(), ise);
		}
	}
}
