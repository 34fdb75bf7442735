/*
 * Keeps warning and error counts, a processing time and an in-memory log for one processing run.
 * Each instance attaches a WriterAppender to a logger, and that appender writes into a byte buffer
 * that getLogMessage returns as text. After destroy or finalize detach the appender, every
 * accessor except isValid throws IllegalStateException. A static directory path, when set, makes
 * the next constructor load log4j.properties from it and then clear it.
 */
package com.bravivex.portfolioprecision.io;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;

/**
 * Maintains error and warning counters and a log for processing
 */
public class ProcessingInfo {

    /**
     * Directory holding a log4j.properties file, consumed and reset to null by the next
     * constructor.
     */
    private static String log4jConfigPath;

    static {
        log4jConfigPath = null;
    }

    private int warnings = 0;
    private int errors = 0;
    private double processingTime;
    private ByteArrayOutputStream output;
    private Logger log;
    private WriterAppender appender;
    // Cleared once the instance has been destroyed or finalized
    private boolean valid_ = true;

    public ProcessingInfo() {
        this(new PatternLayout());
    }

    public ProcessingInfo(Layout layout) {
        this(layout, null);
    }

    public ProcessingInfo(Logger logger) {
        this(new PatternLayout(), logger);
    }

    /**
     * When no logger is given, a fresh one is named after this class plus the current time in
     * milliseconds. It is therefore a child of the class logger and inherits the level set below.
     */
    public ProcessingInfo(Layout layout, Logger logger) {
        log = logger;
        output = new ByteArrayOutputStream();
        loadLog4jConfig();
        appender = new WriterAppender(layout, output);
        if (log == null) {
            log = Logger.getLogger(ProcessingInfo.class.getName() + "." + System.currentTimeMillis());
        }
        log.addAppender(appender);
        {
            Logger classLogger = LogManager.getLogger(getClass());
            // INFO is set only if nothing else set a level, so levels from a loaded configuration
            // are kept.
            if (classLogger.getLevel() == null) {
                classLogger.setLevel(Level.INFO);
            }
        }
    }

    public boolean hasErrorsOrWarnings() {
        validityCheck();
        return warnings > 0 || errors > 0;
    }

    public int getErrors() {
        validityCheck();
        return errors;
    }
    @SuppressFBWarnings
    public String getLogMessage() {
        validityCheck();
        return output.toString();
    }

    public double getProcessingTime() {
        validityCheck();
        return processingTime;
    }

    /**
     * @return the warnings
     */
    public int getWarnings() {
        validityCheck();
        return warnings;
    }

    public void setErrors(int count) {
        validityCheck();
        errors = count;
    }

    public void setProcessingTime(double time) {
        validityCheck();
        processingTime = time;
    }

    /**
     * @param count the warnings to set
     */
    public void setWarnings(int count) {
        validityCheck();
        warnings = count;
    }

    public Logger getLogger() {
        validityCheck();
        return log;
    }

    @Override
    public String toString() {
        validityCheck();
        return "Errors: " + errors + ", Warnings: " + warnings;

    }

    /**
     * Throws if already destroyed, so it can run only once per instance.
     */
    public void destroy() {
        validityCheck();
        reset();
    }

    @Override
    protected void finalize() {
        reset();
    }

    private void reset() {
        if ((log != null) && (appender != null)) {
            log.removeAppender(appender);
        }
        appender = null;
        output = null;
        log = null;
        valid_ = false;
    }

    public boolean isValid() {
        return valid_;
    }

    private void validityCheck() {
        if (!valid_) {
            throw new IllegalStateException("processing info is invalid");
        }
    }

    /**
     * The path is cleared even when reading fails, and configure then runs with whatever
     * properties were loaded, possibly none.
     */
    private void loadLog4jConfig() {
        if (log4jConfigPath != null) {
            Properties props = new Properties();
            try {
                try (FileInputStream fis = new FileInputStream(log4jConfigPath + File.separatorChar + "log4j.properties")) {
                    props.load(fis);
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(ProcessingInfo.class).error(ex);
            } catch (IOException ex) {
                Logger.getLogger(ProcessingInfo.class).error(ex);
            } finally {
                log4jConfigPath = null;
            }
            PropertyConfigurator.configure(props);
        }
    }

    public static void setLog4jConfigPath(String path) {
        log4jConfigPath = path;
    }
}
