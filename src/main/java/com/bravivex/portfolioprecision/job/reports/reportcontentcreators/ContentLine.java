/*
 * Holds one row of string values addressed by column name, kept in the column order given at
 * construction.
 */
package com.bravivex.portfolioprecision.job.reports.reportcontentcreators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ContentLine {

	/** Names of the columns, in order **/
	private List<String> columnNames_ = new ArrayList<String>();

	/**
	 * Same length as columnNames_; each entry stays null until addValue sets it.
	 */
	private String[] values_;

	public ContentLine(Collection<String> columnNames) {
		this.columnNames_.addAll(columnNames);
		values_=new String[columnNames_.size()];
	}

	public void addValue(String columnName,String value){
		// indexOf finds the first match, so with duplicate names only the first slot can be set.
		int columnIndex=columnNames_.indexOf(columnName);
		if(columnIndex==-1){
			throw new ArrayIndexOutOfBoundsException("The columnName does not exist");
		}else{
			values_[columnIndex]=value;
		}

	}

	public String[] getContentLine(){
		// Returns a copy, so changes to it leave this line unchanged.
		return ArrayUtils.clone(values_);
	}
	
	public String[] getColumNames(){
		String[] columnNames= new String[columnNames_.size()];
		for (int i=0;i<columnNames.length;i++){
			columnNames[i]=columnNames_.get(i);
		}
		return columnNames;
	}

	@Override
	public String toString() {
		// Every value, null included, is followed by ", ", so the result ends with a trailing
		// separator.
		StringBuffer sf= new StringBuffer();
		for(String value: values_){
			sf.append(value).append(", ");
		}
		return sf.toString();
	}
}
