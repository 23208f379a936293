/*
 * Asks the workspace whether files may be modified, without any UI; callers should go ahead only
 * when the returned status is OK.
 */
package com.bea.workshop.common.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;

/**
 * Asks the workspace whether files may be edited.
 */
public final class ValidateEditUtil {

	private ValidateEditUtil() {
	}

	/**
	 * Validates the edit of the files headless, with no UI context.
	 * 
	 * @param files IFile[] files about to be edited
	 * @return IStatus OK when the files may be edited
	 */
	public static IStatus validateEdit(IFile[] files) {
		// A null context means no shell is available for prompting.
		return ResourcesPlugin.getWorkspace().validateEdit(files, null);
	}
}
