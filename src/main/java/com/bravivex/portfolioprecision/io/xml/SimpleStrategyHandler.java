/*
 * Reads a strategy element into one StrategyDTO and answers questions about it after parsing.
 * startElement records the strategy-id on STRATEGY. For OBJECTIVE_TERMS, OBJECTIVES and
 * CONSTRAINTS it hands later SAX events to a child handler that shares the same DTO, and the
 * closing STRATEGY tag resets the handler. The DTO keeps objective terms and constraints in
 * insertion-ordered maps keyed by identity and returns sorted id sets. Supported properties are
 * read by reflection from the classes stored in the DTOs.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.ObjectiveTerm;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for parsing a strategy specification (objective terms, objectives and constraints) for the frontier simple optimization.
 */
public class SimpleStrategyHandler extends WorkspaceElementHandler
{
    /**
     * Built once in the constructor and reused for every CONSTRAINTS element, so constraints from
     * repeated sections all go into the same DTO.
     */
    private SimpleConstraintHandler constraintHandler_;
    /**
     * Shared with every child handler, which fill it; the public getters at the end read from it,
     * so they only give results after parsing.
     */
    private StrategyDTO strategyDTO_ = new StrategyDTO();

    public SimpleStrategyHandler(BaseHandler bh)
    {
        super(bh);
        constraintHandler_ = new SimpleConstraintHandler(this, strategyDTO_);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        // Other end tags are ignored here; only the closing STRATEGY tag hands control back.
        if (qName.equals("STRATEGY"))
            resetHandler();
    }

    @Override
    public void startElement(
        String namespaceURI, String localName,
        String qName, Attributes atts) throws SAXException
    {
        if (qName.equals("STRATEGY")) {
            // SAX getValue returns null when the attribute is absent, so a strategy without
            // strategy-id gets a null identity.
            String id = atts.getValue("strategy-id");
            strategyDTO_.setIdentity(id);
        }
        else if (qName.equals("OBJECTIVE_TERMS")) {
            // A new objective-term handler is created for each OBJECTIVE_TERMS element, unlike the
            // reused constraint handler.
            setContentHandler(new SimpleObjectiveTermHandler(this, strategyDTO_));
        }
        else if (qName.equals("OBJECTIVES")) {
            // The active-objective attribute is passed unchanged to the objective handler and may
            // be null when absent.
            String activeObjective = atts.getValue("active-objective");
            setContentHandler(new SimpleObjectiveHandler(this, strategyDTO_, activeObjective));
        }
        else if (qName.equals("CONSTRAINTS")) {
            setContentHandler(constraintHandler_);
        }
    }

    /**
     * Holds the parsed strategy: its id, the objective terms and constraints keyed by identity,
     * and the objective chosen as active.
     */
    static class StrategyDTO
    {
        private String id;
        /**
         * Adding a term with an id that already exists replaces the value but keeps the original
         * insertion position, as LinkedHashMap does.
         */
        private Map<String, ObjectiveTermDTO> objectiveTerms_ = new LinkedHashMap<>();
        private Map<String, ConstraintDTO> constraints_ = new LinkedHashMap<>();
        private ObjectiveDTO activeObjective_;

        public void setIdentity(String id) {
            this.id = id;
        }
        public String getIdentity() {
            return id;
        }
        public void addConstraint(ConstraintDTO constraintDTO) {
            constraints_.put(constraintDTO.getIdentity(), constraintDTO);
        }
        public void addObjectiveTerm(ObjectiveTermDTO objectiveTermDTO) {
            objectiveTerms_.put(objectiveTermDTO.getIdentity(), objectiveTermDTO);
        }
        public boolean containsObjectiveTerm(String objectiveTermId) {
            return objectiveTerms_.get(objectiveTermId) != null;
        }
        public Set<String> getConstraintIds() {
            // A TreeSet copy gives sorted ids regardless of insertion order, e.g. constraints
            // added as "c2" then "a1" come back as [a1, c2]; changing the result does not affect
            // the DTO.
            Set<String> constraintIds = new TreeSet<String>();
            if (constraintIds != null) {
                constraintIds.addAll(constraints_.keySet());
            }
            return constraintIds;
        }
        public Collection<String> getActiveObjectiveTermIds() {
            // Returns an empty set when no active objective has been set; otherwise the active
            // objective's term ids, sorted.
            Set<String> objectiveTermIds = new TreeSet<String>();
            if (activeObjective_ != null) {
                objectiveTermIds.addAll(activeObjective_.getObjectiveTermIds());
            }
            return objectiveTermIds;
        }
        public void setActiveObjective(ObjectiveDTO objectiveDTO) {
            activeObjective_ = objectiveDTO;
        }
        public Collection<ConstraintProperties.Property> getSupportedPropertiesByConstraint(String frontierConstraintId) {
            ConstraintDTO constraintDTO = constraints_.get(frontierConstraintId);
            // An unknown constraint id yields a new empty list rather than null.
            if (constraintDTO == null)
                return new ArrayList<ConstraintProperties.Property>();
            return constraintDTO.getSupportedProperties();
        }
        public Class<? extends Constraint> getConstraintClass(String constraintId) {
            ConstraintDTO constraintDTO = constraints_.get(constraintId);
            return constraintDTO.getConstraintClass();
        }
        public Collection<String> getSupportedPropertiesByObjectiveTerm(String frontierObjectiveTermId) {
            ObjectiveTermDTO objectiveTermDTO = objectiveTerms_.get(frontierObjectiveTermId);
            // An unknown objective-term id likewise yields an empty list.
            if (objectiveTermDTO == null)
                return new ArrayList<String>();
            return objectiveTermDTO.getSupportedProperties();
        }
    }

