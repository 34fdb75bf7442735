/*
 * Copies one day's attribute data from the data controller into workspace groups, keyed by asset
 * symbol. buildGroup finds an existing group or creates one whose unit is mapped from the
 * attribute's unit type and tags. The updateAttribute methods either fetch attributes or take
 * attributes already loaded, convert price and fundamental currency values to doubles, and write
 * each asset's value into the target group; attribute names ending in "Total Risk" instead fill a
 * risk group from the workspace's factor risk model. getCastType picks which of three value paths
 * setCompositionFromAttributeModelObject follows. Groups shown as percent receive values
 * multiplied by 100.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.idatacontroller.IDataController;
import com.axioma.model.Tag;
import com.axioma.model.UnitType;
import com.axioma.model.asset.Asset;
import com.axioma.model.attribute.Attribute;
import com.axioma.model.currency.Converter;
import com.axioma.model.currency.Currency;
import com.axioma.model.currency.CurrencyAttribute;
import com.axioma.model.currency.CurrencyValue;
import com.bravivex.portfolioprecision.Analytics;
import com.bravivex.portfolioprecision.FactorRiskModel;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.ITextGroup;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.SimpleGroup;
import com.bravivex.portfolioprecision.TextGroup;
import com.bravivex.portfolioprecision.Unit;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.dbdao.util.AttributeUtils;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

class AttributeBuilder
{

    static final String EXCHANGE_RATE_CURRENCY_ATT = "Exchange Rate";
    static final String MIC = "market.MIC";
    
    Workspace ws_;
    IDataController dctx_;
    LocalDate jdate_;
    /**
     * Rate source passed to Converter.convertToDouble when currency values become doubles; it is
     * protected, so subclasses in the package can assign it.
     */
    protected CurrencyAttribute exchrate_;

    /**
     * Tags returned by getCastType and compared in setCompositionFromAttributeModelObject to
     * choose how a value is read.
     */
    static String CURRENCY_CAST_TYPE = "Currency";
    static String DOUBLE_CAST_TYPE = "Double";
    static String STRING_CAST_TYPE = "String";

    public AttributeBuilder (Workspace ws, IDataController dctx, LocalDate jdate)
    {
        ws_ = ws;
        dctx_ = dctx;
        jdate_ = jdate;
    }

    /**
     * The default form strips the "market." prefix and names the group after the attribute.
     */
    Group buildGroup (Workspace ws, Attribute attDto)
    {
        return buildGroup (ws, attDto, "market.");
    }

    Group buildGroup (Workspace ws, Attribute attDto, String removePrefix)
    {
        return buildGroup (ws, attDto, removePrefix, attDto.getName());
    }

    Group buildGroup (String groupName, Workspace ws, Attribute attDto)
    {
        return buildGroup (ws, attDto, "market.", groupName);
    }

    Group buildGroup (Workspace ws, Attribute attDto, String removePrefix, String groupName)
    {
        // An existing group is returned as it is, so its description and unit are never refreshed
        // from the attribute.
        Group gp = ws.getGroup (groupName);
        if (gp != null)
        {
            return gp;
        }
        // The description is passed through AttributeUtils.cleanupAttPrefix with removePrefix, and
        // the group name is kept as given.
        String attdesc = AttributeUtils.cleanupAttPrefix (removePrefix, attDto.getDescription());
        Unit unit = getWorkspaceUnitFromUnitTypeModelObject (attDto);
        // TEXT groups need the text group type, because string values are later written through
        // the ITextGroup cast.
        if (unit != Unit.TEXT)
        {
            gp = new SimpleGroup (ws, groupName, attdesc, jdate_.toDate(), unit);
        }
        else
        {
            gp = new TextGroup (ws, groupName, attdesc, jdate_.toDate(), unit);
        }
        return gp;
    }

    Set <String> updateAttributes (Map <String, String> attributeToGroupIdMap, Set <Asset> assets)
    {
        Set <String> attributesUpdated = Sets.newHashSet();
        // All requested attributes are fetched in one call at jdate_ for the given assets.
        Set <Attribute <?>> dbAtts = dctx_.getAttributes (attributeToGroupIdMap.keySet(), jdate_, assets);
        for (Attribute <?> att : dbAtts)
        {
            // For a total-risk name the fetched values are ignored and the risk is recomputed. For
            // example, "RM1.Total Risk" splits on "." to the model id "RM1", which fills the group
            // "RM1.Total Risk".
            if (!att.getName().endsWith ("Total Risk"))
            {
                updateAttribute (att, attributeToGroupIdMap.get (att.getName()));
            }
            else
            {
                computeTotalRiskOfAssets (att.getName().split ("\\.")[0]);
            }
            // Every fetched name is recorded, including total-risk names, whether or not a group
            // was written.
            attributesUpdated.add (att.getName());
        }
        return attributesUpdated;
    }

    /**
     * Same routing as the fetch variant, but it reads preloaded attributes, so nameToAttributeMap
     * must hold every name that does not end in "Total Risk".
     */
    Set <String> updateAttributes (Map <String, String> attributeToGroupIdMap, Collection <String> attributesToUpdate, Map <String, Attribute <?> > nameToAttributeMap)
    {
        Set <String> attributesUpdated = Sets.newHashSet();
        for (String attrName : attributesToUpdate)
        {
            if (!attrName.endsWith ("Total Risk"))
            {
                updateAttribute (nameToAttributeMap.get (attrName), attributeToGroupIdMap.get (attrName));
            }
            else
            {
                computeTotalRiskOfAssets (attrName.split ("\\.")[0]);
            }
            attributesUpdated.add (attrName);
        }
        return attributesUpdated;
    }

    void updateAttribute (String attributeName, String groupId, Set <Asset> assets)
    {
        Attribute <?> att = dctx_.getAttribute (attributeName, jdate_, assets);
        updateAttribute (att, groupId);
    }

    void updateAttribute (Attribute<?> attribute, String groupId)
    {
        Attribute <?> castedatt = attribute;
        // Conversion applies to PRICE units, and to fundamental CURRENCY attributes that are not
        // shown as percent.
        if (attribute.getUnitType().getName().equals ("PRICE") || (attribute.containsTag (Tag.FUNDAMENTAL_ATTRIBUTE) && !attribute.containsTag (Tag.DISPLAY_AS_PERCENT) && attribute.getUnitType().getName().equals ("CURRENCY")))
        {
            // The target currency is built from the workspace base code with a null second
            // argument.
            Currency curr = new Currency (ws_.getBaseCurrencyCode(), null);
            castedatt = Converter.convertToDouble (Attribute.cast (attribute, CurrencyValue.class), curr, exchrate_);
            // For prices only, the unconverted local-currency values also go to the "LocalPrices"
            // group when that group exists.
            Group localPrices = ws_.getGroup ("LocalPrices");
            if (attribute.getUnitType().getName().equals ("PRICE") && localPrices != null)
            {
                Attribute localPriceAtt = Attribute.cast (attribute, CurrencyValue.class);
                String localPriceCastType = getCastType (localPriceAtt);
                setComposition (localPriceAtt, localPriceCastType, localPrices);
            }
        }
        // The cast type comes from the converted attribute, so a converted price is written on the
        // double path.
        String castType = getCastType (castedatt);
        setComposition (castedatt, castType, ws_.getGroup (groupId));
    }

    void computeTotalRiskOfAssets (String riskmodelId_)
    {
        // Does nothing when the risk group is absent or the model is not a FactorRiskModel.
        Group totalRiskGp = ws_.
                getGroup (riskmodelId_ + "." + "Total Risk");
        if (totalRiskGp != null)
        {
            Analytics ana_ = new Analytics (null);
            RiskModel rm = ws_.getRiskModel (riskmodelId_);
            if (!(rm instanceof FactorRiskModel))
            {
                return;
            }
            // Each asset's computed risk is written as its composition, overwriting earlier
            // values.
            Map <com.bravivex.portfolioprecision.Asset, Double> map = Analytics.convertToMap (ana_
                    .computeAssetRisk ((FactorRiskModel) rm));
            for (com.bravivex.portfolioprecision.Asset asset : map.keySet())
            {
                totalRiskGp.setComposition (asset, map.get (asset));
            }
        }
    }

    void setComposition (@SuppressWarnings ("rawtypes") Attribute attDto, String attCastType, Group gp)
    {
        SortedSet <Asset> assetsdto = attDto.getAssets();
        for (Asset assetdto : assetsdto)
        {
            // Attribute assets are matched to workspace assets by symbol; those the workspace
            // lacks are skipped.
            com.bravivex.portfolioprecision.Asset asset = ws_.getAsset (assetdto.getSymbol());
            if (asset != null)
            {
                setCompositionFromAttributeModelObject (attDto, assetdto, gp, asset, attCastType);
            }
        }
    }

    void setCompositionFromAttributeModelObject (@SuppressWarnings ("rawtypes") Attribute att, Asset assetdto, Group gp,
            com.bravivex.portfolioprecision.Asset asset, String castType)
    {
        double retval = 0.0;
        Object value = att.get (assetdto);
        if (castType.equals (CURRENCY_CAST_TYPE))
        {
            // Only the numeric amount of a currency value is stored; its currency is dropped.
            retval = ((CurrencyValue) value).getValue();
            retval = convertValueIfDisplayUnitIsPercent (gp, retval);
            gp.setComposition (asset, retval);
        }
        else if (castType.equals (DOUBLE_CAST_TYPE))
        {
            // This cast unboxes the stored value, so it relies on the attribute holding Double
            // values for DOUBLE units.
            retval = (double) value;
            retval = convertValueIfDisplayUnitIsPercent (gp, retval);
            gp.setComposition (asset, retval);
        }
        else if (castType.equals (STRING_CAST_TYPE))
        {
            ((ITextGroup)gp).setComposition (asset, value.toString());
        }
    }

    private double convertValueIfDisplayUnitIsPercent (Group gp, double val)
    {
        // For example, 0.05 in a PERCENT group is stored as 5.0.
        if (gp.getUnit() == Unit.PERCENT)
        {
            return val * 100.0;
        }

        return val;
    }

    /**
     * Returns null when the unit type is in none of the three sets.
     */
    String getCastType (Attribute <?> att)
    {
        String castType = null;
        if (UnitType.CURRENCY_VALUE_UNITS.contains (att.getUnitType()))
        {
            castType = CURRENCY_CAST_TYPE;
        }
        else if (UnitType.DOUBLE_UNITS.contains (att.getUnitType()))
        {
            castType = DOUBLE_CAST_TYPE;
        }
        else if (UnitType.STRING_UNITS.contains (att.getUnitType()))
        {
            castType = STRING_CAST_TYPE;
        }
        return castType;
    }

    Unit getWorkspaceUnitFromUnitTypeModelObject (@SuppressWarnings ("rawtypes") Attribute att)
    {
        UnitType unittype = att.getUnitType();
        String unitname = unittype.getName();
        Unit unit = null;

        // Names are compared case-insensitively against each unit type's string form.
        if (unitname.equalsIgnoreCase (UnitType.CURRENCY.toString()))
        {
            unit = Unit.CURRENCY;
        }
        else if (unitname.equalsIgnoreCase (UnitType.NUMBER.toString()))
        {
            unit = Unit.NUMBER;
        }
        else if (unitname.equalsIgnoreCase (UnitType.PRICE.toString()))
        {
            unit = Unit.PRICE;
        }
        else if (unitname.equalsIgnoreCase (UnitType.SHARES.toString()))
        {
            unit = Unit.SHARES;
        }
        else if (unitname.equalsIgnoreCase (UnitType.TEXT.toString()))
        {
            unit = Unit.TEXT;
        }
        // DISPLAY_AS_PERCENT without ALPHA overrides the mapped unit. For example, a NUMBER
        // attribute tagged as percent becomes a PERCENT group, and its values are scaled by 100.
        if (att.getTags().contains (Tag.DISPLAY_AS_PERCENT) &&
                !att.getTags().contains (Tag.ALPHA))
        {
            unit = Unit.PERCENT;
        }
        // An exception is thrown only when no name matched and the percent override did not apply.
        if (unit == null)
        {
            throw new RuntimeException ("Error processing " + att.getName() + ".  Could not find a unit type matching " +
                    att.getUnitType());
        }
        return unit;
    }
    
    /**
     * Clears the controller, date, workspace and rate source, so the builder should not be used
     * after this call.
     */
    void unloadProvider(){
    	dctx_ = null;
		jdate_ = null;
		ws_ = null;
		exchrate_ = null;
	}
}
