/*
 * Sets up workspace fixtures for the builder tests and reads back their state. Project creation
 * turns auto-build off first, so builders run only when a test starts them, then replaces any
 * project of that name; the Java variant adds a src class path entry and bin output on top. Files
 * are written and read as UTF-8, and the build spec can be read back as builder names.
 */
package com.bea.workshop.common.builder.core.tests;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

import com.bea.workshop.common.builder.core.example.ExampleBuildHelper;

/**
 * Projects of the tests' workspace, with auto-build off.
 */
final class TestProjects {

	static final IProgressMonitor MONITOR = new NullProgressMonitor();

	private TestProjects() {
	}

	/**
	 * A new project, open, with the given natures (the Java nature adds the Java builder).
	 */
	static IProject createProject(String name, String... natures) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		// Auto-build is a workspace-wide setting and stays off after this call; with it on,
		// creating resources below could start builds by itself.
		description.setAutoBuilding(false);
		workspace.setDescription(description);

		IProject project = workspace.getRoot().getProject(name);
		// Deleting a leftover project and its contents gives each test an empty project even when
		// an earlier run left one behind.
		if (project.exists()) {
			project.delete(true, true, MONITOR);
		}
		project.create(MONITOR);
		project.open(MONITOR);
		IProjectDescription projectDescription = project.getDescription();
		// Replaces all natures with the given ones; no natures leaves the project with none.
		projectDescription.setNatureIds(natures);
		project.setDescription(projectDescription, MONITOR);
		return project;
	}

	/**
	 * A new Java project whose class path is the source folder src, with output bin.
	 */
	static IProject createJavaProject(String name) throws CoreException {
		IProject project = createProject(name, JavaCore.NATURE_ID);
		// Creates src before the raw class path names it; bin is not created here.
		project.getFolder("src").create(true, true, MONITOR); //$NON-NLS-1$
		JavaCore.create(project).setRawClasspath(
		   new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")) }, //$NON-NLS-1$
		   project.getFullPath().append("bin"), MONITOR); //$NON-NLS-1$
		return project;
	}

	static IFile createFile(IProject project, String path, String contents) throws CoreException {
		IFile file = project.getFile(path);
		// Parent folders are made first because IFile.create fails when the parent is missing; it
		// also throws if the file already exists.
		ExampleBuildHelper.createFolder(file.getParent());
		file.create(new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8)), true, MONITOR);
		return file;
	}

	static String read(IFile file) throws CoreException, IOException {
		// Decodes as UTF-8, matching what createFile writes.
		return new String(file.getContents(true).readAllBytes(), StandardCharsets.UTF_8);
	}

	static String[] builderNames(IProject project) throws CoreException {
		// Keeps build spec order, so tests can check which builder comes before which.
		ICommand[] commands = project.getDescription().getBuildSpec();
		String[] names = new String[commands.length];
		for (int i = 0; i < commands.length; i++) {
			names[i] = commands[i].getBuilderName();
		}
		return names;
	}
}
