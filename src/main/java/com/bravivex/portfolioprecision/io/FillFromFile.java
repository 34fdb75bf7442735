/*
 * Reads a delimited text file whose header row must contain a "name" column, and turns each later
 * row into a SelectionElement. Each element pairs a workspace asset, group, asset set or metagroup
 * with the property values from that row. The header cells are checked against selectionProps_,
 * and each row's values are kept only if the item's selection type supports them in
 * selectionTypesValuesMap_. So setSupportedSelectionProperties, and setSelectionProperties when
 * not building a constraint, must run before importStream. importStream returns a text log of
 * dropped rows and rejected columns, and addElementsToConstraint later hands the collected
 * elements to a SelectionConstraint.
 */
package com.bravivex.portfolioprecision.io;

import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.IdentifiableObject;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties.Property;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint.SelectionType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class FillFromFile {

    /**
     * Filled row by row in addToSelection; it is created only by the three-argument constructor.
     */
    private ArrayList<SelectionElement> selectionElements_;
    private File selectedFile_;
    private Workspace workspace;
    /**
     * The key set of selectionTypesValuesMap_; a row whose item type is not in it is dropped.
     */
    private Set<SelectionType> selectionTypes_;
    /**
     * Header properties accepted as columns; other known properties are reported as unsupported
     * and their column ignored.
     */
    private Set<Property> selectionProps_;
    private Map<SelectionType, Set<Property>> selectionTypesValuesMap_;
    private AssetMap assetMap_;
    private String delimiter_;
    private boolean isConstraint_;
    /**
     * Copied onto each element as it is created, so it must be set before importStream to take
     * effect.
     */
    private boolean elementsaveref_ = false;

    public FillFromFile(Workspace workspace, File selectedFile, boolean isConstraint) {
        this.selectedFile_ = selectedFile;
        this.workspace = workspace;
        this.isConstraint_ = isConstraint;
        this.selectionElements_ = new ArrayList<>();
    }

    public FillFromFile() {
    }


    @SuppressFBWarnings
    public StringBuffer importStream(String delim) throws IOException {
        delimiter_ = delim;
        FileReader in = new FileReader(selectedFile_);
        try {
        BufferedReader csvBuf = new BufferedReader(in);

        String inputLine = csvBuf.readLine();

        StringBuffer log = new StringBuffer();
        if (inputLine != null) {
            String[] inFields = inputLine.split(delim);
            int namecol = -1;
            // The loop breaks at the first "name" cell, so only that cell and those before it are
            // trimmed and lowercased; later header cells reach ExtendedProperties.valueOf as
            // written.
            for (int i = 0; i < inFields.length; i++) {
                inFields[i] = inFields[i].trim();
                inFields[i] = inFields[i].toLowerCase();
                if ("name".equals(inFields[i])) {
                    namecol = i;
                    break;
                }
            }
            boolean validHeaders = true;
            if (namecol == -1) {
                log.append("header line must have field \"name\"\n");
                validHeaders = false;
            }
            if (validHeaders) {
                // Indexed by column; the name column and every ignored column keep null.
                Property[] props = new Property[inFields.length];
                for (int i = 0; i < inFields.length; i++) {
                    if (i != namecol) {
                        String propName = inFields[i];
                        Property prop = ExtendedProperties.valueOf(propName);
                        // An unknown column is ignored and also makes the list of valid headers be
                        // appended at the end, but the rows are still read.
                        if (prop == null) {
                            log.append("Unknown property \"" + propName + "\" in column " + (i + 1) + ". The column will be ignored\n");
                            validHeaders = false;
                        } else {
                            if (!selectionProps_.contains(prop)) {
                                log.append("Unsupported property \"" + propName + "\" in column " + (i + 1) + ". The column will be ignored\n");
                                prop = null;
                            }
                        }

                        props[i] = prop;
                    }
                }

                while ((inputLine = csvBuf.readLine()) != null) {
                    // When a line contains a quote followed later by `",`, the text between the
                    // first quote and the first `",` becomes the first field, so that one field
                    // may contain the delimiter.
                    // Any later quoted fields are split as plain text.
                    if (!delim.equalsIgnoreCase("\t") && inputLine.contains("\"")
                            && inputLine.indexOf("\",") > inputLine.indexOf("\"")) {
                        LinkedList<String> ll = new LinkedList<>();
                        ll.add(inputLine.substring(inputLine.indexOf("\"") + 1, inputLine.indexOf("\",")));
                        inputLine = inputLine.substring((inputLine.indexOf("\",") + 2));

                        String[] temp = inputLine.split(delim);
                        ll.addAll(Arrays.asList(temp));
                        String[] inFieldsnew = ll.toArray(new String[0]);
                        addToSelection(inFieldsnew, props, workspace, log, namecol);
                    } else {
                        // String.split drops trailing empty fields, so a row with blank trailing
                        // cells is shorter than props; the loop in addToSelection stops at the
                        // shorter length.
                        inFields = inputLine.split(delim);
                        addToSelection(inFields, props, workspace, log, namecol);
                    }
                }
            }
            // Reached when the name column is missing or any header cell is unknown; unsupported
            // columns alone do not trigger it.
            if (!validHeaders) {
                log.append("Valid header fields are: \"name\"");
                for (Property conprop : selectionProps_) {
                    String propname = conprop.toString();
                    if (propname.equalsIgnoreCase("weight")) {
                        propname += "/ Multiplier";
                    }
                    if (propname.equals("max-violation")) {
                        propname += "/ Max Violation";
                    }
                    log.append(", \"" + propname + "\"");
                }
            }
        }
        return log;
        } finally {
            in.close();
        }

    }

    /**
     * A row shorter than the name column, or with an empty name cell, is skipped without a log
     * entry. Otherwise the name is looked up as an asset, then a group, then an asset set, then a
     * metagroup. The first match wins, so a name shared by an asset and a group resolves to the
     * asset.
     */
    private void addToSelection(String[] selection, Property[] props, Workspace workspace, StringBuffer log, int namecol) {
        IdentifiableObject item = null;
        ConstraintProperties cp = new ConstraintProperties();
        Set<Property> supported = null;
        if (selection != null && selection.length > namecol && !selection[namecol].equals("")) {
            String name = selection[namecol].trim();
            try {
                item = findAsset(name);
            } catch (RuntimeException e) {
                item = null;
            }
            if (item != null) {
                if (!isValidSelectionType(SelectionType.ASSET)) {
                    log.append("Dropped " + name + " invalid selection type.\n");
                    return;
                }
                supported = selectionTypesValuesMap_.get(SelectionType.ASSET);
            } else if ((item = workspace.getGroup(name)) != null) {
                if (!isValidSelectionType(SelectionType.GROUP)) {
                    log.append("Dropped " + name + " invalid selection type.\n");
                    return;
                }
                // Text unit groups are refused even when groups are an allowed selection type.
                if (Group.isTextUnitGroup(item)) {
                    log.append("Dropped " + name + " TextGroup.\n");
                    return;
                }
                supported = selectionTypesValuesMap_.get(SelectionType.GROUP);
            } else if ((item = workspace.getAssetSet(name)) != null) {
                if (!isValidSelectionType(SelectionType.SET)) {
                    log.append("Dropped " + name + " invalid selection type.\n");
                    return;
                }
                supported = selectionTypesValuesMap_.get(SelectionType.SET);
            } else if ((item = workspace.getMetagroup(name)) != null) {
                if (!isValidSelectionType(SelectionType.METAGROUP)) {
                    log.append("Dropped " + name + " invalid selection type.\n");
                    return;
                }
                supported = selectionTypesValuesMap_.get(SelectionType.METAGROUP);
            } else {
                log.append(selection[namecol] + " dropped , does not exist in workspace\n");
                return;
            }


            // Cells beyond the header width are ignored, and so are header columns missing from a
            // short row.
            for (int i = 0; i < selection.length && i < props.length; i++) {
                if (i != namecol) {
                    Property prop = props[i];
                    // Empty cells and properties not supported by this item's type are skipped. A
                    // value that fails to parse is logged and left unset, and the row is still
                    // added.
                    if (!selection[i].equals("") && supported.contains(prop)) {
                        try {
                            cp.setProperty(prop, prop.parseValueObject(selection[i]));
                        } catch (Exception ex) {
                            log.append("Error parsing property \"" + prop + "\" for item " + selection[namecol] + ", value \"" + selection[i] + "\"\n");
                        }
                    }
                }
            }

            SelectionElement element = new SelectionElement();
            element.setElement(item);
            element.setProperties(cp);
            element.setSaveByRef(elementsaveref_);

            selectionElements_.add(element);
        }
    }

    private boolean isValidSelectionType(SelectionType selectionType) {
        if (selectionTypes_.contains(selectionType)) {
            return true;
        }
        return false;
    }

    public void setAssetMapId(AssetMap assetMap) {
        assetMap_ = assetMap;
    }

    public ArrayList<SelectionElement> getSelectedElements() {
        return selectionElements_;
    }

    private Asset findAsset(String name) {
        // With an asset map set, names are resolved through it instead of the workspace default.
        return assetMap_ == null ? workspace.findAsset(name) : workspace.findAsset(name, assetMap_);
    }

    public void setSelectionProperties(Set<Property> props) {
        selectionProps_ = props;
    }

    /**
     * For constraints, the accepted header properties are replaced by a fixed set of five,
     * overriding any earlier setSelectionProperties call.
     */
    public void setSupportedSelectionProperties(Map<SelectionType, Set<Property>> selectionTypesValuesMap) {
        this.selectionTypesValuesMap_ = selectionTypesValuesMap;
        this.selectionTypes_ = selectionTypesValuesMap.keySet();
        if (isConstraint_) {
            addSelectionPropsForConstraints();
        }
    }

    private void addSelectionPropsForConstraints() {
        selectionProps_ = new HashSet<Property>();
        selectionProps_.add(Property.WEIGHT);
        selectionProps_.add(Property.MIN);
        selectionProps_.add(Property.MAX);
        selectionProps_.add(Property.PENALTY);
        selectionProps_.add(Property.MAX_VIOLATION);
    }

    public void addElementsToConstraint(SelectionConstraint selectionConstraint) {
        addElementsToConstraint(selectionConstraint, selectionElements_, false);
    }

    /**
     * With a file, a reference holding its path, the delimiter and any asset map identity is
     * recorded unless refbroken, in which case the reference is removed. delimiter_ is only set by
     * importStream. Without a file, an existing non-empty reference is removed only when
     * refbroken.
     */
    public void addElementsToConstraint(SelectionConstraint selectionConstraint, ArrayList<SelectionElement> selectionElements, boolean refbroken) {
        if (selectedFile_ != null) {
            if (!refbroken) {
                ConstraintProperties cp = new ConstraintProperties();
                cp.setProperty(Property.FILE_NAME, selectedFile_.getPath());
                cp.setProperty(Property.FILE_DELIMITER, delimiter_);
                if (this.assetMap_ != null) {
                    cp.setProperty(Property.FILE_ASSETMAP_ID, assetMap_.getIdentity());
                }
                selectionConstraint.addFileRefSelection(cp);
            } else {
                selectionConstraint.removeFileRefSelection();
            }
        } else if ((selectionConstraint.getFileRefSelection().getPropertyKeys().size() > 0) && refbroken) {
            selectionConstraint.removeFileRefSelection();
        }
         // Elements are dispatched by the type of their item; one matching none of the four types
         // is not added.
         for (SelectionElement element : selectionElements) {
            if (element.getElement() instanceof Metagroup) {
                selectionConstraint.addMetagroupSelection((Metagroup) element.getElement(), element.getProperties(), element.getSaveByRef());
            } else if (element.getElement() instanceof Group) {
                try {
                    selectionConstraint.addGroupSelection((Group) element.getElement(), element.getProperties(), element.getSaveByRef());
                } catch (IllegalArgumentException ae) {
                    // A rejected group is skipped, and the elements after it are still added.
                    continue;
                }
            } else if (element.getElement() instanceof Asset) {
                selectionConstraint.addAssetSelection((Asset) element.getElement(), element.getProperties(), element.getSaveByRef());
            } else if (element.getElement() instanceof AssetSet) {
                selectionConstraint.addAssetSetSelection((AssetSet) element.getElement(), element.getProperties(), element.getSaveByRef());
            }
        }
    }
    public void setElementSaveRef(boolean saveref){
        this.elementsaveref_ = saveref;
    }

}
