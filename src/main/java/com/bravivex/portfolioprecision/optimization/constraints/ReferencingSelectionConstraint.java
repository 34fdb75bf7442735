/*
 * Links a selection constraint to workspace elements named by string identities: a benchmark, a
 * risk model, a base asset set, an alpha uncertainty model, a risk uncertainty model and a
 * shortfall model. setProperty resolves each of these six keys against the parent's workspace and
 * passes every other key to the superclass. getProperties writes the held identities back on top
 * of the superclass's properties, and clearProperties drops them all. Every change to a field is
 * paired with removeReference on the old element and addReference on the new one, so the inherited
 * reference bookkeeping always matches the six fields.
 */
package com.bravivex.portfolioprecision.optimization.constraints;

import com.bravivex.portfolioprecision.AlphaUncertaintyModel;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.ReferencedElement;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.RiskUncertaintyModel;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.ComplianceAccountGroup;
import com.bravivex.portfolioprecision.optimization.Strategy;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Abstract base whose subclasses supply, through these constructors, the properties and
 * per-selection-type properties they support.
 */
public abstract class ReferencingSelectionConstraint extends SelectionConstraint  {
    /**
     * Either a workspace group or an asset set, depending on which lookup in setProperty matched
     * the benchmark name.
     */
    protected ReferencedElement benchmark_ = null;
    protected RiskModel riskModel_ = null;
    protected AssetSet baseSet_ = null;
    protected AlphaUncertaintyModel alphaUncertaintyModel_=null;
    protected RiskUncertaintyModel riskUncertaintyModel_=null;
    protected GoldmanSachsShortfallModel gsShortfallModel_=null;

    /**
     * Package-private constructors, one per kind of owner, that pass the enabled flag and the
     * supported property sets straight to SelectionConstraint.
     */
    ReferencingSelectionConstraint(Strategy str, String id, String desc, boolean enabled, Set<Property> suppProps,
            Map<SelectionType, Set<Property>> suppSelProps) {
        super(str, id, desc, enabled, suppProps, suppSelProps);
    }

    ReferencingSelectionConstraint(ComplianceAccount ca, String id, String desc, boolean enabled, Set<Property> suppProps,
            Map<SelectionType, Set<Property>> suppSelProps) {
        super(ca, id, desc, enabled, suppProps, suppSelProps);
    }

    ReferencingSelectionConstraint(ComplianceAccountGroup ca, String id, String desc, boolean enabled, Set<Property> suppProps,
            Map<SelectionType, Set<Property>> suppSelProps) {
        super(ca, id, desc, enabled, suppProps, suppSelProps);
    }

