package com.bravivex.portfolioprecision.optimization;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.GoldmanSachsShortfallModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.RiskfactorGroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision2.Asset;
import com.bravivex.portfolioprecision2.AssetGroup;
import com.bravivex.portfolioprecision2.AssetGroup2;
import com.bravivex.portfolioprecision2.AssetSymbol;
import com.bravivex.portfolioprecision2.AssetSymbolGroup;
import com.bravivex.portfolioprecision2.AssetSymbolSet;
import com.bravivex.portfolioprecision2.FactorExposure;
import com.bravivex.portfolioprecision2.FactorExposureEntry;
import com.bravivex.portfolioprecision2.FactorRiskModel;
import com.bravivex.portfolioprecision2.GSShortfallModel;
import com.bravivex.portfolioprecision2.PenaltyType;
import com.bravivex.portfolioprecision2.Portfolio;
import com.bravivex.portfolioprecision2.RiskModel;
import com.bravivex.portfolioprecision2.RiskTerm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.log4j.Logger;

/**
 * Shared modelling of groups, metagroups, assets, penalties and risk terms for the portfolio API.
 */
abstract class AbstractPortfolioModeler {
  protected static final Logger LOG = Logger.getLogger( AbstractPortfolioModeler.class);
  
  /**
   * Base class for portfolio modelers. Core services include the
   * ability to correctly model metagroups, groups, and assets
   * as the API requires and to perform conversion of qualification names.
   */
  
  protected RebalancingBase rb_;
  protected Workspace ws_;
  protected Portfolio folio_;
  
  protected QualificationRepository qRepository_;
  
  protected com.bravivex.portfolioprecision2.ConstraintHierarchy hierarchy_;
  protected com.bravivex.portfolioprecision2.ObjectiveHierarchy objectiveHierarchy_;
    
  private Map<FactorRiskModel,RiskTerm> mapRiskTerms_;

  private com.bravivex.portfolioprecision2.AssetSet noCompMasterSet_;
    
  protected int hierarchyLevel_;  
  
  protected AssetGroup getIntersectionGroup( AssetGroup ag, AssetSymbolSet ast) {
    AssetGroup returnAg = new AssetGroup();
    addToRelease( returnAg);
    
    AssetSymbolSet.Iterator iterator = ast.iterator();
    AssetGroup.Iterator iterator1 = ag.iterator();
            
    boolean mv1 = true, mv2 = true;
    
    AssetSymbol a1 = null;
    AssetGroup.Entry a2 = null;

    // merge walk over both sorted sequences, keeping entries present in both
    while (
            (!mv1||((Iterator) iterator).hasNext()) && (!mv2||((Iterator) iterator1).hasNext())
          ) {
      if (mv1) a1 = (AssetSymbol) ((Iterator) iterator).next();
      if (mv2) a2 = (AssetGroup.Entry) ((Iterator) iterator1).next();
    
      int compare = a1.getID().compareTo( a2.asset.getAssetSymbol().getID());
      if (compare < 0) {
        mv1 = true;
        mv2 = false;
      } else if (compare > 0) {
        mv1 = false;
        mv2 = true;
      } else {
        // The weight comes from ag; ast only decides membership.
        returnAg.put( a2.asset, a2.weight);
        mv1 = true;
        mv2 = true;
      }
    }

    return returnAg;
  }

  protected AssetGroup2 getAssetGroup2(Group g1, Group g2, String qual) {

    g1 = translateGroup(g1);
    g2 = translateGroup(g2);

    AssetGroup2 ag2 = new AssetGroup2();
    // The TreeSet merges assets present in both groups and orders the union by the assets' natural
    // order.
    Set<com.bravivex.portfolioprecision.Asset> assets = new TreeSet<com.bravivex.portfolioprecision.Asset>();
    Set<com.bravivex.portfolioprecision.Asset> s1 = g1.getAssets();
    Set<com.bravivex.portfolioprecision.Asset> s2 = g2.getAssets();
    assets.addAll(s1);
    assets.addAll(s2);
    for (com.bravivex.portfolioprecision.Asset a : assets) {
      Asset pa = getApiAsset(a, qual, false);
      // Assets without an API counterpart are dropped.
      if (pa != null) {
        ag2.put(pa,  g1.getComposition(a), g2.getComposition(a));
      }
    }
    return ag2;
  }

