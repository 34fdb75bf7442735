package com.bravivex.portfolioprecision.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the lists of master file, composite and future database names together.
 *
 */
class MasterFileNames {
    private List<String> masterFiles_ = new ArrayList<>();
    private List<String> compositeDbNames_ = new ArrayList<>();
    private List<String> futureFamilies_ = new ArrayList<>();

    /**
     * Create an object holding the Master File databases and the
     * composite databases, with no future databases.
     *
     * @param masterFiles Master FIle databases
     * @param compositeDbName Composite databases
     */
    MasterFileNames(List<String> masterFiles, List<String> compositeDbName) {
        // The two-argument form gives an empty, modifiable future list.
        this(masterFiles, compositeDbName, new ArrayList<>());
    }

    /**
     * Create an object holding the Master File databases, the
     * composite databases and the future databases.
     *
     * @param masterFiles Master File databases
     * @param compositeDbName Composite databases
     * @param futureFiles Future databases
     */
    MasterFileNames(List<String> masterFiles, List<String> compositeDbName, List<String> futureFiles) {
        // The lists are stored as given, not copied, so later changes by the caller show through.
        // The field initializers are always overwritten here.
        this.masterFiles_ = masterFiles;
        this.compositeDbNames_ = compositeDbName;
        this.futureFamilies_ = futureFiles;
    }

    /**
     * Returns a list of the master file database Names.
     *
     * @return the {@link #masterFiles_}
     */
    List<String> getMasterFileNames() {
        // This returns the stored list itself; only the AsArray methods return new arrays.
        return this.masterFiles_;
    }

    /**
     * Returns an array of the master file database Names.
     *
     * @return the {@link #masterFiles_}
     */
    String[] getMasterFileNamesAsArray() {
        return this.masterFiles_.toArray(new String[this.masterFiles_.size()]);
    }

    /**
     * Returns a list of the composite database families
     *
     * @return a list of the composite database families
     */
    List<String> getCompositeFamilyNames() {
        return this.compositeDbNames_;
    }

    /**
     * Returns an array of the composite database families
     *
     * @return an array of the composite database families
     */
    String[] getCompositeFileNamesAsArray() {
        return this.compositeDbNames_.toArray(new String[this.compositeDbNames_.size()]);
    }

    /**
     * Returns a list of future database families
     *
     * @return a list of future database families
     */
    List<String> getFutureFamilyNames() {
        return this.futureFamilies_;
    }

    /**
     * Returns an array of future database families
     *
     * @return an array of future database families
     */
    String[] getFutureFileNamesAsArray() {
        return this.futureFamilies_.toArray(new String[this.futureFamilies_.size()]);

    }

}
