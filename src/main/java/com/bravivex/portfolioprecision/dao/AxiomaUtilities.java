/*
 * Static constants and helpers shared by the risk-model DAO classes: a file-name prefix and
 * per-type suffixes, two identifier column types, date and timestamp parsing, and a fixed lookup
 * from factor column headings to display names. All of it is built once at class load. The two
 * date formats are single static instances used by every caller.
 */
package com.bravivex.portfolioprecision.dao;

import com.bravivex.portfolioprecision.io.dao.DAOPropertyType;
import com.bravivex.portfolioprecision.io.dao.types.AxiomaMapType;
import com.bravivex.utilities.txt.SynchronizedDateFormat;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Shared constants and helpers for the Axioma DAO components: file suffixes,
 * identifier column types, date parsing and factor descriptions.
 */

public class AxiomaUtilities {

    /**
     * Leading part of the data file names; the suffixes below mark the file type: identifier,
     * covariance, exposure, returns or hierarchy.
     */
    static final String filePrefix = "AXUS.";

    static final String identifierFileSuffix = ".idm";
    static final String covarianceFileSuffix = ".cov";
    static final String exposureFileSuffix = ".exp";
    static final String returnsFileSuffix = ".ret";
    static final String hierarchyFileSuffix = ".hry";

    /**
     * Deprecated instance of the six-identifier column type; the shortfall-model type below offers
     * a four-identifier subset.
     */
    @Deprecated
    static final DAOPropertyType AXIOMA_MASTER_COLUMN_ID_TYPE = new AxiomaMasterIdColumnType();
    static final DAOPropertyType GOLDMAN_SACHS_SHORTFALL_MODEL_COLUMN_ID_TYPE = new GoldmanSachsShortfallModelIdColumnType();

    /**
     * Keys must match column headings exactly, including case; values are the display names. Style
     * factors come first, then the industry headings.
     */
    private static final Properties factorDescMap = new Properties();
    static {
    	//key are column heading values and value is the proper User Friendly name.
    	factorDescMap.setProperty("bookToPrice","Book to Price");
    	factorDescMap.setProperty("debtToMarketCap","Debt to Market Cap");
    	factorDescMap.setProperty("growth","Growth");
    	factorDescMap.setProperty("size","Size");

    	factorDescMap.setProperty("beta","Beta");
    	factorDescMap.setProperty("tradingVolume","Trading Volume");
    	factorDescMap.setProperty("shortTermMomentum","Short Term Momentum");
    	factorDescMap.setProperty("mediumTermMomentum","Medium Term Momentum");
    	factorDescMap.setProperty("volatility","Volatility");

    	// Industry keys drop the spaces that the display names restore around & and between words.
    	// For example, "Metals&Mining" maps to "Metals & Mining" and "OilGas&ConsumableFuels" maps
    	// to "Oil, Gas & Consumable Fuels".
    	factorDescMap.setProperty("Aerospace&Defense","Aerospace & Defense");
    	factorDescMap.setProperty("AirFreight&Logistics","AirFreight & Logistics");
    	factorDescMap.setProperty("Airlines","Airlines");
    	factorDescMap.setProperty("AutoComponents","Auto Components");
    	factorDescMap.setProperty("Automobiles","Automobiles");
    	factorDescMap.setProperty("Beverages","Beverages");
    	factorDescMap.setProperty("Biotechnology","Biotechnology");
    	factorDescMap.setProperty("BuildingProducts","Building Products");
    	factorDescMap.setProperty("CapitalMarkets","Capital Markets");
    	factorDescMap.setProperty("Chemicals","Chemicals");
    	factorDescMap.setProperty("CommericalBanks","Commercial Banks");
    	factorDescMap.setProperty("CommericalServices&Supplies","Commercial Services & Supplies");
    	factorDescMap.setProperty("CommunicationsEquipment","Communications Equipment");
    	factorDescMap.setProperty("Computers&Peripherals","Computers & Peripherals");
    	factorDescMap.setProperty("Construction&Engineering","Construction & Engineering");
    	factorDescMap.setProperty("ConstructionMaterials","Construction Materials");
    	factorDescMap.setProperty("ConsumerFinance","Consumer Finance");
    	factorDescMap.setProperty("Containers&Packaging","Containers & Packaging");
    	factorDescMap.setProperty("Distributors","Distributors");
    	factorDescMap.setProperty("DiversifiedConsumerServices","Diversified Consumer Services");
    	factorDescMap.setProperty("DiversifiedFinancialServices","Diversified Financial Services");
    	factorDescMap.setProperty("DiversifiedTelecommunicationServices","Diversified Telecommunication Services");
    	factorDescMap.setProperty("ElectricUtilities","Electric Utilities");
    	factorDescMap.setProperty("ElectricalEquipment","Electrical Equipment");
    	factorDescMap.setProperty("ElectronicEquipment&Instruments","Electronic Equipment & Instruments");
    	factorDescMap.setProperty("EnergyEquipment&Services","Energy Equipment & Services");
    	factorDescMap.setProperty("Food&StaplesRetailing","Food & Staples Retailing");
    	factorDescMap.setProperty("FoodProducts","Food Products");
    	factorDescMap.setProperty("GasUtilities","Gas Utilities");
    	factorDescMap.setProperty("HealthCareEquipment&Supplies","Health Care Equipment & Supplies");
    	factorDescMap.setProperty("HealthCareProviders&Services","Health Care Providers & Services");
    	factorDescMap.setProperty("HotelsRestaurants&Leisure","Hotels Restaurants & Leisure");
    	factorDescMap.setProperty("HouseholdDurables","Household Durables");
    	factorDescMap.setProperty("Insurance","Insurance");
    	factorDescMap.setProperty("Internet&CatalogRetail","Internet & Catalog Retail");
    	factorDescMap.setProperty("InternetSoftware&Services","Internet Software & Services");
    	factorDescMap.setProperty("LeisureEquipment&Products","Leisure Equipment & Products");
    	factorDescMap.setProperty("Machinery","Machinery");
    	factorDescMap.setProperty("Marine","Marine");
    	factorDescMap.setProperty("Media","Media");
    	factorDescMap.setProperty("Metals&Mining","Metals & Mining");
    	factorDescMap.setProperty("Multi-Utilities","Multi-Utilities");
    	factorDescMap.setProperty("MultilineRetail","Multiline Retail");
    	factorDescMap.setProperty("OfficeElectronics","Office Electronics");
    	factorDescMap.setProperty("OilGas&ConsumableFuels","Oil, Gas & Consumable Fuels");
    	factorDescMap.setProperty("Paper&ForestProducts","Paper & Forest Products");
    	factorDescMap.setProperty("PersonalProducts","Personal Products");
    	factorDescMap.setProperty("Pharmaceuticals","Pharmaceuticals");
    	factorDescMap.setProperty("RealEstate","Real Estate");
    	factorDescMap.setProperty("Road&Rail","Road & Rail");
    	factorDescMap.setProperty("Semiconductors&SemiconductorEquipment","Semiconductors & Semiconductor Equipment");
    	factorDescMap.setProperty("Software","Software");
    	factorDescMap.setProperty("SpecialtyRetail","Specialty Retail");
    	factorDescMap.setProperty("TextilesApparel&LuxuryGoods","Textiles, Apparel & Luxury Goods");
    	factorDescMap.setProperty("Thrifts&MortgageFinance","Thrifts & Mortgage Finance");
    	factorDescMap.setProperty("Tobacco","Tobacco");
    	factorDescMap.setProperty("TradingCompanies&Distributors","Trading Companies & Distributors");
    	factorDescMap.setProperty("TransportationInfrastructure","Transportation Infrastructure");
    	factorDescMap.setProperty("WaterUtilities","Water Utilities");
    	factorDescMap.setProperty("WirelessTelecommunicationServices","Wireless Telecommunication Services");
    	factorDescMap.setProperty("HouseholdProducts","Household Products");
    	factorDescMap.setProperty("ITServices","IT Services");
    	factorDescMap.setProperty("IndependentPowerProducers&EnergyTraders","Independent Power Producers & Energy Traders");
    	factorDescMap.setProperty("IndustrialConglomerates","Industrial Conglomerates");

    }
    
