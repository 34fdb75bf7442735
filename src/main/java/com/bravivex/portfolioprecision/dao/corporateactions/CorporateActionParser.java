/*
 * Streams an XML feed of corporate actions with StAX and groups the resulting actions by asset and
 * ex date. The loop keeps the current ex date and asset as state. An ex_dt start element sets the
 * date, and an asset element builds a holder and registers an empty set for its (asset, date)
 * pair. Each action or encryptedaction element inside that asset becomes an attribute map, which
 * createAction turns into a typed action added to that set. Encrypted actions are first
 * unscrambled into the same key=value form, and end elements clear the matching state.
 */
package com.bravivex.portfolioprecision.dao.corporateactions;

import com.bravivex.utilities.encryption.DigestUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public final class CorporateActionParser {

    private static final Logger LOGGER = Logger.getLogger(CorporateActionParser.class);
    /**
     * Element local names recognized by the parsing loop.
     */
    private static final String EX_DT = "ex_dt";
    private static final String ASSET = "asset";
    private static final String ACTION = "action";
    private static final String ENCRYPTED_ACTION = "encryptedaction";
    /**
     * Values of an action's type attribute, matched case-sensitively in createAction.
     */
    private static final String CASH_DIV = "cash_div";
    private static final String ADJ_FACTOR = "adj_factor";
    private static final String TERMINATION = "termination";
    private static final String ACQUISITION = "acquisition";

    // Xml attributes
    private static final QName AXID_QNAME = QName.valueOf("ax_id");
    private static final QName TYPE_QNAME = QName.valueOf("type");
    private static final QName COMPOSITION_QNAME = QName.valueOf("composition");

    private static final String VAL = "val";
    private static final QName VAL_QNAME = QName.valueOf(VAL);

    private static final String TYPE = "type";
    private static final String CA_SEQ = "ca_sequence";

    // cash div attributes
    private static final String CURRENCY = "currency";

    // adj factor attributes
    private static final String SHARES_AF = "shares_af";

    private static final String SUB_TYPE = "sub_type";

    public static final String CURR_CONV_CORPACTIONS_FILE_PATH = "CorpActions-CurrencyConvergence.aux";

    private CorporateActionParser() {
    }

    public static Map<Pair<AssetHolder, LocalDate>, Set<CorporateAction>> parseCorporateActions(InputStream input)
            throws XMLStreamException {
        Preconditions.checkNotNull(input, "input cannot be null");

        XMLInputFactory factory = XMLInputFactory.newInstance();
        // DTD support is switched off so the reader does not process document type declarations in
        // the input.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLEventReader events = factory.createXMLEventReader(input);

        // Keyed by (asset, ex date). Each set is a HashSet, so actions of one class with equal
        // date, asset and sequence number collapse to the first one added.
        Map<Pair<AssetHolder, LocalDate>, Set<CorporateAction>> allActions = Maps.newHashMapWithExpectedSize(500);
        // Parsing state: the ex date and asset of the enclosing elements, null when outside them.
        LocalDate exDate = null;
        AssetHolder asset = null;
        DigestUtil digestHelper = new DigestUtil();

        while (events.hasNext()) {
            XMLEvent event = events.nextEvent();

            if (event.isStartElement()) {
                StartElement startEvent = event.asStartElement();
                String localName = startEvent.getName().getLocalPart();

                if (EX_DT.equals(localName)) {
                    // The val attribute is parsed by Joda's ISO local-date parser; a missing
                    // attribute makes getAttributeByName return null and the call throws
                    // NullPointerException.
                    exDate = LocalDate.parse(startEvent.getAttributeByName(VAL_QNAME).getValue());
                } else if (ASSET.equals(localName)) {
                    // Returns null for an unsupported asset type, which makes the guards below
                    // skip every action inside that asset.
                    asset = parseAssetElement(allActions, exDate, startEvent);
                } else if (ACTION.equals(localName) && asset != null) {
                    Map<String, String> attributes = parseAction(startEvent);
                    CorporateAction action = createAction(asset, exDate, attributes);
                    // The set exists because parseAssetElement registered this exact (asset,
                    // exDate) pair, a null date included, when the asset element started. This
                    // relies on the ex date being unchanged since then.
                    allActions.get(new ImmutablePair<>(asset, exDate)).add(action);
                } else if (ENCRYPTED_ACTION.equals(localName) && asset != null) {
                    // The action is unscrambled using the asset symbol and ex date, then follows
                    // the same path as a plain action.
                    Map<String, String> attributes = decryptAction(asset, exDate, startEvent, digestHelper);
                    CorporateAction action = createAction(asset, exDate, attributes);
                    allActions.get(new ImmutablePair<>(asset, exDate)).add(action);
                }
            }


            // To skip over sections of the xml, reset the location when an end element is reached
            if (event.isEndElement()) {
                String localName = event.asEndElement().getName().getLocalPart();
                // After an asset closes, action elements are ignored until the next asset element
                // opens.
                if (ASSET.equals(localName)) {
                    asset = null;
                } else if (EX_DT.equals(localName)) {
                    exDate = null;
                }
            }
        }

        return allActions;
    }

    private static AssetHolder parseAssetElement(
            Map<Pair<AssetHolder, LocalDate>, Set<CorporateAction>> allActions,
            LocalDate exDate, StartElement startEvent) {
        // Both ax_id and type attributes are required; if either is missing, getValue is called on
        // null and throws NullPointerException.
        String assetId = startEvent.getAttributeByName(AXID_QNAME).getValue();
        String assetType = startEvent.getAttributeByName(TYPE_QNAME).getValue();

        AssetHolder asset = null;

        // Asset type is matched ignoring case, so "Cash" builds a CashAssetHolder.
        if ("simple".equalsIgnoreCase(assetType)) {
            asset = new SimpleAssetHolder(assetId);
        } else if ("cash".equalsIgnoreCase(assetType)) {
            asset = new CashAssetHolder(assetId);
        } else if ("composite".equalsIgnoreCase(assetType)) {
            String compositionAttributeName = startEvent.getAttributeByName(COMPOSITION_QNAME).getValue();
            asset = new CompositeAssetHolder(assetId, compositionAttributeName);
        } else {
            LOGGER.error(String.format("Unsupported asset type [%s], skipping asset [%s]", assetType, assetId));
            // No pair is registered for a skipped asset.
            return null;
        }

        ImmutablePair<AssetHolder, LocalDate> pair = new ImmutablePair<>(asset, exDate);
        // A repeated asset on the same ex date keeps its existing set, so actions from both
        // elements accumulate together.
        if (!allActions.containsKey(pair)) {
            allActions.put(pair, Sets.newHashSetWithExpectedSize(2));
        }

        return asset;
    }

    private static Map<String, String> decryptAction(AssetHolder asset, LocalDate date,
                                                     StartElement actionEl, DigestUtil digestHelper) {
        String base64Val = actionEl.getAttributeByName(VAL_QNAME).getValue();
        byte[] scrambledBytes = Base64.decodeBase64(base64Val);
        String value = digestHelper.unscrambleString(scrambledBytes, asset.getSymbol(), date,
                "");
        Map<String, String> attributeMap = Maps.newHashMapWithExpectedSize(10);
        // The unscrambled text is colon-separated key=value pairs, so
        // "type=termination:ca_sequence=3" gives {type: termination, ca_sequence: 3}. A pair
        // without '=' throws ArrayIndexOutOfBoundsException, text after a second '=' is dropped,
        // and a repeated key keeps its last value.
        for (String attribute : value.split(":")) {
            String[] keyVal = attribute.split("=");
            attributeMap.put(keyVal[0], keyVal[1]);
        }

        return attributeMap;
    }

    private static Map<String, String> parseAction(StartElement actionEl) {
        // Every attribute of the element is copied by local name, type and val included, so the
        // map has the same shape as a decrypted action.
        Map<String, String> attributeMap = Maps.newHashMapWithExpectedSize(10);
        Iterator<Attribute> it = actionEl.getAttributes();
        while (it.hasNext()) {
            Attribute attr = it.next();
            attributeMap.put(attr.getName().getLocalPart(), attr.getValue());
        }

        return attributeMap;
    }

    private static CorporateAction createAction(AssetHolder asset, LocalDate date,
                                                Map<String, String> attributes) {
        // Each branch reads ca_sequence with Integer.parseInt, so a missing or non-numeric
        // sequence throws NumberFormatException. A missing val or shares_af makes Double.valueOf
        // throw NullPointerException.
        String actionType = attributes.get(TYPE);

        if (CASH_DIV.equals(actionType)) {
            int caSequence = Integer.parseInt(attributes.get(CA_SEQ));
            Double value = Double.valueOf(attributes.get(VAL));

            String ccyIso = attributes.get(CURRENCY);
            // the cash asset id has the CSH_[CurrIdentifier]__ format
            String cashAssetName = getCurrencyAssetID(new CurrencyHolder(ccyIso, null));

            // A fresh CashAssetHolder is built from the CSH_ name. When the action's own asset is
            // a cash holder with that symbol, the two are equal and CashDividend merges the value
            // into a single entry.
            CashAssetHolder currency = new CashAssetHolder(cashAssetName);
            String subType = attributes.get(SUB_TYPE);

            Preconditions.checkState(currency != null, "Can't resolve cash asset [%s] for ISO code [%s]", cashAssetName, ccyIso);
            return new CashDividend(asset, date, subType, caSequence, value, currency);
        } else if (ADJ_FACTOR.equals(actionType)) {
            int caSequence = Integer.parseInt(attributes.get(CA_SEQ));
            Double sharesAF = Double.valueOf(attributes.get(SHARES_AF));
            String subType = attributes.get(SUB_TYPE);

            return new AdjustmentFactor(asset, date, subType, caSequence, sharesAF);
        } else if (TERMINATION.equals(actionType)) {
            int caSequence = Integer.parseInt(attributes.get(CA_SEQ));
            return new Termination(asset, date, caSequence);
        } else if (ACQUISITION.equals(actionType)) {
            int caSequence = Integer.parseInt(attributes.get(CA_SEQ));
            Double value = Double.valueOf(attributes.get(VAL));
            // The new asset comes from the new_ax_id attributes. An unsupported or missing type
            // gives null, which Acquisition's ImmutableMap.of then rejects with
            // NullPointerException.
            AssetHolder newAsset = createAssetHolder(attributes, "new_ax_id", "new_ax_id_type",
                    "new_ax_id_composition");

            return new Acquisition(asset, date, caSequence, newAsset, value);
        } else if ("SPIN_OFF".equalsIgnoreCase(actionType)) {
            int caSequence = Integer.parseInt(attributes.get(CA_SEQ));
            Double value = Double.valueOf(attributes.get(VAL));
            AssetHolder newAsset = createAssetHolder(attributes, "new_ax_id", "new_ax_id_type",
                    "new_ax_id_composition");

            return new Spinoff(asset, date, caSequence, newAsset, value);
        } else {
            // An unknown or missing type aborts the whole parse, and the actions gathered so far
            // are never returned.
            throw new IllegalStateException(String.format("Unsupported action type [%s]", actionType));
        }
    }

    public static String getCurrencyAssetID(CurrencyHolder currencyHolder) {
        // An ID of "X" gives "CSH_X__"; a null ID yields "CSH_null__" through string
        // concatenation.
        return "CSH_" + currencyHolder.getID() + "__";
    }


    /**
     * Same type dispatch as parseAssetElement, but it reads from an attribute map whose key names
     * are passed in and registers nothing in the result map. An unsupported type is logged and
     * yields null.
     */
    private static AssetHolder createAssetHolder(Map<String, String> attributes, String axidAtt,
                                                 String typeAtt, String compositionAtt) {
        String assetId = attributes.get(axidAtt);
        String assetType = attributes.get(typeAtt);

        AssetHolder asset = null;

        if ("simple".equalsIgnoreCase(assetType)) {
            asset = new SimpleAssetHolder(assetId);
        } else if ("cash".equalsIgnoreCase(assetType)) {
            asset = new CashAssetHolder(assetId);
        } else if ("composite".equalsIgnoreCase(assetType)) {
            String compositionAttributeName = attributes.get(compositionAtt);
            asset = new CompositeAssetHolder(assetId, compositionAttributeName);
        } else {
            LOGGER.error(String.format("Unsupported asset type [%s], skipping asset [%s]", assetType, assetId));
        }

        return asset;
    }
}