  protected com.bravivex.portfolioprecision2.AssetSet toAssetSet( AssetSymbolSet ast) {
    com.bravivex.portfolioprecision2.AssetSet as = new com.bravivex.portfolioprecision2.AssetSet( folio_, ast);
    addToRelease( as);
    return as;
  }
  
  protected boolean getBoolValue(ConstraintProperties cp, ConstraintProperties.Property p, boolean defValue) {
    Boolean value = (Boolean)cp.getProperty(p);
    // A missing property falls back to defValue. A non-Boolean value fails the cast.
    return (value == null ? defValue : value);
  }
  
  private void addToHierarchy( com.bravivex.portfolioprecision2.Constraint c) {
    // A level of -1 or below means no hierarchy; null constraints are skipped.
    if ((c != null) && (hierarchyLevel_ > -1)) {
      hierarchy_.add( hierarchyLevel_,c);
    }
  }
  
  protected com.bravivex.portfolioprecision2.ConstraintHierarchy getHierarchy() {
    // The result of getPortfolio() is discarded; it is called before the field is read.
    getPortfolio();
    return hierarchy_;
  }
  
  protected com.bravivex.portfolioprecision2.ObjectiveHierarchy getObjectiveHierarchy() {
    getPortfolio();
    return objectiveHierarchy_;
  }

  
  /**
   * Callers must check hasMax first, because a missing property cannot be unboxed.
   */
  private double getMax(ConstraintProperties cp) {
    return ((Number)cp.getProperty(ConstraintProperties.Property.MAX)).doubleValue();    
  }
    
  private double getMaxV(ConstraintProperties cp) {
    return ((Number)cp.getProperty(ConstraintProperties.Property.MAX_VIOLATION)).doubleValue();    
  }
  
  private double getMin(ConstraintProperties cp) {
    return ((Number)cp.getProperty(ConstraintProperties.Property.MIN)).doubleValue();
  }
 
  private double getPenalty(ConstraintProperties cp,ConstraintProperties parentcp) {

    double penaltyValue = ((Number)cp.getProperty(ConstraintProperties.Property.PENALTY)).doubleValue();

    boolean parentIsScaledQuadratic = false;
    if(parentcp != null) {
      if(parentcp.getPenaltyType() != null) {
        if(parentcp.getPenaltyType().equals(Constraint.PenaltyType.SCALED_QUADRATIC)) {
          parentIsScaledQuadratic = true;
        }
      }
    }
    
    // A scaled quadratic penalty on either the constraint or its parent is divided by the
    // reference size. For example, a penalty of 10 with a reference size of 1000 gives 0.01. The
    // division is floating point, so a zero size yields an infinite or NaN value, not an
    // exception.
    if((cp.getPenaltyType() != null && cp.getPenaltyType().equals(Constraint.PenaltyType.SCALED_QUADRATIC))||parentIsScaledQuadratic) {
      return penaltyValue/rb_.getReferenceSize();
    }
    else {
      return penaltyValue;
    }
  }
  
  private PenaltyType getPenaltyType(ConstraintProperties cp) {
    Object ptype = cp.getProperty(ConstraintProperties.Property.PENALTY_TYPE);
    if (ptype == null) LOG.debug("Using default linear penalty type");
    // The comparison is by identity against the enum constants. Null or any other value gives
    // Linear. Both quadratic kinds map to Quadratic; the scaling is applied to the value in
    // getPenalty.
    return ((ptype == Constraint.PenaltyType.QUADRATIC)||(ptype == Constraint.PenaltyType.SCALED_QUADRATIC))?PenaltyType.Quadratic:PenaltyType.Linear;
  }
  
  
  protected RiskModel getRiskModel(
                                            Constraint c, ConstraintProperties cp, String qual) {
     com.bravivex.portfolioprecision.RiskModel model = ws_.getRiskModel(
             (String)cp.getProperty(ConstraintProperties.Property.RISKMODEL));
        
     return getRiskModel( c, model, qual, true);

  }