    /**
     * Set a property for this constraint.  The property support is defined
     * by the static method for the constraint subtype.
     *
     * @param key Property
     * @param value string, sometimes typed by the value associated with the key
     * @throws IllegalArgumentException if the referenced element named by the
     *              value does not exist
     */
    @Override
    protected void setProperty(Property key, Object value) {
        // Each of the six keys follows one pattern. A null value releases the current element and
        // clears the field. A String is looked up and checked before the old element is released.
        // A non-null value of any other type falls through both branches and leaves the field
        // unchanged.
        if (key == Property.BENCHMARK) {
            if (value == null) {
                if (benchmark_ != null) {
                    super.removeReference(benchmark_);
                }
                benchmark_ = null;
            } else if (value instanceof String) {
                // look it up as either a Group or a {all,long,short}Set
                String bm = (String) value;
                // A benchmark name is valid when it is a workspace group or equals the identity of
                // the account set, the account long set or the account short set.
                ReferencedElement group = getParent().getWorkspace().getGroup(bm);
                String accountSetId = getParent().getWorkspace().getAccountSet().getIdentity();
                String longSetId = getParent().getWorkspace().getAccountLongSet().getIdentity();
                String shortSetId = getParent().getWorkspace().getAccountShortSet().getIdentity();
                // For example, if bm equals the long set's identity, group is null but the second
                // comparison is false, so no exception is thrown and the asset set lookup below
                // supplies the element.
                if (group == null && !StringUtils.equals(accountSetId, bm)
                        && !StringUtils.equals(longSetId, bm)
                        && !StringUtils.equals(shortSetId, bm)) {
                    throw new IllegalArgumentException("invalid benchmark specified: " + bm);
                }
                // remove the old
                if (benchmark_ != null) {
                    // The old benchmark is released only after the name has been validated, so an
                    // invalid name throws and leaves the previous benchmark and its reference in
                    // place.
                    super.removeReference(benchmark_);
                }
                
                // Names that did not match a group can only be one of the three account sets, and
                // they are fetched here by asset set identity.
                if(group == null) {
                	group = getParent().getWorkspace().getAssetSet(bm);
                }
                // add the new
                super.addReference(group);
                benchmark_ = group;
            }

        } else if (key == Property.RISKMODEL) {
            if (value == null) {
                if (riskModel_ != null) {
                    super.removeReference(riskModel_);
                }
                riskModel_ = null;
            } else if (value instanceof String) {
                String riskModel = (String) value;
                // An unknown risk model name throws before anything changes, just as for the
                // benchmark.
                RiskModel rm = getParent().getWorkspace().getRiskModel(riskModel);
                if (rm == null) {
                    throw new IllegalArgumentException("invalid risk model specified: " + riskModel);
                }
                // remove the old
                if (riskModel_ != null) {
                    super.removeReference(riskModel_);
                }
                // add the new
                super.addReference(rm);
                riskModel_ = rm;
            }
        } else if (key == Property.BASE_SET) {
            if (value == null) {
                if (baseSet_ != null) {
                    super.removeReference(baseSet_);
                }
                baseSet_ = null;
            } else if (value instanceof String) {
                String set = (String) value;
                // The base set must name an existing workspace asset set.
                // LimitWeightedAvgConstraint requires this property through its not-null sanity
                // check.
                AssetSet baseAssetSet = getParent().getWorkspace().getAssetSet(set);
                if (baseAssetSet == null) {
                    throw new IllegalArgumentException("invalid base set specified: " + set);
                }
                // remove the old
                if (baseSet_ != null) {
                    super.removeReference(baseSet_);
                }
                // add the new
                super.addReference(baseAssetSet);
                baseSet_ = baseAssetSet;
            }
        } else if (key == Property.ALPHA_UNCERTAINTY_MODEL) {
            if (value == null) {
                if (alphaUncertaintyModel_ != null) {
                    super.removeReference(alphaUncertaintyModel_);
                }
                alphaUncertaintyModel_ = null;
            } else if (value instanceof String) {
                String alphaUncertaintyModel = (String) value;
                // The alpha uncertainty model is resolved by identity from the workspace, and an
                // unknown identity throws.
                AlphaUncertaintyModel aum = getParent().getWorkspace().getAlphaUncertaintyModel(alphaUncertaintyModel);
                if (aum == null) {
                    throw new IllegalArgumentException("invalid alpha uncertainty model specified: " + alphaUncertaintyModel);
                }
                // remove the old
                if (alphaUncertaintyModel_ != null) {
                    super.removeReference(alphaUncertaintyModel_);
                }
                // add the new
                super.addReference(aum);
                alphaUncertaintyModel_ = aum;
            }
        } else if (key == Property.RISK_UNCERTAINTY_MODEL) {
            if (value == null) {
                if (riskUncertaintyModel_ != null) {
                    removeReference(riskUncertaintyModel_);
                }
                riskUncertaintyModel_ = null;
            } else if (value instanceof String) {
                String rumId = (String) value;
                // If the workspace has no model with this id, createRum may build one from the
                // id's numeric suffix. The exception is thrown only when both attempts give null.
                RiskUncertaintyModel rum = getParent().getWorkspace().getRiskUncertaintyModel(rumId);
                // old-style of auto created risk uncertainty model names
                if (rum == null) {
                    // For example, rumId "RUM_0.05" with no such model in the workspace yields a
                    // new model whose extra factor variance is 0.05.
                    rum = createRum(rumId);
                }
                if (rum == null) {
                    throw new IllegalArgumentException("invalid risk uncertainty model specified: " + rumId);
                }
                // remove the old
                if (riskUncertaintyModel_ != null) {
                    removeReference(riskUncertaintyModel_);
                }
                // add the new
                addReference(rum);
                riskUncertaintyModel_ = rum;
            }
        } else if (key == Property.GS_SHORTFALL_MODEL) {
            if (value == null) {
                if (gsShortfallModel_ != null) {
                    removeReference(gsShortfallModel_);
                }
                gsShortfallModel_ = null;
            } else if (value instanceof String) {
                String gsShortfallModelId = (String) value;
                // The shortfall model is resolved by identity from the workspace, and an unknown
                // identity throws.
                GoldmanSachsShortfallModel gssm = getParent().getWorkspace().getGoldmanSachsShortfallModel(gsShortfallModelId);
                if (gssm == null) {
                    throw new IllegalArgumentException("invalid goldman sachs shortfall model specified: " + gsShortfallModelId);
                }
                // remove the old
                if (gsShortfallModel_ != null) {
                    removeReference(gsShortfallModel_);
                }
                // add the new
                addReference(gssm);
                gsShortfallModel_ = gssm;
            }
        } else {
            // Any key outside the six handled here, including MAX, MIN and UNIT, is left to
            // SelectionConstraint.
            super.setProperty(key, value);
        }
    }

