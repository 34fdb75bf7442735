package com.bravivex.portfolioprecision.dao;

import java.util.Date;
import java.util.HashMap;

/**
 * Mutable holder for the state and results of reading one covariance file. The array fields stay
 * null until the reader sets them, so callers must allow for null.
 */
class AxiomaCovObjects {
	
	private Date covDate = null;
	private String [] factors = null;
	private String [] factorDesc = null;
	/**
	 * Stays 1 unless the reader sets another version.
	 */
	private int formatVersion = 1;
	private double [][] covariances = null;	
	
	//this is the file URL from which we are extracting the cov data
	private String fileURL = null;
	
	//boolean indicating if we are in the data section of file or not.
	private boolean inDataSection = false;
	//line number we are currently at in the file
	private int lineNum = 0;
	//index of factor used to create matrix
	private int factorIdx = -1;
	//map of factor name and index
	private HashMap<String,Integer> factorIdxMap = new HashMap<String,Integer>();
	

	public Date getCovDate() {
		return covDate;
	}
	public void setCovDate(Date covDate) {
		this.covDate = covDate;
	}
	public String[] getFactors() {
		return factors;
	}
	public void setFactors(String[] factors) {
		this.factors = factors;
	}
	public String[] getFactorDesc() {
		return factorDesc;
	}
	public void setFactorDesc(String[] factorDesc) {
		this.factorDesc = factorDesc;
	}
	public int getFormatVersion() {
		return formatVersion;
	}
	public void setFormatVersion(int formatVersion) {
		this.formatVersion = formatVersion;
	}
	public double[][] getCovariances() {
		return covariances;
	}
	public void setCovariances(double[][] covariances) {
		this.covariances = covariances;
	}
	public String getFileURL() {
		return fileURL;
	}
	public void setFileURL(String fileURL) {
		this.fileURL = fileURL;
	}
	public boolean isInDataSection() {
		return inDataSection;
	}
	public void setInDataSection(boolean inDataSection) {
		this.inDataSection = inDataSection;
	}
	public int getLineNum() {
		return lineNum;
	}
	public void setLineNum(int lineNum) {
		this.lineNum = lineNum;
	}
	public int getFactorIdx() {
		return factorIdx;
	}
	public void setFactorIdx(int factorIdx) {
		this.factorIdx = factorIdx;
	}
	/**
	 * Returns the live map, not a copy, so entries a caller adds change this object's state.
	 */
	public HashMap<String, Integer> getFactorIdxMap() {
		return factorIdxMap;
	}
	/**
	 * Replaces the whole map. A null argument makes later getFactorIdxMap calls return null.
	 */
	public void setFactorIdxMap(HashMap<String, Integer> factorIdxMap) {
		this.factorIdxMap = factorIdxMap;
	}
	
	

}
