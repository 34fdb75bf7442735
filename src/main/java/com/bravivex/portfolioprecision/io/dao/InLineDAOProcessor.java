/*
 * Base for DAO processors whose input resources are held in memory as byte arrays keyed by id,
 * rather than read from files. A caller hands over the map through setResources, and subclasses
 * then open each resource by id through getInputStream. validateProperties checks a Properties set
 * against the types and required names that the superclass holds, and throws a
 * DAOProcessingException at the first problem it finds. The static addHttpAuthenticationProps
 * copies the HTTP authentication settings from one Properties set into another.
 */
package com.bravivex.portfolioprecision.io.dao;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class InLineDAOProcessor extends AbstractDAOProcessor {

   /**
    * Stays null until setResources is called, and getInputStream returns null for every id while
    * it is null.
    */
   private Map<String, byte[]> resources = null;


   public InLineDAOProcessor(Map<String, DAOPropertyType> propertyTypes,
                             Map<String, String> requiredProperties,
                             Map<String, String> resourceProperties,
                             Map<String, String> optionalProperties) {
       // Delegates with an empty set of removed properties.
       this(propertyTypes, requiredProperties, resourceProperties, optionalProperties,new HashSet<String>());
   }


   public InLineDAOProcessor(
                             Map<String, DAOPropertyType> propertyTypes,
                             Map<String, String> requiredProperties,
                             Map<String, String> resourceProperties,
                             Map<String, String> optionalProperties, Set<String> removedProperties) {
      super(propertyTypes, requiredProperties, resourceProperties, optionalProperties, removedProperties);
   }


   /**
    * Keeps the given map itself, so later changes to that map are seen by getInputStream.
    */
   public void setResources(Map<String, byte[]> resources) { this.resources = resources;}

   /**
    * Returns null when no resources are set or the id is absent; otherwise it returns a new stream
    * positioned at the start of the stored bytes.
    */
   protected InputStream getInputStream(String id) {
      if (resources == null) { return null;}

      Object value = resources.get(id);
      if (value == null) { return null;}

      // Each call makes a new stream over the same array, so two callers reading one id don't
      // disturb each other's position.
      InputStream is = null;
      is = new ByteArrayInputStream((byte[]) value);

      return is;
   }


   /**
    * Validates the properties: deprecated properties are removed, provider specific ones are skipped,
    * every other property must be supported and have a valid value, and all required properties
    * must be present.
    */
   @Override
   public void validateProperties(Properties props) throws DAOProcessingException {
      // remove the deprecated from the set - not require them

      props.keySet().removeAll(getDeprecatedProperties());

      // Deprecated keys were removed from props just above, which also changes the caller's
      // object.
      Set<String> reqProps = getRequiredProperties();
      // Works on a copy so that removing names does not alter the set that getRequiredProperties
      // returned.
      Set<String> unprocessedReqProps = new HashSet<String>(reqProps);

      Enumeration<?> propNames = props.propertyNames();
      while (propNames.hasMoreElements()) {
         String prop = (String) propNames.nextElement();
         // Keys with the "provider-" prefix are neither type-checked nor counted toward the
         // required set.
         if (prop.startsWith("provider-")) {
            // these are provider specific properties which are ignored
            continue;
         }

         // A name with no registered type is rejected, and the loop stops at the first failure,
         // leaving the rest unchecked.
         if (getPropertyType(prop) == null) {
            throw new DAOProcessingException("unsupported property \"" + prop + "\"");
         }

         // The raw string value is checked; a value of "yes" for a TrueXorFalse type, for example,
         // fails here.
         if (!getPropertyType(prop).isValidPropertyValue(props.getProperty(prop))) {
            throw new DAOProcessingException("invalid value \"" + props.getProperty(prop) + "\" for property \"" + prop + "\"");
         }

         // Removing a name that is not required changes nothing.
         unprocessedReqProps.remove(prop);
      }

      if (!unprocessedReqProps.isEmpty()) {
         // With "a" and "b" missing, this gives: missing required properties: "a", "b". The order
         // follows HashSet iteration.
         StringBuffer msg = new StringBuffer("missing required properties: ");
         Iterator<String> it = unprocessedReqProps.iterator();
         // The first name is written without the leading comma, and each later name adds ", "
         // before it.
         if (it.hasNext()) {
            String prop = it.next();
            msg.append("\"").append(prop).append("\"");
            while (it.hasNext()) {
               prop = it.next();
               msg.append(", ").append("\"").append(prop).append("\"");
            }
         }
         throw new DAOProcessingException(msg.toString());
      }
   }

    /**
     * Copies the non-blank http-authentication properties of daoProps into propsAddedTo.
     * @param propsAddedTo properties the values are copied to
     * @param daoProps properties of the DAO the values are read from
     */
   public static void addHttpAuthenticationProps(Properties propsAddedTo, Properties daoProps){
       // A null source leaves the target untouched.
       if (daoProps == null){
           // no dao properties to copy from, nothing to do
           return;
       }
       if (propsAddedTo == null){
           // This only lets the copying below run without null checks.
           propsAddedTo = new Properties();
       }

       //http-authentication
       String httpAuthType = daoProps.getProperty("http-authentication");
       // Null, empty and whitespace-only values are skipped, so a blank source never overwrites a
       // value already in the target, while a non-blank one such as "basic" replaces it.
       if (StringUtils.isNotBlank(httpAuthType)) {
           propsAddedTo.setProperty("http-authentication", httpAuthType);
       }

       //http-username
       String httpUser = daoProps.getProperty("http-username");
       if (StringUtils.isNotBlank(httpUser)) {
           propsAddedTo.setProperty("http-username", httpUser);
       }

       //http-password
       String httpPwd = daoProps.getProperty("http-password");
       if (StringUtils.isNotBlank(httpPwd)) {
           propsAddedTo.setProperty("http-password", httpPwd);
       }

       //http-headers
       String httpHeaders = daoProps.getProperty("http-headers");
       if (StringUtils.isNotBlank(httpHeaders)) {
           propsAddedTo.setProperty("http-headers", httpHeaders);
       }

       //http-write-verb
       String httpWriteVerb = daoProps.getProperty("http-write-verb");
       if (StringUtils.isNotBlank(httpWriteVerb)){
           propsAddedTo.setProperty("http-write-verb", httpWriteVerb);
       }

   }
}
