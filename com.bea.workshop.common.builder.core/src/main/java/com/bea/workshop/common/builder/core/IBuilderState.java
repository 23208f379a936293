package com.bea.workshop.common.builder.core;

/**
 * A placeholder interface for an object that maintains any tracking
 * information an incremental builder needs to support its incremental
 * build operation.
 */
public interface IBuilderState {}