    /**
     * A zero-length array has no elements to change, so this one instance can be returned wherever
     * an empty result is needed.
     */
    static final String[] EMPTY = new String[0];
    
    /**
     * Date-only and date-with-time patterns in the US locale. Both parse helpers trim their input
     * first, so surrounding whitespace is accepted.
     */
    private static SynchronizedDateFormat dateFormat = new SynchronizedDateFormat("yyyy-MM-dd", Locale.US);
	private static SynchronizedDateFormat timeStampFormat = new SynchronizedDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    
    /**
     * Throws ParseException when the trimmed text does not fit yyyy-MM-dd. A null argument fails
     * with NullPointerException at trim.
     */
    public static final Date getDate(String s) throws ParseException {
        return dateFormat.parse(s.trim());
    }
    
    /**
     * Like getDate, but the text must also carry a time in HH:mm:ss, a 24-hour clock, after one
     * space.
     */
    public static final Date getTimestamp(String s) throws ParseException {
		return timeStampFormat.parse(s.trim());
	}
    
    /**
     * Returns null for any heading not in the map, so callers must handle unmapped factors. A null
     * argument throws NullPointerException from the underlying Hashtable lookup.
     */
    static final String getFactorDescription(String s){
    	return factorDescMap.getProperty(s);
    }
    

    /* Add identifier type to this list as required */
    @Deprecated
    static final class AxiomaMasterIdColumnType extends AxiomaMapType {
        /**
         * Passes six identifier column names, plus "AXIOMA ID" again as the second constructor
         * argument.
         */
        public AxiomaMasterIdColumnType() {
            super(new String[]{"AXIOMA ID",
                    "CUSIP",
                    "8 Digit CUSIP",
                    "ISIN",
                    "SEDOL(7)",
                    "TICKER"},
                    "AXIOMA ID");
        }
    }

    /*
    Identifiers supported for the Goldman Sachs shortfall model: AX ID, CUSIP, 8 digit CUSIP, Ticker
     */
    static final class GoldmanSachsShortfallModelIdColumnType extends AxiomaMapType {
        /**
         * Same layout as the master type without ISIN and SEDOL(7), which leaves four names.
         */
        public GoldmanSachsShortfallModelIdColumnType() {
            super(new String[]{"AXIOMA ID",
                    "CUSIP",
                    "8 Digit CUSIP",
                    "TICKER"},
                    "AXIOMA ID");
        }
    }
}
