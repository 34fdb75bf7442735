/*
 * Base for actions that transform exactly one source, either a nested action or a referenced
 * workspace element. Results go into a numeric or a text composition map, and a strategy chosen
 * from the source's type answers queries against the matching map. Changing the source switches
 * the strategy first, then validates and re-links parent and dependency links, and restores the
 * strategy if a check throws.
 */
package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.IAssetComposition;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.utils.CollectionUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

public abstract class UnaryAction extends EmptyAction {

	public static final int NUMERIC_TYPE = 0;
	public static final int TEXT_TYPE = 1;
	
	/**
	 * The type this action reports when it is another action's source; it stays NUMERIC_TYPE
	 * unless a subclass overrides getSourceType().
	 */
	protected int sourceType_ = 0;
    private Object source_;
    protected  Map<Asset, String> textCompositionMap_ = new TreeMap<Asset,String>();
    protected IActionStrategy strat_;
    
    public UnaryAction(DynamicGroup owner) {
        super(owner);
        // Starts from an empty placeholder action in the same dynamic group, which passes the
        // same-group check in setSource.
        setSource(new EmptyAction(owner));
        // Replaces the map made by the field initializer after setSource has run, so a text
        // strategy created during that call still holds the earlier map.
        textCompositionMap_= new TreeMap<Asset,String>();
    }

    @Override
    protected void addDependencies() {
        if (source_ instanceof EmptyAction) {
            addDependencies((EmptyAction) source_);
        }
        if (source_ instanceof ReferencedElement) {
            addDependencyOn((ReferencedElement) source_);
        }
    }
    
    @Override
    public void buildExpression() {
       // The strategy is picked again from the current source on every build, before the build is
       // delegated to it.
       setStrategy(this.source_);
       strat_.buildExpression();
    }
    
    @Override
    public void clearExpression() {
      strat_.clearExpression();
    }
    
    @Override
    public SortedSet<Asset> getAssets() {
    	// Every call rebuilds the whole expression, unlike getComposition and iterator, which read
    	// whatever the last build left behind.
    	buildExpression();
        return strat_.getAssets();
    }
    
    @Override
    public double getComposition(Asset asset) {
      return strat_.getComposition(asset);
    }
    
    @Override
    public Iterator<AssetValue> iterator() {
      return strat_.iterator();
    }
    
    public Iterator<Map.Entry<Asset, String>> getTextIterator() {
		return ((TextActionStrategy) strat_).getTextIterator();		
	}
    
    public String getTextComposition(Asset asset) {
      return strat_.getTextComposition(asset);      
    }
	
    public Object getSource() {
        return source_;
    }

    @Override
    public boolean isValid() {
        boolean valid = true;
        // A nested action and a workspace element can each make this invalid; a source of any
        // other kind counts as valid.
        if (source_ instanceof EmptyAction) {
            valid = ((EmptyAction) source_).isValid();
        }
        if (valid && source_ instanceof WorkspaceElement) {
            valid = ((WorkspaceElement) source_).isValid();
        }
        return valid;
    }

    @Override
    protected void removeDependencies() {
        if (source_ instanceof EmptyAction) {
            removeDependencies((EmptyAction) source_);
        }
        if (source_ instanceof ReferencedElement) {
            removeDependencyOn((ReferencedElement) source_);
        }
    }

    public void setSource(EmptyAction source) {
    	// The strategy is switched before validation so that the catch block can restore the one
    	// matching the unchanged source_ if any check throws.
    	setStrategy(source);
        try {
        	referenceCheck();
            if (source == null) {
                throw new IllegalArgumentException("Action can't be null");
            }
            if (source.getDynamicGroup() != getDynamicGroup()) {
                throw new IllegalArgumentException("Action is not in same Dynamic Group");
            }
            // The new action is attached before the old one is detached, and the old one is
            // detached only when it differs, so setting the same action again keeps its parent
            // link.
            setParent(source, this);
            if (isUsedByGroup() && source_ instanceof ReferencedElement) {
                removeDependencyOn((ReferencedElement) source_);
            }
            if (source_ instanceof EmptyAction && source_ != source) {
                setParent((EmptyAction) source_, null);
            }
            source_ = source;
        } catch (RuntimeException e) {
        	setStrategy(source_);
            throw e;
        }
        notifyDynamicGroup();
    }

