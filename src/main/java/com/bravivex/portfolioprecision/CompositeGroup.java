/*
 * A SimpleGroup tagged with the CompositeConstituents marker interface, whose constructor passes
 * every argument unchanged to SimpleGroup.
 */
package com.bravivex.portfolioprecision;

import java.util.Date;

public class CompositeGroup extends SimpleGroup
    implements CompositeConstituents {

    public CompositeGroup(Workspace ws, String id, String desc, Date d,
        Unit u) {
        super(ws, id, desc, d, u);
    }
}