    /**
     * One objective: its id, target, description and the ids of the objective terms it uses.
     */
    static class ObjectiveDTO
    {
        private String identity_;
        private String target_;
        private String description_;
        /**
         * LinkedHashSet keeps the order of first addition and silently drops a repeated term id.
         */
        private Set<String> objectiveTermIds_ = new LinkedHashSet<>();

        public ObjectiveDTO(String identity, String target, String description)
        {
            identity_ = identity;
            target_ = target;
            description_ = description;
        }

        public void addObjectiveTerm(String objectiveTermId)
        {
            objectiveTermIds_.add(objectiveTermId);
        }

        public String getIdentity()
        {
            return identity_;
        }

        public String getTarget()
        {
            return target_;
        }

        public String getDescription()
        {
            return description_;
        }

        public Collection<String> getObjectiveTermIds()
        {
            // Read-only view, so terms added later through addObjectiveTerm still show through it.
            return Collections.unmodifiableCollection(objectiveTermIds_);
        }
    }

    /**
     * Pairs an objective-term id with the class that implements it.
     */
    static class ObjectiveTermDTO
    {
        private String identity_;
        private Class<? extends ObjectiveTerm> objectiveTermClass_;

        public ObjectiveTermDTO(String identity, Class<? extends ObjectiveTerm> objectiveTermClass)
        {
            identity_ = identity;
            objectiveTermClass_ = objectiveTermClass;
        }

        public String getIdentity()
        {
            return identity_;
        }

        @Override
        public String toString()
        {
            return identity_;
        }

        @SuppressWarnings("unchecked")
        public Collection<String> getSupportedProperties()
        {
            Collection<String> supportedProperties = null;
            try {
                // Looks up a public no-argument method named getFrontierSupportedProperties on the
                // stored class and invokes it by reflection, passing the class itself as the
                // target.
                supportedProperties = (Collection<String>) objectiveTermClass_.getMethod("getFrontierSupportedProperties").invoke(objectiveTermClass_);
            }
            catch(Exception e) {
                // Any failure in the lookup or the call gives an empty list, so callers always get
                // a collection.
                supportedProperties = new ArrayList<>();
            }

            return supportedProperties;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ObjectiveTermDTO)) {
                return false;
            }
            ObjectiveTermDTO objectiveTerm2 = (ObjectiveTermDTO) obj;
            // Equality and hashCode use the identity only, so two DTOs with the same id but
            // different classes count as equal.
            return identity_.equals(objectiveTerm2.getIdentity());
        }

        @Override
        public int hashCode() {
            return identity_.hashCode();
        }
    }

    /**
     * Pairs a constraint id with the Constraint class that implements it.
     */
    static class ConstraintDTO
    {
        private String identity_;
        private Class<? extends Constraint> constraintClass;

        public ConstraintDTO(String constraintId, Class<? extends Constraint> constraintClass) {
            identity_ = constraintId;
            this.constraintClass = constraintClass;
        }

        protected String getIdentity() {
            return identity_;
        }
        protected Class<? extends Constraint> getConstraintClass() {
            return constraintClass;
        }
        @SuppressWarnings("unchecked")
        public Collection<ConstraintProperties.Property> getSupportedProperties()
        {
            Set<ConstraintProperties.Property> supportedProperties = null;
            try {
                // Invokes a public no-argument getSupportedProperties method on the constraint
                // class by reflection; any exception falls back to an empty HashSet.
                supportedProperties = (Set<ConstraintProperties.Property>) constraintClass.getMethod("getSupportedProperties").invoke(constraintClass);
            }
            catch(Exception e) {
                supportedProperties = new HashSet<>();
            }

            return supportedProperties;
        }
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ConstraintDTO)) {
                return false;
            }
            ConstraintDTO constraintDTO2 = (ConstraintDTO) obj;
            // As with objective terms, only the identity decides equality and the hash.
            return identity_.equals(constraintDTO2.getIdentity());
        }
        @Override
        public int hashCode() {
            return identity_.hashCode();
        }
    }

    /**
     * These accessors only delegate to the shared DTO.
     */
    public String getStrategyId() {
        return strategyDTO_.getIdentity();
    }

    public Collection<String> getActiveObjectiveTermIds()
    {
        return strategyDTO_.getActiveObjectiveTermIds();
    }

    public Collection<String> getConstraintIds()
    {
        return strategyDTO_.getConstraintIds();
    }

    public Collection<ConstraintProperties.Property> getSupportedPropertiesByConstraint(String frontierConstraintId)
    {
        return strategyDTO_.getSupportedPropertiesByConstraint(frontierConstraintId);
    }

    public Class<? extends Constraint> getConstraintClass(String constraintId)
    {
        return strategyDTO_.getConstraintClass(constraintId);
    }

    public Collection<String> getSupportedPropertiesByObjectiveTerm(String frontierObjectiveTermId)
    {
        return strategyDTO_.getSupportedPropertiesByObjectiveTerm(frontierObjectiveTermId);
    }
}
