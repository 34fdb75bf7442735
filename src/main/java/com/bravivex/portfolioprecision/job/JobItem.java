package com.bravivex.portfolioprecision.job;

/**
 * Marker interface to allow batch processing of individual
 * subvalues within a workspace.
 *
 */
public interface JobItem {
}
