/* Stand-in for the vendor's data-directory reader library (com.axioma.flatfilereader): DbMeta.xml parser (layout in the README). */
package com.axioma.flatfilereader.dbmeta;

import com.axioma.flatfilereader.dbmeta.model.AxiomaDbMetaData;
import com.axioma.flatfilereader.dbmeta.model.ClassificationMetaData;
import com.axioma.flatfilereader.dbmeta.model.CompositeFamilyMetaData;
import com.axioma.flatfilereader.dbmeta.model.CurrencyConvergenceMetaData;
import com.axioma.flatfilereader.dbmeta.model.IndexFamilyMetaData;
import com.axioma.flatfilereader.dbmeta.model.IndexMetaData;
import com.axioma.flatfilereader.dbmeta.model.IndexNameMetaData;
import com.axioma.flatfilereader.dbmeta.model.ModelMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a DbMeta.xml catalogue. Elements are found wherever they stand in the document:
 * {@code FactorModel}, {@code IndexFamily} (with {@code Index}, with {@code IndexName}),
 * {@code CompositeFamily} (with {@code Model}), {@code Classification} and {@code CurrencyConvergence}.
 * Dates are yyyy-MM-dd.
 */
public class DbMetaFileReader {

    /**
     * @param url location of the DbMeta.xml file
     * @param log receives a summary of what was read
     * @return the catalogue
     * @throws SAXException if the file is not well-formed or a required attribute is missing or malformed
     * @throws IOException if the file cannot be read
     */
    public AxiomaDbMetaData parse(URL url, Logger log) throws SAXException, IOException {
        Document doc;
        try (InputStream in = url.openStream()) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in, url.toString());
        } catch (ParserConfigurationException ex) {
            throw new SAXException(ex);
        }

        List<ModelMetaData> models = new ArrayList<>();
        for (Element e : elements(doc.getDocumentElement(), "FactorModel")) {
            models.add(new ModelMetaData(required(e, "name"), e.getAttribute("region"), e.getAttribute("description"),
                    date(e, "fromDate"), date(e, "thruDate")));
        }

        List<IndexFamilyMetaData> families = new ArrayList<>();
        for (Element f : elements(doc.getDocumentElement(), "IndexFamily")) {
            List<IndexMetaData> indexes = new ArrayList<>();
            for (Element i : elements(f, "Index")) {
                List<IndexNameMetaData> names = new ArrayList<>();
                for (Element n : elements(i, "IndexName")) {
                    names.add(new IndexNameMetaData(required(n, "officialName"), date(n, "thruDate")));
                }
                indexes.add(new IndexMetaData(required(i, "name"), date(i, "fromDate"), date(i, "thruDate"), names));
            }
            families.add(new IndexFamilyMetaData(required(f, "name"), indexes));
        }

        List<CompositeFamilyMetaData> composites = new ArrayList<>();
        for (Element c : elements(doc.getDocumentElement(), "CompositeFamily")) {
            List<String> supported = new ArrayList<>();
            for (Element m : elements(c, "Model")) {
                supported.add(required(m, "name"));
            }
            composites.add(new CompositeFamilyMetaData(required(c, "name"), supported));
        }

        List<ClassificationMetaData> classifications = new ArrayList<>();
        for (Element e : elements(doc.getDocumentElement(), "Classification")) {
            classifications.add(new ClassificationMetaData(required(e, "name"), date(e, "fromDate"), date(e, "thruDate")));
        }

        List<CurrencyConvergenceMetaData> convergences = new ArrayList<>();
        for (Element e : elements(doc.getDocumentElement(), "CurrencyConvergence")) {
            String ratio = required(e, "ratio");
            try {
                convergences.add(new CurrencyConvergenceMetaData(required(e, "oldIsoCode"), required(e, "newIsoCode"),
                        date(e, "effectiveDate"), Double.parseDouble(ratio)));
            } catch (NumberFormatException ex) {
                throw new SAXException("Bad ratio \"" + ratio + "\" in CurrencyConvergence", ex);
            }
        }

        log.info("Read " + url + ": " + models.size() + " factor models, " + families.size() + " index families, "
                + composites.size() + " composite families, " + classifications.size() + " classifications, "
                + convergences.size() + " currency convergences");
        return new AxiomaDbMetaData(models, families, composites, classifications, convergences);
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static String required(Element e, String attribute) throws SAXException {
        String value = e.getAttribute(attribute).trim();
        if (value.isEmpty()) {
            throw new SAXException(e.getTagName() + " needs the attribute " + attribute);
        }
        return value;
    }

    private static LocalDate date(Element e, String attribute) throws SAXException {
        String value = required(e, attribute);
        try {
            return LocalDate.parse(value);
        } catch (IllegalArgumentException ex) {
            throw new SAXException("Bad date \"" + value + "\" in " + e.getTagName() + "/@" + attribute, ex);
        }
    }
}
