package com.bravivex.portfolioprecision.optimization;
import com.bravivex.portfolioprecision.optimization.constraints.AfterTransactionCostBudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.BudgetConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.GenericConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitAlmostLongTermGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitCustomNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGrossTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitGrossTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitIssuerTradesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitMinimumHoldingPeriodConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxGainsConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitNetTaxLossesConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.LimitTaxLiabilityConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.RelOp;
import com.bravivex.portfolioprecision2.TaxConstraint;
import com.bravivex.portfolioprecision2.TaxInfo;
import com.bravivex.portfolioprecision2.Units;

import java.util.ArrayList;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * Shared modelling of constraints into portfolioprecision2 constraints on folio_.
 */
abstract class AbstractPortfolioModeler
{

    // Log4j logger:
    protected static final Logger LOG = Logger.getLogger(AbstractPortfolioModeler.class);

    protected RebalancingBase rb_;
    protected Portfolio folio_;
    protected QualificationRepository qRepository_;
    private RebalancingSolution solution_;

    protected ArrayList<ConstraintValue> constraintValues_;

    /**
     * Turns one constraint into API constraints for the given qualifier and stores the result in
     * solution_. Unrecognised types still get a ConstraintValue, with no API constraints.
     */
    private void addBasicConstraint( Constraint c, String qual )
    {

        boolean bDebug = LOG.isDebugEnabled();
        if ( bDebug )
            LOG.debug( "Processing constraint " + c );

        // A fresh list is made for every constraint, and each branch hands it to solution_ under
        // that constraint.
        constraintValues_ = new ArrayList<ConstraintValue>();

        // Generic, selection and issuer constraints build their own API constraints and return
        // here, before the min/max holder is built.
        if ( c instanceof GenericConstraint )
        {
            addGenericConstraint( (GenericConstraint)c, qual );
            solution_.setConstraintValue( c, constraintValues_ );
            return;
        }

        if ( c instanceof SelectionConstraint )
        {
            addSelectionConstraint( (SelectionConstraint)c, qual );
            solution_.setConstraintValue( c, constraintValues_ );
            return;
        }

        if ( c instanceof LimitIssuerConstraint )
        {
            addLimitIssuerConstraint( c, qual );
            solution_.setConstraintValue( c, constraintValues_ );
            return;
        }

        ConstraintProperties cp = c.getProperties();

        // The holder is read before any tax handling; correctHolder adjusts it later, only for tax
        // constraints.
        MinMaxHolder holder = getMinMaxHolder( null, cp );

        // tax related constraints:

        double mTaxLiability = 0.0;
        double mLTG = 0.0;
        double mLTL = 0.0;
        double mSTG = 0.0;
        double mSTL = 0.0;
        boolean isTax = false;

        TaxInfo tinfo = folio_.getTaxInfo();

        boolean taxLiability = false;

        Object apiMin = null;
        Object apiMax = null;
        Object apiMaxSup = null;

        if ( c instanceof LimitTaxLiabilityConstraint )
        {
            isTax = true;
            mTaxLiability = 1.0;
            taxLiability = true;
        }
        else if ( c instanceof LimitCustomNetTaxGainsConstraint )
        {
            isTax = true;
            ConstraintProperties propValues
                = c.getProperties();
            mLTG = getTaxRateFromCustomNetTaxConstraint
                ( propValues, ConstraintProperties.Property.LONG_TERM_GAIN_TAXRATE );
            // Loss rates are negated so that losses offset gains in the net expression.
            mLTL = -1.0 * getTaxRateFromCustomNetTaxConstraint
                ( propValues, ConstraintProperties.Property.LONG_TERM_LOSS_TAXRATE );
            mSTG = getTaxRateFromCustomNetTaxConstraint
                ( propValues, ConstraintProperties.Property.SHORT_TERM_GAIN_TAXRATE );
            mSTL = -1.0 * getTaxRateFromCustomNetTaxConstraint
                ( propValues, ConstraintProperties.Property.SHORT_TERM_LOSS_TAXRATE );
        }
        else if ( c instanceof LimitNetTaxGainsConstraint )
        {
            isTax = true;
            // If these properties are absent, the defaults are unweighted with both terms
            // included. Weighted coefficients use the TaxInfo long- and short-term rates instead
            // of 1.
            boolean weighted = getBoolValue( cp, ConstraintProperties.Property.WEIGHTED, false );
            boolean includeShortTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_SHORT_TERM, true );
            boolean includeLongTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_LONG_TERM, true );
            if ( weighted )
            {
                if ( includeLongTerm )
                {
                    mLTG = 1.0 * tinfo.getLongTermRate();
                    mLTL = -1.0 * tinfo.getLongTermRate();
                }
                if ( includeShortTerm )
                {
                    mSTG = 1.0 * tinfo.getShortTermRate();
                    mSTL = -1.0 * tinfo.getShortTermRate();
                }
            }
            else
            {
                if ( includeLongTerm )
                {
                    mLTG = 1.0;
                    mLTL = -1.0;
                }
                if ( includeShortTerm )
                {
                    mSTG = 1.0;
                    mSTL = -1.0;
                }
            }
        }
        else if ( c instanceof LimitNetTaxLossesConstraint )
        {
            isTax = true;
            boolean weighted = getBoolValue( cp, ConstraintProperties.Property.WEIGHTED, false );
            boolean includeShortTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_SHORT_TERM, true );
            boolean includeLongTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_LONG_TERM, true );
            if ( weighted )
            {
                if ( includeLongTerm )
                {
                    // Net losses uses the net-gains coefficients with every sign flipped.
                    mLTG = -1.0 * tinfo.getLongTermRate();
                    mLTL = 1.0 * tinfo.getLongTermRate();
                }
                if ( includeShortTerm )
                {
                    mSTG = -1.0 * tinfo.getShortTermRate();
                    mSTL = 1.0 * tinfo.getShortTermRate();
                }
            }
            else
            {
                if ( includeLongTerm )
                {
                    mLTG = -1.0;
                    mLTL = 1.0;
                }
                if ( includeShortTerm )
                {
                    mSTG = -1.0;
                    mSTL = 1.0;
                }
            }
        }
        else if ( c instanceof LimitGrossTaxGainsConstraint )
        {
            isTax = true;
            boolean weighted = getBoolValue( cp, ConstraintProperties.Property.WEIGHTED, false );
            boolean includeShortTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_SHORT_TERM, true );
            boolean includeLongTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_LONG_TERM, true );
            if ( weighted )
            {
                if ( includeLongTerm )
                {
                    mLTG = 1.0 * tinfo.getLongTermRate();
                }
                if ( includeShortTerm )
                {
                    mSTG = 1.0 * tinfo.getShortTermRate();
                }
            }
            else
            {
                if ( includeLongTerm )
                {
                    mLTG = 1.0;
                }
                if ( includeShortTerm )
                {
                    mSTG = 1.0;
                }
            }
        }
        else if ( c instanceof LimitGrossTaxLossesConstraint )
        {
            isTax = true;
            boolean weighted = getBoolValue( cp, ConstraintProperties.Property.WEIGHTED, false );
            boolean includeShortTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_SHORT_TERM, true );
            boolean includeLongTerm = getBoolValue( cp, ConstraintProperties.Property.INCLUDE_LONG_TERM, true );
            if ( weighted )
            {
                if ( includeLongTerm )
                {
                    // Gross losses puts positive coefficients on the loss terms only, so gains do
                    // not count.
                    mLTL = 1.0 * tinfo.getLongTermRate();
                }
                if ( includeShortTerm )
                {
                    mSTL = 1.0 * tinfo.getShortTermRate();
                }
            }
            else
            {
                if ( includeLongTerm )
                {
                    mLTL = 1.0;
                }
                if ( includeShortTerm )
                {
                    mSTL = 1.0;
                }
            }
        }
        else if ( c instanceof BudgetConstraint )
        {
            // Use the multi-constraint method.
            Map<String, com.bravivex.portfolioprecision2.Constraint> apiConstraints =
                modelBudgetConstraint( cp, holder, qual );
            // A key the model did not produce yields null for that side.
            apiMin = apiConstraints.get( "apicMin" );
            apiMax = apiConstraints.get( "apicMax" );
            apiMaxSup = apiConstraints.get( "apicMaxSup" );
        }
        else if ( c instanceof AfterTransactionCostBudgetConstraint )
        {
            // Use the multi-constraint method.
            Map<String, com.bravivex.portfolioprecision2.Constraint> apiConstraints =
                modelAfterTransactionCostBudgetConstraint( c, holder, qual );
            apiMin = apiConstraints.get( "apicMin" );
            apiMax = apiConstraints.get( "apicMax" );
            apiMaxSup = apiConstraints.get( "apicMaxSup" );
        }
        else if ( bDebug )
        {
            LOG.debug( "Unknown Constraint " + c );
        }

        if ( isTax )
        {
            boolean exGains
                = getBoolValue( cp, ConstraintProperties.Property.EXCLUDE_CAP_GAINS, false );
            double baserhs = 0.0;
            if ( exGains )
            {
                // When EXCLUDE_CAP_GAINS is set, the right-hand side is offset by the initial tax
                // amounts, weighted by the same coefficients. For example, mLTG = 1 with an
                // initial long-term gain of 500 and a min of 100 gives a Geq right-hand side of
                // 600.
                baserhs = mTaxLiability * tinfo.getInitialTaxLiability()
                    + mLTG * tinfo.getInitialLongTermGain()
                    + mSTG * tinfo.getInitialShortTermGain()
                    + mLTL * tinfo.getInitialLongTermLoss()
                    + mSTL * tinfo.getInitialShortTermLoss();
            }
            Units unit = Units.Absolute;

            // correctHolder must run before the unit scaling below, which multiplies holder.min
            // and holder.max.
            correctHolder( cp, holder, qual, c );
            if ( isUnitRelative( cp, c ) )
            {
                // With a qualifier, the relative bounds are scaled by that qualifier's reference
                // size and the unit stays Absolute. Without one, the bounds stay relative and
                // baserhs is divided by the rebalancing reference size. For example, 600 /
                // 1,000,000 = 0.0006.
                if ( qual != null )
                {
                    double refSize
                        = qRepository_.getReferenceSize( getScaleQual( holder, qual ) );
                    holder.min *= refSize;
                    holder.max *= refSize;
                }
                else
                {
                    baserhs /= rb_.getReferenceSize();
                    unit = Units.Relative;
                }
            }

            boolean isEquality = false;

            // An equal min and max becomes one Eq constraint. apiMaxSup points at it, so it is
            // also reported as the max. Tax liability never takes this path or the Geq one below;
            // it only ever gets an upper bound. Double.compare counts -0.0 and 0.0 as different.
            if ( !taxLiability && holder.hasMin && holder.hasMax &&
                 Double.compare( holder.min, holder.max ) == 0 )
            {
                TaxConstraint txc
                    = new TaxConstraint( folio_, mTaxLiability, mLTG, mLTL, mSTG, mSTL,
                                         RelOp.Eq, baserhs + holder.min, unit );
                setSoftConstraint( txc, holder );
                apiMin = txc;
                apiMaxSup = apiMin;
                isEquality = true;
            }
            else if ( !taxLiability && holder.hasMin )
            {
                TaxConstraint txc
                    = new TaxConstraint( folio_, mTaxLiability, mLTG, mLTL, mSTG, mSTL,
                                         RelOp.Geq, baserhs + holder.min, unit );
                setSoftConstraint( txc, holder );
                apiMin = txc;
            }

            // The Leq side is skipped when the Eq constraint already fixes both bounds.
            if ( holder.hasMax && !isEquality )
            {
                TaxConstraint txc
                    = new TaxConstraint( folio_, mTaxLiability, mLTG, mLTL, mSTG, mSTL,
                                         RelOp.Leq, baserhs + holder.max, unit );
                setSoftConstraint( txc, holder );
                apiMax = txc;
            }
        }

        //  No constraint was added if both Min and Max are null.
        if ( apiMin == null && apiMax == null )
            LOG.fatal( "Didn't apply Constraint" + c );

        ConstraintValue cv = newConstraintValue( c, 1.0, cp );
        constraintValues_.add( cv );
        // Here apiMax can be null: a budget model may return only "apicMaxSup", and the equality
        // case sets only apiMin. The max side then falls back to apiMaxSup.
        cv.setApiConstraints( (com.bravivex.portfolioprecision2.Constraint)apiMin,
            apiMax == null ? (com.bravivex.portfolioprecision2.Constraint)apiMaxSup
                       : (com.bravivex.portfolioprecision2.Constraint)apiMax );

        if ( isTax )
        {
            boolean exGains
                = getBoolValue( cp, ConstraintProperties.Property.EXCLUDE_CAP_GAINS, false );
            // The stored tax bounds are the holder values. When the unit is relative they are
            // multiplied by the rebalancing reference size.
            if ( exGains ) {
                if ( holder.hasMin ) {
                    if ( isUnitRelative( cp, c ) ) {
                        cv.setTaxMinBound
                            ( holder.min * rb_.getReferenceSize() );
                    } else
                        cv.setTaxMinBound
                            ( holder.min );
                }
                if ( holder.hasMax ) {
                    if ( isUnitRelative( cp, c ) ) {
                        cv.setTaxMaxBound
                            ( holder.max * rb_.getReferenceSize() );
                    } else
                        cv.setTaxMaxBound
                            ( holder.max );
                }
            }
        }

        // Each of these calls receives apiMin and apiMax even when one of them is null.
        collectConstraint( (com.bravivex.portfolioprecision2.Constraint)apiMin );
        collectConstraint( (com.bravivex.portfolioprecision2.Constraint)apiMax );
        addToHierarchy( (com.bravivex.portfolioprecision2.Constraint)apiMin );
        addToHierarchy( (com.bravivex.portfolioprecision2.Constraint)apiMax );
        setConstraintName( (com.bravivex.portfolioprecision2.Constraint)apiMin, c, qual );
        setConstraintName( (com.bravivex.portfolioprecision2.Constraint)apiMax, c, qual );

        solution_.setConstraintValue( c, constraintValues_ );
    }

    /**
     * Builds one set or group constraint per holder, as isSetConstraint decides.
     */
    protected void addSelectionConstraint( SelectionConstraint c,
                                        String defaultQual )
    {

        boolean bDebug = LOG.isDebugEnabled();
        // we're going to model this as a set of SetConstraints or
        // GroupConstraints depending on what the appropriate
        // method says we should do
        if ( isSetConstraint(c) )
        {
            MinMaxHolder[] hls = getSetHolders( c, defaultQual );
            for (int i = 0; i < hls.length; i++)
            {
                // A set holder with neither bound is skipped, except for the almost-long-term,
                // minimum-holding-period and issuer-trades types, which are added without bounds.
                if ( !( hls[i].hasMax || hls[i].hasMin ||
                        c instanceof LimitAlmostLongTermGainsConstraint ||
                        c instanceof LimitMinimumHoldingPeriodConstraint ||
                        c instanceof LimitIssuerTradesConstraint) )
                {
                    if (bDebug)
                        LOG.debug( "Error in Constraint " + c );
                    continue;
                }
                addSetConstraint( c, hls[i], defaultQual );
            }
        }
        else
        {
            MinMaxHolder[] hls = getGroupHolders( c, defaultQual );
            for (int i = 0; i < hls.length; i++)
            {
                // A group holder with neither bound is skipped.
                if ( !( hls[i].hasMax || hls[i].hasMin ) )
                {
                    if (bDebug)
                        LOG.debug( "Error in Constraint " + c );
                    continue;
                }
                addGroupConstraint( c, hls[i], defaultQual );
            }
        }
    }

}
