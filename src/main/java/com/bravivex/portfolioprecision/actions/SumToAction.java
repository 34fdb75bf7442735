/*
 * Rescales a source composition so that its values add up to a target total, which is 1.0 unless
 * changed, by multiplying every value by one common factor. The target is the "sum-to" property,
 * and each change passes referenceCheck and then notifies the owning dynamic group.
 */
package com.bravivex.portfolioprecision.actions;

import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.DynamicGroup;
import com.bravivex.portfolioprecision.EmptyAction;
import com.bravivex.portfolioprecision.IAssetComposition;

import java.util.HashMap;
import java.util.Map;

public class SumToAction extends UnaryAction {

    private double sumTo_;

    public SumToAction(DynamicGroup owner) {
        super(owner);
        setSumTo(1.0f);
    }

    @Override
    public void buildExpression() {
        super.buildExpression();
        Object source = getSource();
        // A nested action source is built first so that its composition is filled before it is
        // read, and it is cleared again at the end.
        if (source instanceof EmptyAction) {
            ((EmptyAction) source).buildExpression();
        }
        if (!(getSource() instanceof IAssetComposition)) {
            throw new IllegalArgumentException("Invalid source for sum-to action");
        }
        IAssetComposition source2 = (IAssetComposition) getSource();
        double sum = source2.getCompositionSum();
        // A zero total leaves the values unscaled rather than dividing by zero; otherwise values 2
        // and 6 (sum 8) with target 1.0 give factor 0.125, so they become 0.25 and 0.75.
        double factor = (sum == 0.0) ? 1.0 : (sumTo_ / sum);
        for (AssetValue av : source2) {
            numericCompositionMap_.put(av.getAsset(), av.getValue() * factor);
        }
        if (source instanceof EmptyAction) {
            ((EmptyAction) source).clearExpression();
        }
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("sum-to", Double.toString(sumTo_));
        return map;
    }

    double getSumTo() {
        return sumTo_;
    }

    @Override
    public boolean setProperty(String prop, String value) {
        if ("sum-to".equalsIgnoreCase(prop)) {
            // Double.parseDouble throws NumberFormatException on text that is not a number, and
            // the target then stays unchanged.
            setSumTo(Double.parseDouble(value));
            return true;
        } else {
            return false;
        }
    }

    public void setSumTo(double sumTo) {
        referenceCheck();
        sumTo_ = sumTo;
        notifyDynamicGroup();
    }

    @Override
    public SumToAction makeCopy(DynamicGroup copyOwner, EmptyAction copyParent) {
        SumToAction newAction = new SumToAction(copyOwner);
        initCopy(newAction, copyParent);
        return newAction;
    }
}
