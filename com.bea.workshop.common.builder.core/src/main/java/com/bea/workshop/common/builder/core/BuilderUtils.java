package com.bea.workshop.common.builder.core;

import com.bea.workshop.common.util.ValidateEditUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

/**
 * A class of methods that support common builder functionality.
 */
public final class BuilderUtils {    
    
    private static final String CLASSPATH_ENTRY = "CLASSPATH_ENTRY"; //$NON-NLS-1$
    private static final String INCLUDES_PATTERN = "INCLUDES_PATTERN"; //$NON-NLS-1$
    private static final String EXCLUDES_PATTERN = "EXCLUDES_PATTERN"; //$NON-NLS-1$
    /**
     * These string values are the keys stored in the file. Changing one stops files already
     * written from being read back.
     */
    private static final String OUTPUT_DIR = "OUPUT_DIR"; //$NON-NLS-1$
    
    /**
     * Returns the location of the project-scope preferences of the
     * given project.
     * 
     * @param project
     *            The project under build.
     * @return The project-scope preference location.
     */
    public static IPath getStateFolder(final IProject project) {
        return new ProjectScope(project).getLocation();
    }

    /**
     * A class that encapsulates the parameters that will be used to
     * modify a build path entry.
     */
    public static class BuildPathInfo {
        /**
         * These two paths are not final because modifyEntry rewrites them.
         */
        IPath _newPath;

        IPath _oldPath;

        final IPath _outputPath;

        final boolean _exported;

        final int _kind;

        public BuildPathInfo(IPath newPath, IPath oldPath, int kind) {
            this(newPath, oldPath, kind, false);
        }

        public BuildPathInfo(IPath newPath, IPath oldPath, int kind,
                boolean exported) {
            this(newPath, oldPath, kind, null, exported);
        }

        public BuildPathInfo(IPath newPath, IPath oldPath, int kind,
                IPath outputPath) {
            this(newPath, oldPath, kind, outputPath, false);
        }

        private BuildPathInfo(IPath newPath, IPath oldPath, int kind,
                IPath outputPath, boolean exported) {
            this._newPath = newPath;
            this._oldPath = oldPath;
            this._kind = kind;
            this._exported = exported;
            this._outputPath = outputPath;
        }
    }

    /**
     * Modifies the specified classpath entries according to the input
     * parameters: entries of the given kind matching the old path are
     * removed, and an entry for the new path is added if none of that
     * kind exists yet. Source entries are created with the given
     * output location.
     * 
     * Note: this does not remove nested source folders.
     * 
     * @param classpath
     *            A mutable list of classpath entries.
     * @param pathInfo
     *            An object that encapsulates the old and new paths, the
     *            entry kind and further entry settings.
     * @return Whether the list was modified.
     */
    public static boolean modifyEntry(List<IClasspathEntry> classpath, BuildPathInfo pathInfo) {
        boolean modified = false;
        ListIterator<IClasspathEntry> iterator = classpath.listIterator();
        boolean newPathAlreadyExists = false;

        // The device is upper-cased so that "c:" and "C:" compare equal. Only the two given paths
        // are normalized; existing entries are compared as stored.
        pathInfo._newPath = changeDeviceToUpperCase(pathInfo._newPath);
        pathInfo._oldPath = changeDeviceToUpperCase(pathInfo._oldPath);
        
        // If the old and new paths are identical, forget about the old
        // path so that the entry is not removed.
        if (pathInfo._oldPath != null && pathInfo._oldPath.equals( pathInfo._newPath)) {
        	pathInfo._oldPath = null;
        }
        
        // Remove the entries matching the old path and detect whether
        // the new path is already present.
        while (iterator.hasNext()) {
            IClasspathEntry entry = iterator.next();
            IPath entryPath = entry.getPath();
            // Matching is done only among entries of the same kind, so a library and a source
            // entry with the same path do not interact.
            if (entry.getEntryKind() == pathInfo._kind) {
                if (pathInfo._newPath != null
                        && entryPath.equals(pathInfo._newPath)) {
                    newPathAlreadyExists = true;
                }
                if (pathInfo._oldPath != null
                        && entryPath.equals(pathInfo._oldPath)) {
                    iterator.remove();
                    modified = true;
                }
            }
        }

        // A new entry is appended at the end of the list. The output path applies only to source
        // entries, and the exported flag only to library and container entries.
        if (pathInfo._newPath != null && !newPathAlreadyExists) {
            IClasspathEntry newEntry = null;
            if (pathInfo._kind == IClasspathEntry.CPE_LIBRARY) {
                newEntry = JavaCore.newLibraryEntry(pathInfo._newPath, null,
                        null, pathInfo._exported);
            } else if (pathInfo._kind == IClasspathEntry.CPE_SOURCE) {
                newEntry = JavaCore.newSourceEntry(pathInfo._newPath,
                        new IPath[0], pathInfo._outputPath);
            } else if (pathInfo._kind == IClasspathEntry.CPE_CONTAINER) {
                newEntry = JavaCore.newContainerEntry(pathInfo._newPath, pathInfo._exported);
            }
            classpath.add(newEntry);
            
            modified = true;
        }
        return modified;
    }
    
