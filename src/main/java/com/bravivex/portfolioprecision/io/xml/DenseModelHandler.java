/*
 * Reads a DENSE_MODEL element into a DenseRiskModel and writes one out.
 * setDenseRiskModelProperties must be called before any child element arrives: it stores the
 * identity, description and date, and creates the asset set and covariance map that startElement
 * fills. Each ASSET_REF opens a row map, and its nested COVARIANCE elements put entries into it.
 * The closing DENSE_MODEL tag turns the collected rows into a symmetric matrix, registers the
 * model through addCreatedObject and hands control back. writeRiskModel emits each asset's
 * diagonal and upper-triangle entries, which the reader mirrors into the lower triangle.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.DenseRiskModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class DenseModelHandler extends WorkspaceElementHandler {

    private String id;

    private String desc;

    private Date date;

    /**
     * Assets come out of this TreeSet in Asset natural order, and createDensemodel relies on that
     * order for its binary search.
     */
    private Set<Asset> assets = null;

    private HashMap<Asset, Map<Asset, Double>> covariances = null;

    /**
     * Row map of the ASSET_REF that is currently open; COVARIANCE elements write into it.
     */
    private Map<Asset, Double> assetCovariance = null;

    /**
     * False while the current ASSET_REF is invalid or a duplicate. Its COVARIANCE children are
     * then skipped with a warning, and the closing ASSET_REF tag resets the flag to true.
     */
    private boolean ok = true;

    DenseModelHandler( //
            BaseHandler wh) {

        super(wh);
    }

    /**
     * Sets the properties of the risk model to be created.
     *
     * @param id the risk model identity
     * @param desc the risk model description
     * @param d the risk model date
     */
    void setDenseRiskModelProperties( //
            String id, //
            String desc, //
            Date d) {

        this.id = id;
        this.desc = desc;
        this.date = d;
        this.assets = new TreeSet<Asset>();
        this.covariances = new HashMap<Asset, Map<Asset, Double>>();
    }

    @Override
    BaseHandler.OnInvalidReference getDefaultOnInvalidReference() {
        // By default, unknown asset names in this model are reported as warnings.
        return BaseHandler.OnInvalidReference.WARN;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {

        if (qName.equals("ASSET_REF")) {
            String name = atts.getValue("name");
            Asset a = getAsset(name);
            if (a == null) {
                ok = false;
                handleInvalidReference("name", name);
            } else if (!assets.add(a)) {
                ok = false;
                handleError("asset already in riskmodel : " + name);
            } else {
                assetCovariance = new HashMap<Asset, Double>();
                covariances.put(a, assetCovariance);
            }
        } else if (qName.equals("COVARIANCE")) {
            String name, value;
            int idx = atts.getIndex("asset-ref");
            name = atts.getValue(idx);
            if (ok) {
                idx = atts.getIndex("value");
                value = atts.getValue(idx);
                Asset a = getAsset(name);
                if (a == null) {
                    handleInvalidReference("name", name);
                } else {
                    try {
                        // A value such as "0.0025" is stored. Text that is not a number is
                        // reported, and only that entry is dropped.
                        Double d = new Double(value);
                        assetCovariance.put(a, d);
                    } catch (NumberFormatException e) {
                        handleError("error adding asset covariance for : " + name + " "
                                + e.getMessage());
                    }
                }
            } else {
                handleWarning("ignoring covariance for asset: " + name);
            }
        }
    }

    @Override
    void destroy() {
        resetHandler();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (qName.equals("ASSET_REF")) {
            ok = true;
        } else if (qName.equals("DENSE_MODEL")) {
            resumeAutoNotify();
            try {
                createDensemodel(); // May throw an exception
            } catch (IllegalArgumentException e) {
                this.handleError("error creating dense riskmodel : " + e.getMessage());
            }

            // The handler is reset whether or not the model was created. addCreatedObject is the
            // last step of createDensemodel, so a failure reported above registers nothing.
            resetHandler();
        }
    }

    private void createDensemodel() //
            throws IllegalArgumentException {

        // it is possible that the matrix does not contain
        // values for every asset.
        // Which is a perfectly plausible state.
        Asset[] az = assets.toArray(new Asset[assets.size()]);
        int numAssets = az.length;
        double[][] covar = new double[numAssets][numAssets];

        for (Iterator<Map.Entry<Asset, Map<Asset, Double>>> it = covariances.entrySet().iterator(); it
                .hasNext();) {

            Map.Entry<Asset, Map<Asset, Double>> entry = it.next();
            final Asset a1 = entry.getKey();
            // az is sorted in the same natural order as the TreeSet, so binarySearch gives each
            // asset's row index. An asset not listed as an ASSET_REF yields a negative index.
            final int index1 = Arrays.binarySearch(az, a1);

            Map<Asset, Double> assetCovar = entry.getValue();

            for (Iterator<Map.Entry<Asset, Double>> it2 = assetCovar.entrySet().iterator(); it2
                    .hasNext();) {

                Map.Entry<Asset, Double> innerEntry = it2.next();
                final Asset a2 = innerEntry.getKey();
                final int index2 = Arrays.binarySearch(az, a2);

                // A COVARIANCE that names a valid workspace asset without its own ASSET_REF ends
                // up here. The whole model is then refused, not just that entry.
                if (index1 < 0 || index2 < 0) {
                    throw new IllegalArgumentException("invalid asset pair: " //
                            + a1.getIdentity() + "," //
                            + a2.getIdentity());
                }
                double val = innerEntry.getValue().doubleValue();
                // Each entry fills both mirrored cells. With assets A<B<C, a COVARIANCE of 0.02
                // under B naming A sets covar[1][0] and covar[0][1] to 0.02. Pairs that are never
                // given stay 0.0. If both A→B and B→A are given, whichever the HashMap iteration
                // reaches last wins.
                covar[index1][index2] = val;
                covar[index2][index1] = val;
            }
        }

        DenseRiskModel drm = new DenseRiskModel( //
                super.getWorkspace(), //
                id, //
                desc, //
                date, //
                az, covar);

        addCreatedObject(drm);
    }

    static void writeRiskModel( //
            DenseRiskModel drm, //
            IndentedWriter iw, //
            boolean ns) //
            throws IOException {

        iw.writeIndents();
        iw.write("<");
        iw.write("DENSE_MODEL");
        // The namespace declaration is written only when the caller asks for it.
        if (ns) {
            WorkspaceWriter.writeNameSpace(iw);
        }
        WorkspaceWriter.writeIdentityAttributes(
                "riskmodel-id", drm, iw);
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();

        // Covariance element
        iw.writeIndents();
        iw.write("<");
        iw.write("COVARIANCES");
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
        iw.addIndent();

        SortedSet<Asset> allAssets = drm.getAssets();
        for (Iterator<Asset> it = allAssets.iterator(); it.hasNext();) {
            Asset aX = it.next();
            iw.writeIndents();
            iw.write("<");
            iw.write("ASSET_REF");
            WorkspaceWriter.writeAttribute(
                    "name", //
                    aX.getIdentity(), iw);
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
            iw.addIndent();
            // tailSet(aX) includes aX, so each row covers the diagonal and the assets after it.
            // For A<B the output is A with A and B, then B with B, so each pair appears once.
            for (Iterator<Asset> itb = allAssets.tailSet(aX).iterator(); itb.hasNext();) {
                Asset aY = itb.next();
                double cov = drm.getCovariance(aX, aY);
                // Zero entries are left out; the reader's matrix starts at 0.0, so they come back
                // unchanged.
                if (cov != 0.0) {
                    iw.writeIndents();
                    iw.write("<");
                    iw.write("COVARIANCE");
                    WorkspaceWriter.writeAttribute(
                            "asset-ref", //
                            aY.getIdentity(), iw);
                    WorkspaceWriter.writeAttribute(
                            "value", //
                            cov, iw);
                    iw.write("/>");
                    iw.write(WorkspaceWriter.NEWLINE);
                }
            }
            iw.removeIndent();
            iw.writeIndents();
            iw.write("</");
            iw.write("ASSET_REF");
            iw.write(">");
            iw.write(WorkspaceWriter.NEWLINE);
        }
        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write("COVARIANCES");
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);

        iw.removeIndent();
        iw.writeIndents();
        iw.write("</");
        iw.write("DENSE_MODEL");
        iw.write(">");
        iw.write(WorkspaceWriter.NEWLINE);
    }
}
