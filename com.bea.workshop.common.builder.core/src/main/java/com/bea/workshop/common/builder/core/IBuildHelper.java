package com.bea.workshop.common.builder.core;

/**
 * This interface defines common methods for builder helper classes.
 * Builder helper classes can be used to offload part of the builder's
 * work into a separate unit.
 * <p>
 * A helper can be used as a {@link IFullBuilder},
 * {@link IIncrementalBuilder} or {@link ICleaner}.
 */
public interface IBuildHelper {
    /**
     * Returns the progress size used for the builder's progress monitor
     * while this helper is working.
     * 
     * @return Progress size for the helper's work.
     */
    int getProgressSize();
    
    /**
     * Returns the text shown in the builder's progress monitor while
     * the helper is executing.
     *  
     * @return The string displayed by the builder monitor when 
     * the helper is about to begin.
     */
    public String getBeginResource();
}