    private static IPath changeDeviceToUpperCase( IPath path ) {
    	if (path != null && path.getDevice() != null) {
    		return path.setDevice(path.getDevice().toUpperCase());
    	}
    	else {
    		return path;
    	}    	
    }

    /**
     * Writes out the specified list of source paths to the specified
     * file.
     * 
     * @param classpaths
     *            List of classpaths to write to the file
     * @param file
     *            The file to write the paths to. Will be overwritten.
     * @param project
     *            The project being built.
     * @throws IOException
     *             Thrown when an I/O exception occurs.
     */
    public static void writeClasspaths(final List<IClasspathEntry> classpaths,
            final IFile file, final IProject project) throws IOException,
            CoreException {
        IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
            @Override
            public void run(IProgressMonitor monitor) throws CoreException {
                // A new file is created empty through the workspace, with its missing parent
                // folders created first.
                if (!file.exists()) {
                    createParents(file.getParent());
                    file
                            .create(new ByteArrayInputStream(new byte[0]),
                                    true, null);
                } else if (file.isReadOnly()) {
                    // A read-only file must pass validateEdit before it is overwritten. A status
                    // that is not OK aborts the write, leaving the file untouched.
                    IStatus status = ValidateEditUtil
                            .validateEdit(new IFile[] { file });
                    if (!status.isOK()) {
                        throw new CoreException(status);
                    }
                }
                Writer writer = null;
                try {
                    try {
                        // The contents are written with java.io straight to the file's location,
                        // bypassing the workspace. The empty create above only makes the file
                        // exist as a resource. Because of this, readClasspaths refreshes the file
                        // before reading it.
                        writer = new FileWriter(file.getRawLocation().toFile());
                        int i = 0;
                        for (IClasspathEntry entry : classpaths) {
                            // Lines have the form KEY<i>=value. For example, entry 0 gives
                            // "CLASSPATH_ENTRY0=src", and its second inclusion pattern gives
                            // "INCLUDES_PATTERN01=...". The reader ignores the digits and attaches
                            // each pattern or output line to the latest CLASSPATH_ENTRY line, so
                            // line order is what matters.
                            writePath(writer, entry.getPath(), CLASSPATH_ENTRY
                                    + i + "=", project); //$NON-NLS-1$
                            int j = 0;
                            for (IPath pattern : entry
                                    .getInclusionPatterns()) {
                                writePath(writer, pattern, INCLUDES_PATTERN + i
                                        + j++ + "=", project); //$NON-NLS-1$
                            }
                            j = 0;
                            for (IPath pattern : entry
                                    .getExclusionPatterns()) {
                                writePath(writer, pattern, EXCLUDES_PATTERN + i
                                        + j++ + "=", project); //$NON-NLS-1$
                            }
                            if (entry.getOutputLocation() != null) {
                                writePath(writer, entry.getOutputLocation(),
                                        OUTPUT_DIR + i + "=", project); //$NON-NLS-1$
                            }
                            i++;
                        }
                        writer.flush();
                    } finally {
                        if (writer != null) {
                            writer.close();
                        }
                    }
                } catch (IOException ioe) {
                    // IOException is wrapped because the runnable may only throw CoreException.
                    throw new CoreException(new Status(IStatus.ERROR,
                            "com.bea.workshop.common.builder.core", 0, ioe //$NON-NLS-1$
                                    .getLocalizedMessage(), ioe));
                }
            }
        };

