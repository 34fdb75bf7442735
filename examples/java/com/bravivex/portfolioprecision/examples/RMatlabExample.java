package com.bravivex.portfolioprecision.examples;

import com.bravivex.portfolioprecision.RMatlabUtils;
import com.bravivex.portfolioprecision.ValueExtractor;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.io.ProcessingInfo;
import com.bravivex.portfolioprecision.io.xml.WorkspaceReader;

import java.io.File;
import java.util.Arrays;

/**
 * The R or Matlab session's part of the bridge: reads a workspace, then takes an asset set, a group
 * and an account's holdings out as arrays of Java primitives, the form those sessions bind to variables.
 * <p>
 * Usage: {@code RMatlabExample [workspace.xml [group-id [account-id]]]} (defaults: examples/workspace.xml,
 * Alphas, Acct1). The licence-checked calls (readWorkspace, createAssets) end at the licence check.
 */
public class RMatlabExample {

    /**
     * @param args workspace file, group id, account id
     * @throws Exception if the workspace cannot be read
     */
    public static void main(String[] args) throws Exception {
        String fileName = args.length > 0 ? args[0] : "examples/workspace.xml";
        String groupId = args.length > 1 ? args[1] : "Alphas";
        String accountId = args.length > 2 ? args[2] : "Acct1";

        // The session's first call: refused by the licence check.
        try {
            RMatlabUtils.readWorkspace(fileName);
        } catch (IllegalArgumentException e) {
            System.out.println("readWorkspace: " + e.getMessage());
        }

        // The workspace as the programs load it.
        WorkspaceReader wsr = new WorkspaceReader(false);
        wsr.loadWorkspace(new File(fileName).toURI().toURL(), new ProcessingInfo(), null);
        Workspace ws = wsr.getWorkspace();

        String[] ids = RMatlabUtils.extractAssetSet(ws.getMasterSet());
        Arrays.sort(ids);
        System.out.println("assets   " + Arrays.toString(ids));
        System.out.println(groupId + "   " + Arrays.toString(RMatlabUtils.extractGroup(ws, ws.getGroup(groupId), ids)));
        System.out.println(accountId + "    " + Arrays.toString(RMatlabUtils.extractHoldings(ws, ws.getAccount(accountId), ids)));
        ValueExtractor ve = new ValueExtractor(ws.getGroup(groupId));
        System.out.println("ValueExtractor " + Arrays.toString(ve.names()) + " " + Arrays.toString(ve.values()));

        try {
            RMatlabUtils.createAssets(ws, new String[] {"NEW"});
        } catch (IllegalArgumentException e) {
            System.out.println("createAssets: " + e.getMessage() + " (asset NEW made: " + (ws.getAsset("NEW") != null) + ")");
        }
    }
}