  private FactorRiskModel selectedFactorRiskModel(com.bravivex.portfolioprecision.RiskModel model, List<String> selectedFactors, String consId) {

    Set<String> selectedFactorNames = new HashSet<String>(selectedFactors);

    List<String> mgref = new ArrayList<String>();
    List<String> mgSelectedFactors = new ArrayList<String>();
    // Metagroup names are replaced by the identities of all their groups. Duplicates collapse in
    // the set.
    for (String selectedFactorName : selectedFactorNames) {
      if (ws_.getMetagroup(selectedFactorName) != null) {
        Set<com.bravivex.portfolioprecision.Group> gps = translateMetagroup(ws_.getMetagroup(selectedFactorName)).getAllGroups();
        for (com.bravivex.portfolioprecision.Group gp : gps) {
          mgSelectedFactors.add(gp.getIdentity());
        }
        mgref.add(selectedFactorName);
      }
    }
    if (mgref.size() > 0) {
      selectedFactorNames.removeAll(mgref);
    }
    if (mgSelectedFactors.size() > 0) {
      selectedFactorNames.addAll(mgSelectedFactors);
    }

    // The cast requires model to be a factor risk model.
    FactorRiskModel frm = RebalancingBase.getFactorRiskModel(
            rb_,(com.bravivex.portfolioprecision.FactorRiskModel) model);

    List<Integer> subFactorList = new ArrayList<Integer>(selectedFactorNames.size());

    for (int i = 0; i < frm.getNumFactors(); i++) {
      // Selected names must have the form "<model identity>.<factor name>". Names that match no
      // factor are ignored. Indices keep the model's factor order.
      String fullFactorName = model.getIdentity()+"."+frm.getFactorName(i);
      if (selectedFactorNames.contains(fullFactorName)) {
        subFactorList.add(i);
      }
    }

    int[] subFactors = new int[subFactorList.size()];
    for (int i = 0; i < subFactorList.size(); i++) {
      subFactors[i] = subFactorList.get(i);
    }

    // consId is appended to the identity so each constraint gets its own sub-model name.
    return new FactorRiskModel(model.getIdentity()+consId, frm, subFactors,true);
  }

  protected GSShortfallModel getGoldmanSachsShortfallModel(
          ConstraintProperties cp, String qual) {

    com.bravivex.portfolioprecision.GoldmanSachsShortfallModel model = ws_.getGoldmanSachsShortfallModel(
            (String) cp.getProperty(ConstraintProperties.Property.GS_SHORTFALL_MODEL));

    // Null when the workspace has no shortfall model under that name.
    return model != null ? getGSShortfallModel(model, qual, true) : null;

  }

  
  
  protected FactorExposure getFactorExposure(RiskfactorGroup g, String qual) {
    com.bravivex.portfolioprecision2.AssetSet master = noCompMasterSet_;
    Map<FactorRiskModel,RiskTerm> map = mapRiskTerms_;
    FactorRiskModel rmodel = RebalancingBase.getFactorRiskModel( rb_,
                                                                               g.getFactorRiskModel());
    // The qualification is applied before the cache lookup, so qualified and unqualified models
    // get separate RiskTerms.
    if (qual != null) {
      rmodel = (FactorRiskModel)qRepository_.getRiskModel( rmodel,
                                                                              qual);
    }

    // One RiskTerm per risk model is built on first use and then reused through mapRiskTerms_.
    RiskTerm rterm = map.get( rmodel);    
    if (rterm == null) {
      rterm = new RiskTerm( folio_,master,rmodel);
      map.put( rmodel,rterm);
    }
    
    FactorExposure fe = new FactorExposure( rterm,
                                                          RebalancingBase.getFactorIndex(
                                                                rb_,g));
    return fe;
  }
  
  protected MinMaxHolder getMinMaxHolder(MinMaxHolder def, ConstraintProperties cp) {
    return getMinMaxHolder(def, cp, null);
  }
  