        try {
            IWorkspace workspace = project.getWorkspace();
            IResourceRuleFactory factory = workspace.getRuleFactory();
            // The internal Workspace class is used to ask whether this thread already holds the
            // workspace lock, for example during a build. If it does, the runnable runs inline
            // with a null monitor and no scheduling rule. Otherwise it runs through workspace.run
            // under a rule.
            if (((Workspace) workspace).getWorkManager()
                    .isLockAlreadyAcquired()) {
                runnable.run(null);
            } else {
                // The create rule on the parent covers making the file and any missing folders.
                // The modify rule covers rewriting a file that already exists.
                ISchedulingRule rule = MultiRule.combine(factory.createRule(file
                        .getParent()), factory.modifyRule(file));
                workspace.run(runnable, rule, 0, null);
            }
        } catch (OperationCanceledException e) {
            // Cancellation is rethrown as a CoreException, so callers only see the exceptions this
            // method declares.
            throw new CoreException(new Status(IStatus.ERROR, "com.bea.workshop.common.builder.core", 0, e.getLocalizedMessage(), e)); //$NON-NLS-1$
        }
    }

    private static void createParents(IContainer parent)
            throws CoreException {
        // Recursion stops at the first container that exists. A missing container that is not a
        // folder, such as a project, fails with an error.
        if (!parent.exists()) {
            if (!(parent instanceof IFolder)) {
                throw new CoreException(new Status(IStatus.ERROR,
                        "com.bea.workshop.common.builder.core", 0, BuilderPlugin //$NON-NLS-1$
                                .getResourceString("not-a-folder"), //$NON-NLS-1$
                        null));
            }
            // Ancestors must exist before the folder itself can be created
            createParents(parent.getParent());
            ((IFolder) parent).create(true, true, null);
        }
    }

    private static void writePath(Writer writer, IPath path, String prefix,
            IProject project) throws IOException {
        writer.write(prefix);
        // A path inside the project is written without its project segment. For example, in
        // project /P, /P/src is written as "src", and parsePath turns it back into /P/src. Other
        // paths are written whole.
        if (project.getFullPath().isPrefixOf(path)) {
            writer.write(path.removeFirstSegments(1).toPortableString());
        } else {
            writer.write(path.toPortableString());
        }
        writer.write("\n"); //$NON-NLS-1$
    }

    /**
     * Returns a list of classpath entries contained in the filename
     * specified by input. If the specified file doesn't exist, an empty
     * list will be returned.
     * 
     * @param file
     *            The file to read classpaths from
     * @param project
     *            The project being built.
     * @return A list of source classpath entries read from the file.
     * @throws IOException
     *             Thrown when an I/O exception occurs.
     */
    public static List<IClasspathEntry> readClasspaths(IFile file,
            IProject project) throws IOException {
        List<IClasspathEntry> classpaths = new ArrayList<IClasspathEntry>();
        if (!file.exists()) {
            return classpaths;
        }
        LineNumberReader reader = null;

        // Errors can be recorded in markers
        try {
            // Old problem markers are cleared first, so the warnings reflect only the current
            // contents.
            file.deleteMarkers("com.bea.workshop.common.builder.core.problem", true, //$NON-NLS-1$
                    IResource.DEPTH_ZERO);
        } catch (CoreException ce) {
            // Ignore all marker deletion problems
        }

        try {
            try {
                // The refresh is needed because writeClasspaths writes outside the workspace.
                // Without it, getContents may see the resource as out of sync.
                file.refreshLocal(IResource.DEPTH_ZERO, null);
                reader = new LineNumberReader(
                        new InputStreamReader(file.getContents()));
            } catch (CoreException ce) {
                LoggingService.logException(BuilderPlugin.getDefault(), ce);
                return classpaths;
            }

            List<String> includes = new ArrayList<String>();
            List<String> excludes = new ArrayList<String>();
            String outputDirPath = null;
            String classpath = null;
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.startsWith(CLASSPATH_ENTRY)) {
                    // This finishes the previous entry before a new one starts. On the first
                    // CLASSPATH_ENTRY line the entry is still null, so nothing is added. Any
                    // pattern or output lines read before that line are discarded by the clears
                    // below.
                    createIClasspathEntry(classpaths, classpath, includes,
                            excludes, outputDirPath, project);
                    // Reset variables
                    classpath = null;
                    includes.clear();
                    excludes.clear();
                    outputDirPath = null;

                    // The value is everything after the first '='. A line with no '=' keeps the
                    // whole line as its value, because indexOf returns -1.
                    classpath = line.substring(line.indexOf('=') + 1);
                } else if (line.startsWith(INCLUDES_PATTERN)) {
                    includes.add(line.substring(line.indexOf('=') + 1));
                } else if (line.startsWith(EXCLUDES_PATTERN)) {
                    excludes.add(line.substring(line.indexOf('=') + 1));
                } else if (line.startsWith(OUTPUT_DIR)) {
                    outputDirPath = line.substring(line.indexOf('=') + 1);
                } else {
                    // Issue a warning marker for the invalid entry in the
                    // source paths file
                    try {
                        IMarker marker = file
                                .createMarker("com.bea.workshop.common.builder.core.problem"); //$NON-NLS-1$
                        marker.setAttribute(IMarker.SEVERITY,
                                IMarker.SEVERITY_WARNING);
                        marker
                                .setAttribute(
                                        IMarker.MESSAGE,
                                        BuilderPlugin
                                                .getString(
                                                        "invalid-entry-in-src-paths-file", line, file.getFullPath())); //$NON-NLS-1$
                    } catch (CoreException ce) {
                        // Ignore all marker problems
                    }
                }
            }
            // This adds the last entry, which no following CLASSPATH_ENTRY line flushes. An empty
            // file yields an empty list.
            createIClasspathEntry(classpaths, classpath, includes, excludes,
                    outputDirPath, project);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return classpaths;
    }

    private static void createIClasspathEntry(List<IClasspathEntry> classpaths,
            String classpath, List<String> includesPatterns,
            List<String> excludesPatterns, String outputDir, IProject project) {
        // A null path means no entry has started yet.
        if (classpath == null) {
            return;
        }
        IPath outputPath = null;
        if (outputDir != null) {
            outputPath = parsePath(outputDir, project);
        }
        // Every entry read back is a source entry, whatever kind was written.
        classpaths.add(JavaCore.newSourceEntry(parsePath(classpath, project),
                getPaths(includesPatterns), getPaths(excludesPatterns),
                outputPath));
    }

    /**
     * Returns the IPath for the specified path. If the path is
     * relative, it is taken to be relative to the specified project.
     * 
     * @param pathStr
     *            The path to parse
     * @param project
     *            The project being built.
     * @return The IPath that has been parsed from the path argument
     */
    private static IPath parsePath(String pathStr, IProject project) {
        IPath path = org.eclipse.core.runtime.Path.fromOSString(pathStr);

        if (!path.isAbsolute()) {
            return project.getFullPath().append(path);
        }

        return path;
    }

    /**
     * Returns array of IPaths from the array of String paths passed in.
     * Maintains ordinal correspondence between each element in the
     * list and the resulting array.
     */
    private static IPath[] getPaths(List<String> pathStrs) {
        // Patterns are parsed as they stand and are not resolved against the project.
        IPath[] paths = new IPath[pathStrs.size()];
        for (int i = 0; i < pathStrs.size(); i++) {
            paths[i] = org.eclipse.core.runtime.Path
                    .fromOSString(pathStrs.get(i));
        }

        return paths;
    }

    /**
     * Checks whether the given project has the builder specified in
     * its build spec.
     * 
     * @param project
     *            The project whose build spec will be checked.
     * @return Whether the project had the specified builder.
     */
    public static boolean hasBuilder(IProject project, String builderId)
            throws CoreException {
        // A null project has no builders. A closed or missing project makes getDescription throw a
        // CoreException.
        if (project == null) {
            return false;
        }

        IProjectDescription desc = project.getDescription();
        ICommand[] commands = desc.getBuildSpec();
        for (ICommand command : commands) {
            if (command.getBuilderName().equals(builderId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the builder to the project's build spec, if it doesn't
     * already exist. Places the new builder before the postBuilder or
     * after the preBuilder, whichever was found last; otherwise at the
     * start of the build spec. Calls
     * <code>project.setDescription(desc, null)</code> when the builder
     * is added.
     * 
     * @param project
     *            The project whose build spec will be changed.
     * @param builderToAdd
     *            Builder to add to the build spec
     * @param postBuilder
     *            May be <code>null</code>. Builder to place the
     *            builderToAdd before.
     * @param preBuilder
     *            May be <code>null</code>. Builder to place the
     *            builderToAdd after.
     * @return Whether the builderToAdd was newly added to the build
     *         spec.
     */
    public static boolean augmentBuildSpec(IProject project,
            String builderToAdd, String postBuilder, String preBuilder)
            throws CoreException {
        IProjectDescription desc = project.getDescription();
        ICommand[] commands = desc.getBuildSpec();

        boolean hasPostBuilder = false;
        boolean hasPreBuilder = false;
        boolean addedBuilder = false;

        // Only the last of postBuilder or preBuilder found in the spec decides the placement. For
        // example, [Pre, Post] places the new builder before Post.
        for (ICommand command : commands) {
            if (command.getBuilderName().equals(builderToAdd)) {
                // The builder is already present, so nothing is written and false is returned.
                return false;
            } else if (postBuilder != null
                    && command.getBuilderName().equals(postBuilder)) {
                hasPostBuilder = true;
                hasPreBuilder = false;
            } else if (preBuilder != null
                    && command.getBuilderName().equals(preBuilder)) {
                hasPreBuilder = true;
                hasPostBuilder = false;
            }
        }

        ICommand builderCmd = desc.newCommand();
        builderCmd.setBuilderName(builderToAdd);

        ICommand[] newCommands = new ICommand[commands.length + 1];
        if (hasPostBuilder || hasPreBuilder) {
            int i = 0;
            for (ICommand command : commands) {
                // For example, with postBuilder Post, [A, Post, B] becomes [A, New, Post, B]. With
                // preBuilder Pre, [A, Pre, B] becomes [A, Pre, New, B].
                if (hasPostBuilder) {
                    if (!addedBuilder && command.getBuilderName().equals(postBuilder)) {
                        newCommands[i++] = builderCmd;
                        addedBuilder = true;
                    }
                    newCommands[i++] = command;
                } else {
                    newCommands[i++] = command;
                    if (!addedBuilder && command.getBuilderName().equals(preBuilder)) {
                        newCommands[i++] = builderCmd;
                        addedBuilder = true;
                    }
                }
            }
        } else {
            // When neither neighbour is found, the builder goes first.
            System.arraycopy(commands, 0, newCommands, 1, commands.length);
            newCommands[0] = builderCmd;
            addedBuilder = true;
        }

        desc.setBuildSpec(newCommands);
        project.setDescription(desc, null);

        return addedBuilder;
    }

    /**
     * Remove the builder from the project's build spec, if it already
     * exists. If there is an IProjectDescription difference, calls
     * <code>project.setDescription(desc, null)</code>
     */
    public static void removeFromBuildSpec(IProject project, String builderId)
            throws CoreException {

        IProjectDescription desc = project.getDescription();
        ICommand[] commands = desc.getBuildSpec();
        boolean hasBuilder = false;

        for (ICommand command : commands) {
            if (command.getBuilderName().equals(builderId)) {
                hasBuilder = true;
                break;
            }
        }

        if (hasBuilder) {
            ICommand[] newCommands = new ICommand[commands.length - 1];
            int i = 0;
            for (ICommand command : commands) {
                if (!command.getBuilderName().equals(builderId)) {
                    newCommands[i++] = command;
                }
            }
            desc.setBuildSpec(Arrays.copyOf(newCommands, i));
            project.setDescription(desc, null);
        }
    }

    /**
     * Replaces the old builder with the new builder in the project's
     * build spec, if the old builder exists. If there is an
     * IProjectDescription difference, calls
     * <code>project.setDescription(desc, null)</code>
     */
    public static void replaceBuilder(IProject project, String oldBuilderId,
            String newBuilderId) throws CoreException {

        IProjectDescription pdesc = project.getDescription();
        ICommand[] oldBuildSpec = pdesc.getBuildSpec();
        List<ICommand> newBuildSpec = new ArrayList<ICommand>();
        int oldBuilderIndex = -1;
        boolean hasNewBuilder = false;

        for (int i = 0; i < oldBuildSpec.length; i++) {
            ICommand command = oldBuildSpec[i];
            // The old builder is dropped from the list, and its first index is kept so the new
            // builder can take its place. For example, [A, Old, B] becomes [A, New, B].
            if (command.getBuilderName().equals(oldBuilderId)) {
                if (oldBuilderIndex < 0) {
                    oldBuilderIndex = i;
                }
            } else {
                if (command.getBuilderName().equals(newBuilderId)) {
                    hasNewBuilder = true;
                }
                newBuildSpec.add(command);
            }
        }

        // The description is written only when the old builder was found.
        if (oldBuilderIndex >= 0) {
            // If the new builder is already present, the old one is only removed and nothing takes
            // its slot.
            if (!hasNewBuilder) {
                ICommand builderCmd = pdesc.newCommand();
                builderCmd.setBuilderName(newBuilderId);
                newBuildSpec.add(oldBuilderIndex, builderCmd);
            }

            pdesc.setBuildSpec(newBuildSpec.toArray(new ICommand[newBuildSpec
                    .size()]));
            project.setDescription(pdesc, null);
        }
    }
}
