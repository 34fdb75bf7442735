/*
 * Replaces ${name} placeholders in property values with values from a parameter set, and goes the
 * other way for dates by turning date parts of file URLs and names back into ${yyyymmdd}, ${yyyy}
 * and ${mm} placeholders. getSubstitutedProperties first gathers the placeholder names with
 * REGEX_PATTERN and, unless checking is turned off for the current thread through
 * replaceAllProperties_, rejects a parameter set lacking any of them. It then copies each property
 * through getSubstitutedString into a new Properties. appendDateParameters adds the yyyy, yy, mm,
 * dd and yyyymmdd parameters such placeholders refer to.
 */
package com.bravivex.portfolioprecision.io.dao;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class DAOParameters {

    /**
     * Matches "${", one or more characters that are not braces, then "}", so for "${a${b}}" only
     * the inner "${b}" is found.
     */
    private static final String REQ_PARAMS_PATTERN = "\\$\\{[^\\{\\}]+\\}";
    private final static String YEAR_PARAMETER = "yyyy";
    private final static String MONTH_PARAMETER = "mm";
    private final static String DAY_PARAMETER = "dd";


    private final static String YEAR_MONTH_DAY_PARAMETER = "yyyymmdd";

    public static final Pattern REGEX_PATTERN = Pattern.compile(REQ_PARAMS_PATTERN);

    // When false, missing parameters are not reported as an error. Kept per thread, so one
    // caller's setting does not reach a concurrent call on another thread.
    private static final ThreadLocal<Boolean> replaceAllProperties_ = ThreadLocal.withInitial(() -> Boolean.TRUE);

    private DAOParameters() {
        // Utility class
    }

    @SuppressWarnings("unchecked")
    public static Properties getSubstitutedProperties(Properties props, Properties params) {
        Collection<String> paramKeys = getPropertyKeys(params);

        // Check for missing parameters
        if (replaceAllProperties_.get()) {
            // Only placeholders that appear in values count, and the message lists every missing
            // name at once, e.g. values using ${a} and ${b} with only a supplied report [b].
            Collection<String> reqParams = getRequiredParameters(props);
            if (!paramKeys.containsAll(reqParams)) {
                Collection<String> missingParameters = new HashSet<String>(reqParams);
                missingParameters.removeAll(paramKeys);
                throw new IllegalArgumentException("Missing parameters: " + missingParameters);
            }
        }

        String propVal;
        // A new Properties is filled, so props is left unchanged; the keys come from propertyNames
        // and so include any defaults of props.
        Properties subProps = new Properties();
        for (String propKey : getPropertyKeys(props)) {
            propVal = props.getProperty(propKey);
            propVal = getSubstitutedString(params, paramKeys, propVal);

            // put the changed property val in new props
            subProps.setProperty(propKey, propVal);
        }

        return subProps;
    }

    public static String getSubstitutedString(Properties params, String text) {
        return getSubstitutedString(params, getPropertyKeys(params), text);
    }

    private static String getSubstitutedString(Properties params, Collection<String> paramKeys, String text) {
        String propVal = text;
        String paramVal, tempParamVal, paramKey;
        // Repeats whole passes because a parameter value may itself hold placeholders. Example:
        // params a="${b}x" and b="1" applied to "${a}": if b is visited before a, the first pass
        // leaves "${b}x", the check below finds ${b}, and a second pass gives "1x".
        while (propVal.contains("${")) {
            // substitute values
            for (Object element : paramKeys) {
                paramKey = (String) element;
                paramVal = params.getProperty(paramKey);

                // quoteReplacement makes "$" and "\" in the value literal, so a value such as "$5"
                // is inserted as written rather than read as a group reference.
                tempParamVal = Matcher.quoteReplacement(paramVal);
                propVal = propVal.replaceAll("\\$\\{" + paramKey + "\\}", tempParamVal);
            }

            // loop back through in case substitution was a parameter
            boolean containsAny = false;
            // Only known keys are checked, so text such as "${unknown}" ends the loop and is
            // returned with the placeholder still in it.
            for (Object element : paramKeys) {
                paramKey = (String) element;
                // check to see if any params are still present
                if (!paramKey.contains("$") && propVal.contains("${" + paramKey + "}")) {
                    containsAny = true;
                    break;
                }
            }

            // if no params are still present then stop
            if (!containsAny) {
                break;
            }
        }
        return propVal;
    }

    /**
     * Substitutes the parameters into the properties, reporting missing parameters only when
     * replaceAllProperties is true. The default behaviour is restored afterwards.
     * 
     * @param props
     * @param params
     * @param replaceAllProperties
     * @return
     */
    public static Properties getSubstitutedProperties(Properties props, Properties params, boolean replaceAllProperties) {
        // Passed through the thread-local because the two-argument overload reads it there; other
        // threads keep their own value.
        replaceAllProperties_.set(replaceAllProperties);
        Properties subprops = getSubstitutedProperties(props, params);
        replaceAllProperties_.set(Boolean.TRUE);
        return subprops;
    }

    @SuppressWarnings("unchecked")
    public static Collection<String> getRequiredParameters(Properties props) {
        Matcher regexMatcher = null;

        // A Set, so a name used several times or in several values is listed once. start()+2 and
        // end()-1 drop "${" and "}": in "p${x}q" the match spans 1 to 5, giving substring(3, 4) =
        // "x".
        Set<String> reqParams = new HashSet<String>();
        for (String value : getPropertyValues(props)) {

            regexMatcher = REGEX_PATTERN.matcher(value);
            while (regexMatcher.find()) {
                reqParams.add(value.substring(regexMatcher.start() + 2, regexMatcher.end() - 1));
            }
        }
        return reqParams;
    }

    /**
     * Collections.list copies the names into a new ArrayList, including keys inherited from
     * defaults; the unchecked cast assumes each key is a String.
     */
    public static Collection<String> getPropertyKeys(Properties props) {
        Enumeration<?> propNames = props.propertyNames();
        // COPY INTO ARRAY LIST
        return Collections.list((Enumeration<String>) propNames);
    }

    private static Collection<String> getPropertyValues(Properties props) {
        ArrayList<String> values = new ArrayList<String>();
        String propValue;
        Enumeration<?> propNames = props.propertyNames();

        while (propNames.hasMoreElements()) {
            String propName = (String) propNames.nextElement();
            propValue = props.getProperty(propName);
            values.add(propValue);
        }

        return values;
    }
    
    /**
     * Adds date parts to params and returns that same object; a null params or a null date returns
     * params untouched. Calendar.getInstance uses the default time zone. Month index 2 becomes
     * "03" because Calendar months start at 0, day 5 becomes "05", and yyyymmdd joins the year
     * with those padded parts.
     */
    public static Properties appendDateParameters(Date d, Properties params) {
        
        Calendar calendar = Calendar.getInstance();
        
        if (params == null || d == null) {
            return params;
        }
        
        calendar.setTime(d);
        
        String year = Integer.toString(calendar.get(Calendar.YEAR));
        params.put(YEAR_PARAMETER, year);
        // Drops the first two characters, so a four-digit year keeps its last two digits.
        params.setProperty("yy", year.substring(2));
        String mon = Integer.toString(calendar.get(Calendar.MONTH) + 1);
        
        if (mon.length() == 1) {
            mon = "0" + mon;
        }
        
        params.setProperty(MONTH_PARAMETER, mon);
        
        String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        if (day.length() == 1) {
            day = "0" + day;
        }
        params.setProperty(DAY_PARAMETER, day);
        
        // yyyymmdd parameter
        params.put(YEAR_MONTH_DAY_PARAMETER, year + mon + day);
        
        return params;

    }
    
    public static String getDateParameterizedUrl(String url, Date wsDate) throws URISyntaxException {
        Preconditions.checkArgument(StringUtils.isNotBlank(url), "Url to be parameterized cannot be null or empty");
        Preconditions.checkNotNull(wsDate, "Date cannot be null");
        String fileName = null;
        
        SimpleDateFormat longSdf = new SimpleDateFormat("yyyyMMdd");
        final String fullDate = longSdf.format(wsDate);
        
        // Builds "processed file name" - no extension.
        final StringBuilder buildFileName = new StringBuilder();
        buildFileName.append(FilenameUtils.getBaseName(url));
        
        fileName = buildFileName.toString();
        
        // Creates "parameterized" file name - just the base.
        final StringBuilder fileNameReplacement = new StringBuilder();
        fileNameReplacement.append("${");
        fileNameReplacement.append(YEAR_MONTH_DAY_PARAMETER);
        fileNameReplacement.append("}");
        // Only a name ending with the date is changed, but StringUtils.replace then swaps every
        // occurrence of the date in it, not just the last one.
        if (fileName.endsWith(fullDate)) {
            fileName = StringUtils.replace(fileName, fullDate, fileNameReplacement.toString());
        }
        
        // Adds file extension to "parameterized" file name.
        if (StringUtils.isNotBlank(FilenameUtils.getExtension(url))) {
            // Adds Extension
            final StringBuilder buildFileExt = new StringBuilder(fileName);
            buildFileExt.append(".");
            buildFileExt.append(FilenameUtils.getExtension(url));
            fileName = buildFileExt.toString();
        }
        
        // Generates base path.
    
        final SimpleDateFormat monthSdf = new SimpleDateFormat("MM");
        final String month = monthSdf.format(wsDate);
        boolean hasUrlScheme = false;
        
        File file = null;
    
        if (url.startsWith("file://") || url.startsWith("http://") || url.startsWith("https://")) {
            // File collapses the double slash after the scheme; it is restored at the end.
           hasUrlScheme = true;
        }
        file = new File(url);
        
        String parentFileName = file.getParentFile() !=null ? file.getParentFile().getName(): null;
    
        final SimpleDateFormat yearSdf = new SimpleDateFormat("yyyy");
        final String year = yearSdf.format(wsDate);
    
        File parentFile = file.getParentFile();
        String grandParentFileName = null;
        if (parentFile != null && parentFile.getParentFile() != null && parentFile.getParentFile().getName() != null) {
            // A grandparent named "file:" is the scheme, not a folder, so it is kept out of the
            // year check and written later as the prefix instead.
            if (!parentFile.getParentFile().getName().equals("file:")) {
                grandParentFileName = parentFile.getParentFile().getName();
            }
        }
        
        // Both folders must match; if only the month or only the year matches, neither one is
        // replaced.
        if (year.equals(grandParentFileName) && month.equals(parentFileName)) {
            // "Parameterize" Folders.
            StringBuilder monthReplacement = new StringBuilder();
            monthReplacement.append("${");
            monthReplacement.append(MONTH_PARAMETER);
            monthReplacement.append("}");
            
            parentFileName = StringUtils.replace(parentFileName, month, monthReplacement.toString());

            StringBuilder yearReplacement = new StringBuilder();
            yearReplacement.append("${");
            yearReplacement.append(YEAR_PARAMETER);
            yearReplacement.append("}");
            
            grandParentFileName = StringUtils.replace(grandParentFileName, year, yearReplacement.toString());
        }
        
        // The prefix is the path above the grandparent folder. A grandparent with no name of its
        // own (the root, or the "file:" scheme) is written itself instead.
        File pathStart = parentFile;
        
        if (parentFile!= null) {
            pathStart = parentFile.getParentFile();
        }
        
        final StringBuilder parameterizedUrl = new StringBuilder();

        if (pathStart != null) {
            if (pathStart.getParentFile() == null && StringUtils.isBlank(grandParentFileName)) {
                final String pathText = pathStart.toString();
                // Backslashes in a Windows-style path become "/" in the output.
                parameterizedUrl.append(pathText.replaceAll("\\\\", "/").replaceAll("////", "//"));
                if (parameterizedUrl.charAt(parameterizedUrl.length() - 1) != '/') {
                    parameterizedUrl.append("/");
                }
            } else if (pathStart.getParentFile() != null) {
                final String pathText = pathStart.getParentFile().toString();
                parameterizedUrl.append(pathText.replaceAll("\\\\", "/").replaceAll("////", "//"));
                if (parameterizedUrl.charAt(parameterizedUrl.length() - 1) != '/') {
                    parameterizedUrl.append("/");
                }
            }
            
        }
        // Each part is followed by "/" unless it already ends with one, so separators are not
        // doubled.
        if (StringUtils.isNotBlank(grandParentFileName)) {
            parameterizedUrl.append(grandParentFileName);
            if (parameterizedUrl.charAt(parameterizedUrl.length() - 1) != '/') {
                parameterizedUrl.append("/");
            }
        }
        
        if (StringUtils.isNotBlank(parentFileName)) {
            parameterizedUrl.append(parentFileName);
            if (parameterizedUrl.charAt(parameterizedUrl.length() - 1) != '/') {
                parameterizedUrl.append("/");
            }
        }
        
        parameterizedUrl.append(fileName);
        
        String result = parameterizedUrl.toString();
        
        // Puts back the "//" (or the "///" of a local file) after the scheme that File reduced to
        // one slash.
        if (hasUrlScheme) {
            if (result.startsWith("file:/") && !result.startsWith("file://")) {
                result = result.replaceAll("file:/", url.startsWith("file:///") ? "file:///" : "file://"); 
            }
            if (result.startsWith("http:/") && !result.startsWith("http://")) {
                result = result.replaceAll("http:/", "http://"); 
            }
            if (result.startsWith("https:/") && !result.startsWith("https://")) {
                result = result.replaceAll("https:/", "https://");
            }
            
        }

        return result;
    }

    /**
     * Applies the same ${yyyymmdd} rewrite as a URL's base name gets: "p<yyyyMMdd>" becomes
     * "p${yyyymmdd}", and a name not ending with the date comes back unchanged.
     */
    public static String getDateParameterizedIdentity(String name, Date wsDate) {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "Name to be parameterized cannot be null or empty");
        Preconditions.checkNotNull(wsDate, "Date cannot be null");
       
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String date = sdf.format(wsDate);
        
        StringBuilder nameReplacement = new StringBuilder();
        nameReplacement.append("${");
        nameReplacement.append(YEAR_MONTH_DAY_PARAMETER);
        nameReplacement.append("}");
        
        if (name.endsWith(date)) {
            name = StringUtils.replace(name, date, nameReplacement.toString());
        }
        
        return name;
    }

    /**
     * Each constant carries a text form (url, -id, -next) that toString returns and
     * getParameterizationField matches against.
     */
    public enum ParameterizationField {
        URL("url"),
        IDENTITY("-id"),
        NEXT("-next");

        private final String field;

        private ParameterizationField(String field) {
            this.field = field;
        }

        @Override
        public String toString() {
            return field;
        }

        public static List<ParameterizationField> getParameterizationFields() {
            return Lists.newArrayList(ParameterizationField.class.getEnumConstants());
        }

        /**
         * Case-insensitive match on the text form, e.g. "-ID" gives IDENTITY; null returns null,
         * and any text matching no constant throws IllegalArgumentException.
         */
        public static ParameterizationField getParameterizationField(String field) {
            if (field == null) {
                return null;
            }
            for (ParameterizationField t : getParameterizationFields()) {
                if (t.toString().equalsIgnoreCase(field)) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Cannot find [" + field + "]");
        }
    }
}