  protected MinMaxHolder getMinMaxHolder( MinMaxHolder def, ConstraintProperties cp,ConstraintProperties parentcp) {
    
    MinMaxHolder holder = new MinMaxHolder();
    // Without defaults, the penalty type comes from cp. With defaults, def's type is used even if
    // cp sets its own.
    if (def == null) {
      def = new MinMaxHolder();
      holder.ptype = getPenaltyType( cp);
    }    
    else {
      holder.ptype = def.ptype;
    }

    //
    //  Values set on the constraint win; otherwise the defaults are copied over.
    //
    holder.hasMin = hasMin(cp);
    holder.hasMax = hasMax(cp);
    holder.hasMaxV = hasMaxV(cp);
    holder.hasPenalty = hasPenalty(cp);

    if (holder.hasMin) {
      holder.min = getMin(cp);
    }
    else {
      holder.hasMin = def.hasMin;
      holder.min = def.min;
    }

    if (holder.hasMax) {
      holder.max = getMax(cp);
    }
    else {
      holder.hasMax = def.hasMax;
      holder.max = def.max;
    }

    if (holder.hasMaxV) {
      holder.maxV = getMaxV(cp);
    }
    else {
      holder.hasMaxV = def.hasMaxV;
      holder.maxV = def.maxV;
    }

    if (holder.hasPenalty) {
      holder.penalty = getPenalty(cp,parentcp);
    }
    else {
      holder.hasPenalty = def.hasPenalty;
      holder.penalty = def.penalty;
    }

    return holder;
  }
  
  
  protected ArrayList<MinMaxHolder> resolveSelectionMetagroup (
          Metagroup rootmetagroup, ConstraintProperties metagroupSelectionProperties, MinMaxHolder defHolder , int scope, double multiplier, boolean doFE) {
    String qual = defHolder.qual;
    ArrayList<MinMaxHolder> returnList = new ArrayList();

    // Scope 0, 1, or any scope at or below minus the depth, is treated as 1. For example, with
    // depth 3, a scope of -3 becomes 1. When maxMetagroupDepth is 1 or less, a normalised scope of
    // 1 also takes the breakdown branch below.
    if ((scope == 0) ||
            (scope == 1) ||
                      (scope <= - maxMetagroupDepth(rootmetagroup))) {
      scope = 1;
    }
    
    if ((scope == -1) ||
            (scope >= maxMetagroupDepth(rootmetagroup))) {   

      // break down asset group
      
      AssetSymbolGroup ag = RebalancingBase.getAssetSymbolGroup(rb_, rootmetagroup);
      if (qual != null) {
        ag = qRepository_.getAssetSymbolGroup( ag,qual);
      }
      returnList.addAll( breakDownAssetGroup( ag,defHolder,multiplier,null,null));
      
      return returnList;
    }    
    else {
    
      if (doFE ||(scope != 1)) {
        
        if (scope > 0) {
          //
          // for negative scope values, we need to go all the way, scooping up the 
          //   preceding and the current metagrouplevel as determined by the depth;
          //  for positive scope values, we just go one level at a time
           
          //
          // member scope is selection scope only
          // also look for any group min,max values
          
          Metagroup minMetagroup = null;
          Metagroup maxMetagroup = null;
          if( metagroupSelectionProperties != null && (scope == Constraint.Scope.MEMBER.intLevel())) {
            String minValuesMetagroup = (String)metagroupSelectionProperties.getProperty(ConstraintProperties.Property.MIN_VALUES_METAGROUP);
            String maxValuesMetagroup = (String)metagroupSelectionProperties.getProperty(ConstraintProperties.Property.MAX_VALUES_METAGROUP);

            minMetagroup = translateMetagroup( ws_.getMetagroup( minValuesMetagroup));
            maxMetagroup = translateMetagroup( ws_.getMetagroup( maxValuesMetagroup));
          }
          
          // Min/max values found here are written into defHolder and stay set for later siblings
          // and deeper calls. The recursive calls pass null selection properties, so only the top
          // call reads the min/max-values metagroups.
          for (Group g:rootmetagroup.getGroups()) {
            if( minMetagroup != null && minMetagroup.containsGroup(g)) {
              defHolder.min = minMetagroup.getWeight(g);
              defHolder.hasMin = true;
            }
            if( maxMetagroup != null && maxMetagroup.containsGroup(g)) {
              defHolder.max = maxMetagroup.getWeight(g);
              defHolder.hasMax = true;
            }
            // Each level multiplies in the child's weight. For example, weights 0.5 and then 0.4
            // give the asset group a factor of 0.2.
            returnList.addAll( resolveSelectionGroup( g,defHolder, scope - 1, multiplier*rootmetagroup.getWeight(g), true, doFE));
          }
          for (Metagroup mg2:rootmetagroup.getMetagroups()) {
            if( minMetagroup != null && minMetagroup.containsMetagroup(mg2)) {
              defHolder.min = minMetagroup.getWeight(mg2);
              defHolder.hasMin = true;
            }
            if( maxMetagroup != null && maxMetagroup.containsMetagroup(mg2)) {
              defHolder.max = maxMetagroup.getWeight(mg2);
              defHolder.hasMax = true;
            }
            returnList.addAll( resolveSelectionMetagroup( mg2,null,defHolder, scope - 1,multiplier*rootmetagroup.getWeight(mg2),doFE));
          }

          // Only the top positive level collapses. Deeper levels return their parts for the parent
          // to merge.
          if (scope == 1) {

            //
            // collapse everything collected below into one holder for the
            //   whole metagroup
            //

            MinMaxHolder mall = defHolder.copyAttributes();
            mall.setGroup(new AssetSymbolGroup());
            mall.cvalue.setWeight(multiplier);
            for (int i=0; i<returnList.size(); i++) {
              this.addGroupHolder(mall, returnList.get(i));
            }
            mall.cvalue.setEntry(rootmetagroup);
            returnList.clear();
            returnList.add(mall);

          }


        }
        else {

          //
          //  negative scope values - scooping
          //
          //  Breadth first walk over the sub-metagroups, each weighted with
          //    its parent weight; metagroups of depth -scope are collected
          //    as a whole, and for scope == -2 the direct groups as well.
          //

          ArrayList<Metagroup> mgal = new ArrayList();
          ArrayList<Double> wgal = new ArrayList();

          mgal.add(rootmetagroup);
          wgal.add(new Double(multiplier));
          // mgal grows inside the loop, and size() is re-read on every pass, so queued
          // sub-metagroups are visited too. A metagroup reachable from two parents is visited once
          // per path.
          for(int i=0; i < mgal.size(); i++) {
            Metagroup current = translateMetagroup(mgal.get(i));
            double cweight = wgal.get(i).doubleValue();
            //
            // So we add all the submetagroups to the queue, weighted with
            //  its parent weight.
            //
            for(Metagroup rawMg:current.getMetagroups()) {
              Metagroup mg = translateMetagroup(rawMg);
              mgal.add(mg);
              wgal.add(new Double(cweight*current.getWeight(mg)));
            }

            // A metagroup of depth -scope is collected whole at scope 1. Its weight is the product
            // of the weights along its path.
            if (metagroupHasDepth(current,-scope)) {
              returnList.addAll(resolveSelectionMetagroup(current,null,defHolder,1,cweight,doFE));
            }
            else if (scope == -2) {
              //
              //  A metagroup only reaches its direct sub-metagroups through the
              //   queue, so its direct groups are handled here.
              //

              for (Group g:current.getGroups()) {
                returnList.addAll(resolveSelectionGroup(g,defHolder,1,cweight*current.getWeight(g),true,doFE));
              }
            }

          }


        }

      }    
      else {
        
        //
        //  scope == 1 && !doFE -> the whole metagroup as one weighted group
        //

        AssetSymbolGroup ag = new AssetSymbolGroup();
        this.addToRelease(ag);
        this.addGroupXweight(ag, RebalancingBase.getAssetSymbolGroup(rb_, rootmetagroup), multiplier);
        
        if (qual != null) {
          ag = qRepository_.getAssetSymbolGroup( ag,qual);
        }
        
        MinMaxHolder mh = defHolder.copyAttributes();
        mh.setGroup(ag);
        mh.cvalue.setEntry(rootmetagroup);
        mh.cvalue.setWeight(multiplier);
        mh.qual = qual;
        mh.periodNumber = defHolder.periodNumber;
        
        returnList.add(mh);

        return returnList;
      }
      
    }
 
    //
    //  resolve multiplicative cases
    //
        
    LinkedHashMap<IdentifiableObject,MinMaxHolder> map = new LinkedHashMap();
    for (int i=0; i<returnList.size(); i++) {
      MinMaxHolder mh = returnList.get(i);
      MinMaxHolder msum = map.get( mh.cvalue.getEntry());
      if (msum == null) {
        mh.qual = qual;
        mh.periodNumber = defHolder.periodNumber;
        map.put( mh.cvalue.getEntry(), mh);
      }
      else {
        double wt = msum.cvalue.getWeight()+mh.cvalue.getWeight();
        msum.qual = qual;
        msum.periodNumber = defHolder.periodNumber;        
        addGroupHolder( msum,mh);
        msum.cvalue.setWeight( wt);
      }
    }
    return new ArrayList<MinMaxHolder>( map.values());
    
}
  
  
  