    public void setSource(ReferencedElement source) {
    	setStrategy(source);
        try {
        	referenceCheck();
        	if (source == null) {
                throw new IllegalArgumentException("Element can't be null");
            }
            source.validityCheck();
            // Rejects an element that already depends on this action's dynamic group, since
            // referencing it would form a cycle.
            if (hasDependent(source)) {
                throw new IllegalArgumentException("Circular dependency detected in "+getClass().getSimpleName()+".  "+source.getIdentity()+" depends on "+getDynamicGroup().getIdentity()+".");
            }
            if (source.getWorkspace() != getDynamicGroup().getWorkspace()) {
                throw new IllegalArgumentException("Action is not in same Workspace");
            }
            // Dependency links move from the old source, whether an element or a nested action, to
            // the new element only while a group uses this action.
            if (isUsedByGroup()) {
                if (source_ instanceof ReferencedElement) {
                    removeDependencyOn((ReferencedElement) source_);
                }
                if (source_ instanceof EmptyAction) {
                    removeDependencies((EmptyAction) source_);
                }
                addDependencyOn(source);
            }
            if (source_ instanceof EmptyAction) {
                setParent((EmptyAction) source_, null);
            }
            source_ = source;            
        } catch (RuntimeException e) {
        	setStrategy(source_);
            throw e;
        }
        notifyDynamicGroup();
    }
    
    private void setStrategy(Object source) {
    	switch (getSourceType(source)) {
    	case NUMERIC_TYPE:
    		// An existing strategy of the right kind is kept, so it stays bound to the same
    		// composition map.
    		if (strat_ == null || !(strat_ instanceof NumericActionStrategy)) {
    			strat_ = new NumericActionStrategy(this.numericCompositionMap_);
    		}
    		break;
    	case TEXT_TYPE:
    		if (strat_ == null || !(strat_ instanceof TextActionStrategy)) {
    			strat_ = new TextActionStrategy(this.textCompositionMap_);
    		}
    		break;
    	// Reached only when a UnaryAction source reports a type other than NUMERIC_TYPE or
    	// TEXT_TYPE.
    	default:
    		throw new IllegalArgumentException(String.format("Unsupported source type [%s]", getSourceType(source)));    		
    	}
    }
    public int getStrategyType() {
    	return strat_.getType();
    }
    
    public int getSourceType(Object source) {
    	int type = -1;       
        // A text unit group is TEXT_TYPE, another UnaryAction passes on its own declared type so
        // chained text filters stay text, and anything else is NUMERIC_TYPE.
        if (Group.isTextUnitGroup(source)) {
        	type = TEXT_TYPE;
        } else if (source instanceof UnaryAction) {
            type = ((UnaryAction)source).getSourceType();
        } else {
            type = NUMERIC_TYPE;
        }        
        return type;
    }
    
    public int getSourceType() {
    	return sourceType_;
    }
    
    @Override
    public Unit getUnit() {
        if (source_ instanceof IAssetComposition) {
            return ((IAssetComposition) source_).getUnit();
        } else {
            throw new UnsupportedOperationException("Source of UnaryAction does not have a Unit");
        }
    }

    @Override
    protected void initCopy(EmptyAction copy, EmptyAction copyParent) {
        super.initCopy(copy, copyParent);
        UnaryAction uaCopy = (UnaryAction) copy;
        Object source = getSource();
        
        // The copy shares a referenced element, while a nested action is itself copied into the
        // copy's dynamic group with the copy as parent, so it passes the same-group check in
        // setSource; a null source leaves the copy's placeholder in place.
        if (source instanceof ReferencedElement) {
            uaCopy.setSource((ReferencedElement)source);
        } else if (source instanceof EmptyAction) {
            EmptyAction eaSource = (EmptyAction) source;
            DynamicGroup owner = copy.getDynamicGroup();
            uaCopy.setSource(eaSource.makeCopy(owner, copy));
        }
        else if (source != null) {
            throw new IllegalStateException("Source must be of type ReferencedElement or EmptyAction");
        }
    }
    
    @Override
    public LinkedHashSet<ReferencedElement> getReferencedElements() {
        return CollectionUtils.sanitizedLinkedHashSetOf(getReferences(this.source_));        
    }
    
    protected Set<ReferencedElement> getReferences(Object o) {
        Set<ReferencedElement> result = null;
        // A nested action contributes all its referenced elements, an element contributes itself,
        // and anything else, including null, contributes nothing.
        if (o instanceof EmptyAction) {
        	result = ((EmptyAction)o).getReferencedElements();
        } else if (o instanceof ReferencedElement) {
        	result = Collections.singleton((ReferencedElement)o);
        } else {
        	result = Collections.emptySet();
        }
        return result;        
    }
}
