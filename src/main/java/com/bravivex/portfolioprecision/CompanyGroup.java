package com.bravivex.portfolioprecision;

import java.util.Date;

public class CompanyGroup extends SimpleGroup {

	/**
	 * This type of group is for composing companies to companies
	 */
	public CompanyGroup(Workspace ws, String id, String desc, Date d, Unit u) {
		super(ws, id, desc, d, u);
	}

	/**
	 * Compositions are permanent here; this always throws UnsupportedOperationException.
	 */
	@Override
	void removeAsset(Asset a) {
		throw new UnsupportedOperationException("Can't remove a composition from CompanyGroup");
	}

}
