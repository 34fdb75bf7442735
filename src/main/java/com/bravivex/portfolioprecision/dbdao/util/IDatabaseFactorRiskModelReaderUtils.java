package com.bravivex.portfolioprecision.dbdao.util;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * Utilities interface to assist DAO in retrieving Factor Risk model data from the Axioma database.
 *
 */
public interface IDatabaseFactorRiskModelReaderUtils
{
    /**
     * Get the model names and descriptions for a user and asset universe description name and date.
     *
     * @param url
     *            database url
     * @param appUserId
     *            used to find the available exposures
     * @param description
     *            used to find exposures
     * @param date
     *            to find the available risk models for the assets loaded in the user workspace.
     * @return Map of risk model identifiers and names.
     * @deprecated Use IDatabaseFactorRiskModelReaderUtils#getFactorRiskModelNameAndDescription(IDataConnection conn, Date date)
     */
    @Deprecated
    Map<String, String> getFactorRiskModelNameAndDescription(String url, String appUserId, String description, Date date);

    /**
     * Get the model names and descriptions for a user and asset universe description name and date.
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param date
     *            to find the available risk models for the assets loaded in the user workspace.
     * @return Map of risk model identifiers and names.
     */
    Map<String, String> getFactorRiskModelNameAndDescription(IDataConnection conn, Date date);


    /**
     * Get map of models available for the type of model specified.
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param date
     *            to find the available risk models for the assets loaded in the user workspace.
     * @param closestFileDays
     *            Number of days before the date to look back
     * @return Map of risk model identifiers and names.
     */
    Map<String, String> getFactorRiskModelNameAndDescription(IDataConnection conn, Date date, int closestFileDays);

    /**
     * Get the list of models available for a user and asset universe description name and date.
     *
     * @param url
     *            database url
     * @param appUserId
     *            used to find the available exposures
     * @param description
     *            used to find exposures
     * @param date
     *            to find available factor risk models
     * @return List containing all risk models for this user and description.
     * @deprecated Use IDatabaseFactorRiskModelReaderUtils#getFactorRiskModelNamesForDate(IDataConnection conn, Date date)
     */
    @Deprecated
    Set<String> getFactorRiskModelNamesForDate(String url, String appUserId, String description, Date date);


    /**
     * Get the list of models available for a user and universe id and date.
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param date
     *            to find available factor risk models
     * @return List containing all risk models for this user and description.
     */
    Set<String> getFactorRiskModelNamesForDate(IDataConnection conn, Date date);

    /**
     * Get the list of dates for which a risk model is available from a server.
     *
     * @param url
     *            database url
     * @param appUserId
     *            used to find the available exposures
     * @param description
     *            used to find exposures
     * @param riskModelId
     *            AxiomaIdentifier for risk model.
     * @param startDate
     *            Start date for date range.
     * @param endDate
     *            End date for date range.
     * @return List to contain the dates for which a given risk model is available.
     * @deprecated Use IDatabaseFactorRiskModelReaderUtils#getFactorRiskModelDates(IDataConnection conn, String riskModelId, LocalDate startDate, LocalDate endDate)
     */
    @Deprecated
    Set<LocalDate> getFactorRiskModelDates(String url, String appUserId, String description,
            String riskModelId, LocalDate startDate, LocalDate endDate);


    /**
     * Get the list of dates for which a risk model is available from a server.
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param riskModelId
     *            MRC identifier for a risk model.
     * @param startDate
     *            Start date for date range.
     * @param endDate
     *            End date for date range.
     * @return List to contain the dates for which a given risk model is available.
     */
    Set<LocalDate> getFactorRiskModelDates(IDataConnection conn, String riskModelId, LocalDate startDate,
            LocalDate endDate);


    /**
     * Get the list of dates for which a model factor exposure is available from a server.
     *
     * @param url
     *            database url
     * @param appUserId
     *            used to find the available exposures
     * @param description
     *            used to find exposures
     * @param riskModelId
     *            AxiomaIdentifier for risk model.
     * @param factorId
     *            AxiomaIdentifier for factor.
     * @param startDate
     *            Start date for date range.
     * @param endDate
     *            End date for date range.
     * @return Set to contain the dates for which the described exposure data is available.
     * @deprecated Use IDatabaseFactorRiskModelReaderUtils#getFactorExposureDates(IDataConnection conn, String riskModelId, String factorId, LocalDate startDate, LocalDate endDate)
     */
    @Deprecated
    SortedSet<LocalDate> getFactorExposureDates(String url, String appUserId, String description,
            String riskModelId, String factorId, LocalDate startDate, LocalDate endDate);

    /**
     * Get the list of dates for which a model factor exposure is available from a server.
     *
     * @param conn
     *            The {@link IDataConnection} that defines the connection information and connections
     * @param riskModelId
     *            MRC identifier for a risk model.
     * @param exposureId
     *            Exposure identifier for asset exposure
     * @param startDate
     *            Start date for date range.
     * @param endDate
     *            End date for date range.
     * @return SortedSet to contain the dates for which the described exposure data is available.
     */
    SortedSet<LocalDate> getFactorExposureDates(IDataConnection conn, String riskModelId, String exposureId,
            LocalDate startDate, LocalDate endDate);

}
