/*
 * Declares what a processor offers: three process overloads that take a property set and a
 * Workspace, with an optional ProcessingInfo and current-job properties, and may fail with
 * DAOProcessingException. It also declares a boolean preProcess step, queries that describe the
 * property names accepted and their types and descriptions, error and warning counts, a logger
 * setter, the created WorkspaceElement list, and roll-back support.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.io.ProcessingInfo;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public interface DAOProcessor {

    void process(Properties daoProps, Workspace ws) throws DAOProcessingException;

    void process(Properties daoProps, Workspace ws, ProcessingInfo processingInfo) throws DAOProcessingException;

    void process(Properties daoProps, Workspace ws, ProcessingInfo processingInfo, Properties curJobProps)
            throws DAOProcessingException;


    /**
     * Unlike the process overloads, it declares no checked exception and reports its outcome as a
     * boolean.
     */
    boolean preProcess(Properties daoProps, Workspace ws, ProcessingInfo processingInfo);

    Set<String> getOptionalProperties();

    Set<String> getRequiredProperties();

    Set<String> getDeprecatedProperties();

    Set<String> getOptimizerOnlyProperties();

    Set<?> getGeneratedFiles();

    Set<String> getResourceProperties();

    DAOPropertyType getPropertyType(String propertyName);

    String getPropertyDescription(String propertyName);

    int getErrorCount();

    int getWarningCount();

    void setTargetLogger(Logger processorLogger);

    List<WorkspaceElement> getCreatedObjects();

    boolean supportsRollBack();

    void rollBack();
}