  protected ArrayList<MinMaxHolder> resolveSelectionGroup(Group g, MinMaxHolder defHolder, int scope,
                                                                    double multiplier, boolean wantGroup, boolean doFE) {



    String qual = defHolder.qual;



    ArrayList<MinMaxHolder> al = new ArrayList();
    // Scope -1 or above 1 breaks the group down to assets. Otherwise one holder stands for the
    // whole group.
    if ((scope == -1) || (scope > 1)) {

      if (wantGroup) {
        AssetSymbolGroup ag = this.getAssetSymbolGroup(g, qual);
        al.addAll( breakDownAssetGroup(ag, defHolder, multiplier, null, null));
      }
      else {
        AssetSymbolSet as = this.getAssetSymbolSet(g, qual);
        al.addAll( breakDownAssetSet( as, defHolder, null, null));
      }
    }
    else {

      MinMaxHolder mh = defHolder.copyAttributes();
      mh.cvalue.setEntry( g);
      mh.qual = qual;
      mh.periodNumber = defHolder.periodNumber;

      if (wantGroup) {
        mh.cvalue.setWeight( multiplier);
        
        // A risk factor group under doFE becomes one factor exposure entry weighted by multiplier.
        // Its asset group stays empty.
        if (doFE && (g instanceof RiskfactorGroup)) {
          FactorExposure fe = this.getFactorExposure((RiskfactorGroup) g, qual);
          
          mh.F_E_Entries = new FactorExposureEntry[1];
          mh.F_E_Entries[0] = new FactorExposureEntry(fe,multiplier);
          
          AssetSymbolGroup asg = new AssetSymbolGroup();
          this.addToRelease(asg);
          mh.setGroup(asg);
        }
        else {
          AssetSymbolGroup ag = new AssetSymbolGroup();
          this.addToRelease( ag);
          this.addGroupXweight( ag, this.getAssetSymbolGroup(g, qual), multiplier);      
          mh.setGroup( ag);
        }
      }
      else {
        mh.setGroup( this.getAssetSymbolSet( g, qual));
      }
      al.add(mh);

    }
    
    return al;
  }
  
