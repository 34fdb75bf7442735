/*
 * Keeps the assets of a text source whose text equals, or differs from, a configured string, and
 * copies the matching entries into the shared text composition map. The source must be a text unit
 * group or another TextFilterAction, so filters can be chained, and only the EQ and NEQ operators
 * are accepted. Operator and value are also the "condition" and "value" properties.
 */
package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ITextGroup;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TextFilterAction extends UnaryAction {

    private FilterAction.Operator operator_;
    private String value_;
    /**
     * This whitelist is filled once in the static block, and setOperator rejects any operator not
     * in it.
     */
    private static Collection<FilterAction.Operator> validOperators_ = new HashSet<FilterAction.Operator>();

    static {        
    	validOperators_.add(FilterAction.Operator.EQ);
    	validOperators_.add(FilterAction.Operator.NEQ);
    }

    public TextFilterAction(DynamicGroup owner) {
        super(owner);
        setOperator(FilterAction.Operator.EQ);
        setValue("");
		// The superclass constructor has already picked a strategy from its placeholder source and
		// then replaced textCompositionMap_, so a text strategy is bound here to the current map.
		strat_ = new TextActionStrategy(this.textCompositionMap_);
    }

    @Override
    public void buildExpression() {
        // Picks the strategy again from the source and, for a text source, clears the map before
        // the loop below refills it.
        super.buildExpression();
        if (getSource() == null) {
            throw new IllegalArgumentException("source cannot be null");
        }
        ITextGroup g = null;
        TextFilterAction act = null;
        boolean isTextGroup = false;
        Set<Asset> assets;
        if (Group.isTextUnitGroup(getSource())) {
            g = (ITextGroup) getSource();
            assets = g.getAssets();
            isTextGroup = true;
        } else { 
        	if (getSource() instanceof TextFilterAction) {
        		act = (TextFilterAction)getSource();
        		// getAssets rebuilds the upstream filter first, so its text map is current when
        		// the loop below reads it.
        		assets = act.getAssets();
        	} else {
                throw new IllegalArgumentException("source must be of type ITextGroup or TextFilterAction");
        	}
        }
        for (Asset a : assets) {
            String v;
            if (isTextGroup) {
            	v = g.getTextComposition(a);
            } else {
            	v = act.getTextComposition(a);
            }
            boolean chkOp = false;
            if (this.operator_ == FilterAction.Operator.EQ) {
                // The comparison is exact and case-sensitive: with value "USD", EQ keeps an asset
                // reading "USD" and drops ones reading "usd" or "EUR", while NEQ keeps those two
                // instead.
                chkOp = value_.equals(v);
            } else if (this.operator_ == FilterAction.Operator.NEQ) {
            	chkOp = !value_.equals(v);
            } else {
                throw new IllegalArgumentException("invalid operator");
            }
            if (chkOp) {
            	textCompositionMap_.put(a, v);
            }
        }
    }

    public FilterAction.Operator getOperator() {
        return operator_;
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("condition", operator_.toString());
        map.put("value", value_);
        return map;
    }

    public String getValue()  {   
        return value_;		
    }

    public void setOperator(FilterAction.Operator operator) {
        referenceCheck();
        if (operator == null || !isValidOperator(operator)) {
            throw new IllegalArgumentException("invalid operator");
        }
        operator_ = operator;
        notifyDynamicGroup();
    }

    @Override
    public boolean setProperty(String prop, String value) {
        if ("condition".equalsIgnoreCase(prop)) {
            // Enum valueOf needs the exact constant name and throws IllegalArgumentException
            // otherwise; a valid name other than EQ or NEQ is then rejected by setOperator.
            setOperator(FilterAction.Operator.valueOf(value));
            return true;
        }
        if ("value".equalsIgnoreCase(prop)) {
            setValue(value);
            return true;
        }
        return false;
    }
    
    public void setValue(String value)  {
        referenceCheck();
        value_ = value;
        notifyDynamicGroup();		
    }

    private boolean isValidOperator(FilterAction.Operator operator) {
        return validOperators_.contains(operator);
    }

    @Override
	public int getSourceType() {
		return TEXT_TYPE;
	}

	@Override
    public TextFilterAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
        TextFilterAction newAction = new TextFilterAction(copyOwner);
        initCopy(newAction, copyParent);
        return newAction;
    }
    
}
