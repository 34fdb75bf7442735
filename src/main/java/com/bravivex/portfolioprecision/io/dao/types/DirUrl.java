/*
 * URL property type with AnyUrl's checks but its own error message for a bad directory URL.
 */
package com.bravivex.portfolioprecision.io.dao.types;

public class DirUrl extends AnyUrl {
	
	public DirUrl() {
		this("");
	}
	
	public DirUrl(String s) {
		// The implicit super() first runs AnyUrl's empty-string path, which leaves defaultUrl null
		// until it is set here.
		if (!s.equals("")){
			if (!isValidPropertyValue(s)){
				throw new IllegalArgumentException("invalid dir url: "+s);
			}
			defaultUrl=s;
		}
	}
	

}