  protected  ArrayList<MinMaxHolder> resolveSelectionSet(AssetSet s, ConstraintProperties setSelectionProperties,
                                                                   MinMaxHolder defHolder, int scope,
                                           double multiplier, boolean wantGroup) {
    String qual = defHolder.qual;

    Group minGroup=null;
    Group maxGroup=null;
    // The min/max-values groups apply only when the set is broken down to assets.
    if( setSelectionProperties != null) {
      String minValuesGroup = (String)setSelectionProperties.getProperty(ConstraintProperties.Property.MIN_VALUES_GROUP);
      String maxValuesGroup = (String)setSelectionProperties.getProperty(ConstraintProperties.Property.MAX_VALUES_GROUP);
      
      minGroup = translateGroup(this.ws_.getGroup(minValuesGroup));
      maxGroup = translateGroup(this.ws_.getGroup(maxValuesGroup));
    }
    
    ArrayList<MinMaxHolder> al = new ArrayList();
    if ((scope == -1)||(scope > 1)) {

      if (wantGroup) {
        AssetSymbolGroup ag = this.getAssetSymbolGroup(s,qual);
         al.addAll( breakDownAssetGroup( ag, defHolder, multiplier, minGroup, maxGroup));
      }
      else {
        AssetSymbolSet as = this.getAssetSymbolSet(s,qual);
        al.addAll( breakDownAssetSet( as,defHolder,minGroup,maxGroup));
      }
    }
    else {
      
     MinMaxHolder mh = defHolder.copyAttributes();
     mh.cvalue.setEntry(s);
     mh.qual = qual;
     mh.periodNumber = defHolder.periodNumber;
     
     if (wantGroup) {

       AssetSymbolGroup ag = new AssetSymbolGroup();
       this.addToRelease( ag);
       this.addGroupXweight( ag, this.getAssetSymbolGroup(s, qual), multiplier);      
       mh.setGroup( ag);
       
      }
      else {
        AssetSymbolSet as = this.getAssetSymbolSet(s, qual);
        mh.setGroup( as);
      }
      al.add(mh);
    
    }      
    
    return al;
  }
    
}
