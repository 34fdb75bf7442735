package com.bravivex.portfolioprecision;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Named, typed properties attached to a group.
 */
public class GroupProperties {
    public static final class Property {

        /**
         * Must stay above the Property constants. Static fields initialize in text order, and the
         * constructor registers each constant in this map.
         */
        private static TreeMap<String, Property> nameMap_ = Maps.newTreeMap();

        public static final Property FACTOR_LIBRARY_HEADER = new Property("factor-library-header", String.class);
        public static final Property FACTOR_LIBRARY_HEADER_DELIMITER = new Property("factor-library-header-delimiter", String.class);

        private final String name_;
        private final Class<?> valueClass_;

        private Property(String v, Class<?> valueClass) {
            name_ = v;
            valueClass_ = valueClass;

            // A property with a null name or class is not registered, so valueOf can't find it.
            if(name_ != null && valueClass_ != null) {
                if(nameMap_.containsKey(name_)) {
                    // property names must be unique
                    throw new IllegalArgumentException("Duplicate Property "+ name_);
                }
                else {
                    // register the property so it can be looked up by name
                    nameMap_.put(name_, this);
                }
            }
        }

        /**
         * Returns the property name.
         */
        @Override
        public String toString() {
            return name_;
        }

        public Class<?> getValueClass() {
            return valueClass_;
        }

        public Object parseValueObject(String s) throws ParseException {
            Object obj = null;
            // Dispatch is on the exact value class. Double.valueOf and Integer.valueOf throw
            // NumberFormatException, not ParseException, for bad text. Boolean.valueOf returns
            // false for anything but "true", ignoring case.
            if(valueClass_ == String.class) {
                obj = s;
            }
            else if(valueClass_ == Double.class) {
                obj = Double.valueOf(s);
            }
            else if(valueClass_ == Integer.class) {
                obj = Integer.valueOf(s);
            }
            else if(valueClass_ == Boolean.class) {
                obj = Boolean.valueOf(s);
            }
            else if(valueClass_ == Unit.class) {
                obj = Unit.valueOf(s);
            }
            else {
                throw new ParseException("Unknow property value class " + valueClass_, 0);
            }
            return obj;
        }

        public static Property valueOf(String s) {
            // Returns null for an unregistered name.
            return nameMap_.get(s);
        }
    }

    private Map<Property, Object> props = null;

    /**
     * Creates the properties from a copy of the given map.
     *
     * @param m the property values
     */
    public GroupProperties(Map<Property, Object> m) {
        // The map is copied, so the caller's map and this object don't share later changes.
        props = Maps.newLinkedHashMap(m);
    }

    public GroupProperties() {
        props = Maps.newLinkedHashMap();
    }

    /**
     * This method allows users to empty the property list.
     */
    public void clear() {
        props.clear();
    }

    /**
     * This method allows setting property values. The key is not allowed to be null.
     * The value is not allowed to be null, and a Double value may not be NaN or infinite.
     * The value must be of a class that matches the class found
     * in the value class field of the key. The only exception to this rule is that a property
     * of String type may be associated with a WorkspaceElement value, in which case the name of
     * the WorkspaceElement is stored.
     *
     * @param p the property key
     * @param o the property value
     */
    public void setProperty(Property p, Object o) {
        if(p == null) {
            throw new IllegalArgumentException("property key can't be null");
        }
        if(o == null) {
            throw new IllegalArgumentException("property value can't be null");
        }

        // check for invalid doubles.
        if((o instanceof Double) && (Double.class.isAssignableFrom(p.getValueClass()))) {
            Double val = (Double)o;

            if(Double.isNaN(val)) {
                throw new IllegalArgumentException("property value can't be NaN");
            }
            else if(Double.isInfinite(val)) {
                throw new IllegalArgumentException("property value can't be Infinite");
            }
        }

        // check for valid classes
        if(o.getClass() == p.getValueClass()) {
            props.put(p, o);
        }
        else if((o instanceof WorkspaceElement) && (p.getValueClass() == String.class)) {
            String id = ((WorkspaceElement)o).getIdentity();
            props.put(p, id);
        }
        else {
            throw new IllegalArgumentException("invalid type for property " + p.toString() + " " + o.toString());
        }
    }

    public Object getProperty(Property p) {
        return props.get(p);
    }

    /**
     * Returns the keys of the properties that are set.
     *
     * @return the property keys
     */
    public Set<Property> getPropertyKeys() {
        // The returned set is a live view of the stored keys.
        return props.keySet();
    }
}