    @Override
    public ConstraintProperties getProperties() {
        validityCheck();
        // Identities are added on top of the superclass's properties, and only for fields that are
        // set, so an unset reference is absent from the result rather than present with a null
        // value.
        ConstraintProperties cp = super.getProperties();
        if (benchmark_ != null) {
            cp.setProperty(Property.BENCHMARK, benchmark_.getIdentity());
        }
        if (riskModel_ != null) {
            cp.setProperty(Property.RISKMODEL, riskModel_.getIdentity());
        }
        if (baseSet_ != null) {
            cp.setProperty(Property.BASE_SET, baseSet_.getIdentity());
        }
        if (alphaUncertaintyModel_ != null) {
            cp.setProperty(Property.ALPHA_UNCERTAINTY_MODEL, alphaUncertaintyModel_.getIdentity());
        }
        if (riskUncertaintyModel_ != null) {
            cp.setProperty(Property.RISK_UNCERTAINTY_MODEL, riskUncertaintyModel_.getIdentity());
        }
        if (gsShortfallModel_ != null) {
            cp.setProperty(Property.GS_SHORTFALL_MODEL, gsShortfallModel_.getIdentity());
        }
        return cp;
    }

    @Override
    protected void clearProperties() {
        // The superclass clears its own state first. Each held element is then released before its
        // field is nulled, so no reference outlives its field.
        super.clearProperties();
        if (benchmark_ != null) {
            super.removeReference(benchmark_);
        }
        benchmark_ = null;
        if (riskModel_ != null) {
            super.removeReference(riskModel_);
        }
        riskModel_ = null;
        if (baseSet_ != null) {
            super.removeReference(baseSet_);
        }
        baseSet_ = null;
        if (alphaUncertaintyModel_ != null) {
            super.removeReference(alphaUncertaintyModel_);
        }
        alphaUncertaintyModel_ = null;
        if (riskUncertaintyModel_ != null) {
            super.removeReference(riskUncertaintyModel_);
        }
        riskUncertaintyModel_ = null;
        if (gsShortfallModel_ != null) {
            super.removeReference(gsShortfallModel_);
        }
        gsShortfallModel_ = null;
    }

    /**
     * creates a risk uncertainty model based on an id containing a postfix _FV,
     * where FV is a valid double
     *
     * @param riskUncertaintyModel id of the model, ending in _FV
     * @return the new model, or null if the id has no valid postfix
     */
    private RiskUncertaintyModel createRum(String riskUncertaintyModel) {
        RiskUncertaintyModel rum = null;
        // Only the text after the last underscore is read as the factor variance. For example,
        // "A_B_0.25" gives "0.25", and an id with no underscore returns null at once.
        int index = riskUncertaintyModel.lastIndexOf("_");
        if (index == -1) {
            return rum;
        }

        try {
            // A trailing underscore leaves an empty string, and a suffix such as "abc" is not a
            // number. In both cases parseDouble throws NumberFormatException before any model is
            // constructed.
            String factorVariance = riskUncertaintyModel.substring(index+1);
            double fv = Double.parseDouble(factorVariance);
            // now create a model with the id riskUncertaintyModel
            rum = new RiskUncertaintyModel(getWorkspace(), riskUncertaintyModel, null, null);
            rum.setExtraFactorVariance(fv);
        }  catch (Exception ex) {
            // A failure is only logged as a warning. If it happens before the model is built, null
            // is returned and setProperty reports the id as invalid.
            Logger.getLogger(getClass()).warn(ex);
        }
        return rum;
    }

}
