/*
 * Converts a workspace Strategy into the stored strategy model: options, local universe, objective
 * terms, objectives that refer to the converted terms with weights and positions, and constraints
 * with their order and hierarchy priority. Terms are converted once and kept in a map, so every
 * objective refers to the same converted term object rather than a fresh conversion.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.model.strategy.ElementType;
import com.axioma.model.strategy.LocalUniverse;
import com.axioma.model.strategy.ObjectiveTerm;
import com.axioma.model.strategy.ObjectiveTermValue;
import com.axioma.model.strategy.Strategy;
import com.axioma.model.strategy.StrategyOptions;
import com.bravivex.portfolioprecision.ActionSet;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.optimization.Constraint;
import com.bravivex.portfolioprecision.optimization.ConstraintHierarchy;
import com.bravivex.portfolioprecision.optimization.Objective;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

public class StrategyToDatabase {

    /**
     * Converts a 6x strategy into its 7x model form.
     */
    public Strategy convertStrategyTo7x(final com.bravivex.portfolioprecision.optimization.Strategy stg, final boolean isSaveStrategyWithReference) {
        Strategy stg7x = new Strategy(stg.getIdentity(), stg.getDescription(), new LocalDate(stg.getDate()));

        // The StrategyOptions constructor takes grandfathering, shorting, crossover, round lots,
        // compliance and hierarchy-enabled in that order.
        StrategyOptions stgOptions7x = new StrategyOptions(stg.isAllowGrandfathering(), stg.isAllowShorting(),
                stg.isAllowCrossover(), stg.isIgnoreRoundLots(), stg.isIgnoreCompliance(),
                stg.getConstraintHierarchy().isEnabled());

        stg7x.setOptions(stgOptions7x);

        convertLocalUniverseTo7x(stg, stg7x);

        //objective terms
        Set<ObjectiveTerm> objTerms7x = new LinkedHashSet<>();
        //general map of 6x server objTerm to 7x objective terms.
        Map<com.bravivex.portfolioprecision.optimization.ObjectiveTerm, ObjectiveTerm> map = new LinkedHashMap<>();

        ObjectivesToDatabase objHandler = new ObjectivesToDatabase();

        for (com.bravivex.portfolioprecision.optimization.ObjectiveTerm objTerm : stg.getObjectiveTerms()) {
            ObjectiveTerm objTerm7x = objHandler.convertObjectiveTermTo7x(objTerm);
            //generic objective term
            objTerms7x.add(objTerm7x);

            //insert objTerm, ObjectiveTerm
            map.put(objTerm, objTerm7x);
        }
        stg7x.addObjectiveTerms(objTerms7x);
        Objective activeObj = stg.getActiveObjective();

        //objectives in the workflow
        Set<com.axioma.model.strategy.Objective> objectives = new LinkedHashSet<>();

        //create the objectives, each referencing its converted objective terms with their weights
        for (Objective obj : stg.getObjectives()) {
            // Only the objective equal to the strategy's active objective is stored as active.
            boolean isActive = obj.equals(activeObj);
            // The target type is matched by the string form of the workspace target.
            com.axioma.model.strategy.Objective.TargetType targetType = com.axioma.model.strategy.Objective.TargetType.getTarget(obj.getTarget().toString());

            Set<ObjectiveTermValue> objTermValSet = new LinkedHashSet<>();
            // Position is the term's index within this objective and restarts at 0 for each
            // objective; e.g. terms [T1, T2] get positions 0 and 1.
            int position = 0;
            for (com.bravivex.portfolioprecision.optimization.ObjectiveTerm objTerm : obj.getObjectiveTerms()) {
                ObjectiveTerm objTerm7x = map.get(objTerm);
                Double weight = obj.getObjectiveTermWeight(objTerm);
                ObjectiveTermValue val = new ObjectiveTermValue(objTerm7x, weight, position);
                objTermValSet.add(val);
                position++;
            }

            com.axioma.model.strategy.Objective obj7x = new com.axioma.model.strategy.Objective(obj.getIdentity(), targetType, objTermValSet, isActive);
            objectives.add(obj7x);
        }
        stg7x.addObjectives(objectives);

        // Constraint positions count from 0 in the order the strategy returns its constraints; the
        // hierarchy priority is passed through as given.
        int position = 0;

        ConstraintHierarchy hierarchy = stg.getConstraintHierarchy();
        ConstraintsToDatabase constHandler = new ConstraintsToDatabase();

        for (Constraint con : stg.getConstraints()) {
            Integer priority = hierarchy.getPriority(con);
            com.axioma.model.strategy.Constraint con7x = constHandler.convertConstraint(con, isSaveStrategyWithReference, position, priority);
            position++;
            stg7x.addConstraint(con7x);
        }

        return stg7x;
    }

    /**
     * Keeps entry order and maps each element class to an ElementType; an element of any other
     * class gets a null type.
     */
    private void convertLocalUniverseTo7x(final com.bravivex.portfolioprecision.optimization.Strategy stg, final Strategy stg7x) {
        LocalUniverse lu7x = new LocalUniverse();
        ElementType elementType;
        for (ActionSet.Entry entry : stg.getLocalUniverse().getActionEntries()) {
            elementType = null;
            WorkspaceElement ele = entry.getElement();

            if (ele instanceof AssetSet) {
                elementType = ElementType.SET;
            } else if (ele instanceof Asset) {
                elementType = ElementType.ASSET;
            } else if (ele instanceof Group) {
                //user attributes + benchmarks.
                elementType = ElementType.GROUP;
            } else if (ele instanceof Metagroup) {
                //custom classifications
                elementType = ElementType.METAGROUP;
            }

            // isInclude decides the stored action; every entry that is not an include is saved as
            // EXCLUDE.
            LocalUniverse.ActionType actionType = entry.isInclude() ? LocalUniverse.ActionType.INCLUDE : LocalUniverse.ActionType.EXCLUDE;

            LocalUniverse.Entry localEntry = new LocalUniverse.Entry(entry.getElement().getIdentity(), elementType, actionType);

            lu7x.includeExcludeEntry(localEntry);
        }

        stg7x.setLocalUniverse(lu7x);
    }
}
