/*
 * Collects workspace items from the XML whose references to groups, metagroups, asset maps, sets,
 * assets, accounts or other elements cannot be resolved yet during parsing, and builds them later
 * once those references exist. Handlers register pending work through the add and is-delayed
 * methods, and each of these records the item with a multimap of the element types and names it
 * still needs. processDelayedDataOrDAOs is then called. Before setFinalAttemptTrue it runs only
 * queued DAOs, each as soon as its needed elements appear. After it, every kind of pending item is
 * processed in dependency order, and anything still unresolved is forced through so that its
 * missing references are reported. Each pending item keeps a processed flag so that later passes
 * never rebuild it, and the shared Workspace is read to test readiness and written with the
 * results.
 */
package com.bravivex.portfolioprecision.io.xml;

import com.bravivex.portfolioprecision.Account;
import com.bravivex.portfolioprecision.Asset;
import com.bravivex.portfolioprecision.AssetMap;
import com.bravivex.portfolioprecision.AssetSet;
import com.bravivex.portfolioprecision.AssetValue;
import com.bravivex.portfolioprecision.CombinedClassification;
import com.bravivex.portfolioprecision.CompositeAsset;
import com.bravivex.portfolioprecision.DiffData;
import com.bravivex.portfolioprecision.DiffData.DiffTerm;
import com.bravivex.portfolioprecision.Group;
import com.bravivex.portfolioprecision.HoldingLot;
import com.bravivex.portfolioprecision.Holdings;
import com.bravivex.portfolioprecision.ITextGroup;
import com.bravivex.portfolioprecision.InternalAssetSetFromGroup;
import com.bravivex.portfolioprecision.InternalUnWeightedMetagroup;
import com.bravivex.portfolioprecision.Metagroup;
import com.bravivex.portfolioprecision.NontaxableHoldings;
import com.bravivex.portfolioprecision.RiskModel;
import com.bravivex.portfolioprecision.TaxableHoldings;
import com.bravivex.portfolioprecision.TransactionCostModel;
import com.bravivex.portfolioprecision.TransactionLot;
import com.bravivex.portfolioprecision.Workspace;
import com.bravivex.portfolioprecision.Workspace.ElementType;
import com.bravivex.portfolioprecision.WorkspaceElement;
import com.bravivex.portfolioprecision.dao.CompositeProvider;
import com.bravivex.portfolioprecision.io.dao.DAOParameters;
import com.bravivex.portfolioprecision.io.dao.DAOProcessingException;
import com.bravivex.portfolioprecision.io.dao.DAOProcessor;
import com.bravivex.portfolioprecision.io.dao.InLineDAOProcessor;
import com.bravivex.portfolioprecision.io.xml.AssetSetSelectionHandler.AssetSetSelection;
import com.bravivex.portfolioprecision.io.xml.MetagroupsHandler.CombinedClassificationInput;
import com.bravivex.portfolioprecision.optimization.ComplianceAccount;
import com.bravivex.portfolioprecision.optimization.constraints.ConstraintProperties;
import com.bravivex.portfolioprecision.optimization.constraints.SelectionConstraint;
import com.bravivex.utilities.collections.CustomTable;
import com.bravivex.utilities.io.InputStreamFactory;
import com.bravivex.utilities.xml.Encode;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 *
 * This is used to delay the processing of handlers (metagroup, group ,cost model, txn) , DAOs and other tags
 *  because they have reference to that might not available right when the handler is called.
 *  This will contain the all the elements that need to be processed at the end of fetching entire XML
 *
 */
class DelayedProcessor {

	/**
	 * Every lookup, readiness test and result write goes through this workspace; it is fixed at
	 * construction.
	 */
	private Workspace ws;
	/**
	 * Holds the DAO most recently instantiated by process. processDelayedDAOs reads its created
	 * objects right after process returns, so those two calls must stay paired with no other
	 * assignment of this field between them.
	 */
	private DAOProcessor daop = null;
	/**
	 * Once set by setFinalAttemptTrue it is never cleared. Every process method then handles
	 * unprocessed items even if their references are still missing, and that is how unresolved
	 * names end up reported as invalid references.
	 */
	private boolean finalAttempt = false;
	/**
	 * Queued DAOs in registration order. DelayedProcessorRO keeps Object identity equality, so
	 * registering the same class and properties twice gives two entries.
	 */
	private Set<DelayedProcessorRO> daos = Sets.newLinkedHashSet();
	/**
	 * These fully qualified class names are compared by exact string equality, both with a DAO's
	 * class name and with the class names of the workspace data providers. The ETF DAO waits until
	 * the other two are registered as data providers.
	 */
	private String axiomaEtfDaoName = "com.bravivex.portfolioprecision.dao.AxiomaETFDAO";
	private String axiomaMasterDaoName = "com.bravivex.portfolioprecision.dao.AxiomaMasterDAO";
	private String axiomaRiskModelDaoName = "com.bravivex.portfolioprecision.dao.AxiomaRiskModelDAO";

	/**
	 * Names of composite assets that queued composite-producing DAOs will create. A file-based DAO
	 * whose input mentions one of these names is delayed too, so that it runs after the composite
	 * exists.
	 */
	private Set<String> missingCompositeAssets = Sets.newLinkedHashSet();

	/**
	 * The linked maps and sets below keep registration order, so each pass handles pending items
	 * in the order the parser met them. The maps are keyed by element id, so repeated
	 * registrations for one id merge into a single pending record.
	 */
	private Map<String, DelayedMetagroup> delayedMgs = new LinkedHashMap<String, DelayedMetagroup>();
	private Set<DelayedCombinedClassification> delayedCCs = new LinkedHashSet<DelayedCombinedClassification>();
	private Map<String, DelayedAssetSet> delayedAssetSets = new LinkedHashMap<String, DelayedAssetSet>();
	private Map<String, DelayedGroup> delayedGroups = new LinkedHashMap<String, DelayedGroup>();
	private Map<String, DelayedAssetMap> delayedMaps = new LinkedHashMap<String, DelayedAssetMap>();
	private Set<DelayedDiffTerm> delayedDiffTerms = new LinkedHashSet<DelayedDiffTerm>();

	/**
	 * Workspace-level default keys, such as alpha-group or risk-model, mapped to element names.
	 * processWorkspaceRebalancingDefaults applies them with no account.
	 */
	private Map<String, String> rebalancingDefaultNames = new HashMap<String, String>();
	/**
	 * Pending holdings, defaults and constraint references for accounts that already exist in the
	 * workspace, keyed by account id.
	 */
	private Map<String, DelayedAccount> delayedAccounts = new LinkedHashMap<String, DelayedAccount>();

	/**
	 * Per-run override of the workspace scan-files setting; null means isDelayedProcessRequired
	 * falls back to ws.isScanFiles().
	 */
	private Boolean scanFiles = null;

	/**
	 * DAO classes whose input file, named by the url property, may be read line by line for
	 * pending composite asset names before deciding whether the DAO must wait.
	 */
	private static Set<String> DAOsToScanFiles = new HashSet<String>();

	static {
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.ImportAssistantDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.DelimitedSingleMapDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.DelimitedSingleGroupDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.DelimitedSingleBenchmarkDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.DelimitedPriceGroupDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.DelimitedMultiGroupDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.DatedDelimitedSingleGroupDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.DatedDelimitedSingleBenchmarkDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.DelimitedPieceWiseLinearCostModelDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.DelimitedLinearCostModelDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.ITGPieceWiseLinearCostModelDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.DelimitedSingleSetDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.TaxableAccountDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.NontaxableTradeUpdateDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.NonTaxableAccountDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.MultiTaxableAccountDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.MultiNonTaxableAccountDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.DatedNonTaxableAccountDAO");
		DAOsToScanFiles.add("com.bravivex.portfolioprecision.dao.BarraAccountDAO");

	}

	public DelayedProcessor(Workspace ws) {
		this.ws = ws;
	}

	/**
	 * Passing null restores the fallback to the workspace setting.
	 */
	void setScanFiles(Boolean scanFiles) {
		this.scanFiles = scanFiles;
	}

	/**
	 * The getters return the live maps, so a handler that changes them changes what later passes
	 * process.
	 */
	Map<String, DelayedMetagroup> getDelayedMetagroups() {
		return delayedMgs;
	}

	Map<String, DelayedGroup> getDelayedGroups() {
		return delayedGroups;
	}

	Map<String, DelayedAccount> getDelayedAccounts() {
		return delayedAccounts;
	}

	/**
	 * Fills in holdings, rebalancing defaults and compliance constraints for accounts already
	 * created in the workspace. An account is handled once all its recorded asset, map and default
	 * references exist, or on the final attempt regardless. References still missing at that point
	 * are reported one by one and skipped, and the rest of the account is still built.
	 */
	void processDelayedAccounts(BaseHandler bh) throws SAXException {
		for (Map.Entry<String , DelayedAccount> entry : delayedAccounts.entrySet()) {
			DelayedAccount delayedAccount = entry.getValue();
			SetMultimap<ElementType, String> missingDAOElements = delayedAccount.getMissingDAOElements();
			// A missing use-map is added to the account's own stored dependency set. Because
			// SetMultimap.put ignores a pair already present, repeated passes do not grow it.
			String mapName = delayedAccount.getMap();
			if(mapName != null && ws.getAssetMap(mapName) == null) {
				missingDAOElements.put(ElementType.ASSETMAP, mapName);
			}

			boolean isDaoReadyToBeProcessed = !delayedAccount.isProcessed() && isWorkspaceElementReadyToBeProcessed(missingDAOElements);
			// On the final attempt an unprocessed account is handled even when dependencies are
			// missing; a processed one never is.
			boolean isLastAttempt = finalAttempt && !delayedAccount.isProcessed();

			if (isDaoReadyToBeProcessed || isLastAttempt) {
				bh.getClassLogger().debug("---------- Delayed Processing for Non taxable account -------------" + entry.getKey());
				// The Account object was created earlier; the pending record holds only the data
				// still to attach.
				Account account = ws.getAccount(entry.getKey());
				if (account == null) {
					bh.handleError(String.format("Account %s not found in the workspace", entry.getKey()));
					continue;
				}
				AssetMap assetMap = mapName != null ? ws.getAssetMap(mapName) : null;
				// A named map that is still absent here can only occur on the final attempt. The
				// account is then destroyed and left unprocessed, and none of its holdings,
				// defaults or constraints are applied.
				if (mapName != null && assetMap == null) {
					bh.handleInvalidReference("use-map", mapName);
					try {
						account.destroy();
					} catch (IllegalStateException e) {
						bh.handleWarning(String.format("Errror destroying account %s with missing referenced use-map %s in the workspace : %s", entry.getKey(), mapName, e.getMessage()));
						// Both branches skip the account, so the only difference is the extra
						// warning when destroy fails.
						continue;
					}
					continue;
				}
				if(!account.isTaxable()) {
					// The new holdings start from a copy of any holdings the account already has,
					// so delayed values are appended rather than replacing earlier ones.
					List<AssetValue> holdingAssetValues = Lists.newArrayList(account.getHoldings());
					for (Map.Entry<String,String> assetValues : delayedAccount.getAssetValues().entrySet()) {
						String assetId = assetValues.getKey();
						// Asset ids are resolved through the account's use-map when one is named;
						// an unresolved id drops only that holding.
						Asset asset = AssetSetSelectionHandler.getAsset(assetId, mapName, ws);
						if (asset == null) {
							bh.handleInvalidReference("name", assetId);
							continue;
						}
						try {
							// parseDouble throws NumberFormatException, a subclass of
							// IllegalArgumentException. Text such as "12a" therefore becomes a
							// recoverable error and only that asset is left out.
							Double value = Double.parseDouble(assetValues.getValue());
							holdingAssetValues.add(new AssetValue(asset, value.doubleValue()));
						} catch (IllegalArgumentException e) {
							bh.handleRecoverableError("error adding asset : " + assetId + " " +  e.getMessage());
						}
					}
					// An empty list uses the no-argument constructor instead of passing the empty
					// list.
					Holdings holdings = (holdingAssetValues.size() > 0) ? new NontaxableHoldings(holdingAssetValues) : new NontaxableHoldings();
					account.setHoldings(holdings);
				} else {
					// For taxable accounts, existing holding lots and transaction lots are copied
					// and the delayed lots are appended to them.
					List<HoldingLot> holdingLots = Lists.newArrayList(account.getHoldingLots());
					for(DelayedLotHolder lotHolder: delayedAccount.getHoldingLots()) {
						String assetId = lotHolder.getAssetId();
						Asset asset = AssetSetSelectionHandler.getAsset(assetId, mapName, ws);
						if (asset == null) {
							bh.handleInvalidReference("name", assetId);
							continue;
						}
						try {
							double shares = Double.parseDouble(lotHolder.getShares());
							Date date = Encode.getXmlDate(lotHolder.getBuyDate());
							double price = Double.parseDouble(lotHolder.getBuyPrice());
							// The flag is set on the shared Asset, not on the lot, so the last lot
							// parsed for an asset decides it for every lot of that asset.
							// Boolean.parseBoolean returns false for null and for any text other
							// than "true" in any case.
							asset.setHeldShortAndTaxedAsLong(Boolean.parseBoolean(lotHolder.isHeldShortAndTaxedAsLong()));
							String lotId = lotHolder.getLotId();
							holdingLots.add(new HoldingLot(lotId, asset, date, shares, price));
						} catch (IllegalArgumentException e) {
							bh.handleRecoverableError("error adding asset : " + assetId + " " +  e.getMessage());
						}
					}
					// Transaction lots also need a sell date and a sell price. Any field that
					// fails to parse drops the whole lot and leaves the others.
					List<TransactionLot> transactionLots = Lists.newArrayList(account.getTransactionLots());
					for(DelayedLotHolder lotHolder : delayedAccount.getTransactionLots()) {
						String assetId = lotHolder.getAssetId();
						Asset asset = AssetSetSelectionHandler.getAsset(assetId, mapName, ws);
						if (asset == null) {
							bh.handleInvalidReference("name", assetId);
							continue;
						}
						try {
							double shares = Double.parseDouble(lotHolder.getShares());
							Date date = Encode.getXmlDate(lotHolder.getBuyDate());
							double price = Double.parseDouble(lotHolder.getBuyPrice());
							Date sellDate = Encode.getXmlDate(lotHolder.getSellDate());
							double sellPrice = Double.parseDouble(lotHolder.getSellPrice());
							asset.setHeldShortAndTaxedAsLong(Boolean.parseBoolean(lotHolder.isHeldShortAndTaxedAsLong()));
							String lotId = lotHolder.getLotId();
							transactionLots.add(new TransactionLot(lotId, asset, shares, date, price, sellDate, sellPrice));
						} catch (IllegalArgumentException e) {
							bh.handleRecoverableError("error adding asset : " + assetId + " " +  e.getMessage());
						}
					}
					Holdings holdings = new TaxableHoldings(holdingLots, transactionLots);
					account.setHoldings(holdings);
				}
				// The account's own defaults are applied to the account, not to the workspace.
				// Price-group and transaction-cost-model are exceptions and still set workspace
				// defaults.
				processRebalancingDefaults(bh, account, delayedAccount.getRebalancingDefaults());
				// Selection constraints are attached only when the account is a ComplianceAccount;
				// recorded constraint references of other accounts are not used.
				if (account instanceof ComplianceAccount) {
					addComplianceConstraints(bh, delayedAccount);
				}
				// The account is marked processed even if some assets or lots were dropped, so it
				// is not revisited.
				delayedAccount.setProcessed(true);
			}
		}
	}

	/**
	 * Resolves each recorded constraint reference cell by its element type and adds it as a
	 * selection on its SelectionConstraint. Missing groups and assets are reported as invalid
	 * references. A missing set or metagroup may instead be replaced by an internal one built from
	 * the group or metagroup named in the MIN_VALUES or MAX_VALUES property, and the min name wins
	 * when both are present.
	 */
	private void addComplianceConstraints(BaseHandler bh, DelayedAccount delayedAccount) throws SAXException {
		for (Map.Entry<SelectionConstraint, Table<ElementType, String, ConstraintProperties>> conEntry : delayedAccount.getConstraints().entrySet()) {
			SelectionConstraint con = conEntry.getKey();
			for (Table.Cell<ElementType, String, ConstraintProperties> cell : conEntry.getValue().cellSet()) {
				if (cell.getRowKey().equals(ElementType.GROUP)) {
					Group group = ws.getGroup(cell.getColumnKey());
					if (group == null) {
						bh.handleInvalidReference("name", cell.getColumnKey());
						continue;
					}
					con.addGroupSelection(group, cell.getValue());
				} else if (cell.getRowKey().equals(ElementType.SET)) {
					AssetSet set = ws.getAssetSet(cell.getColumnKey());
					ConstraintProperties cp = cell.getValue();
					if (set == null) {
						// These properties name the group whose assets stand in for the missing
						// set.
						String minGroup = (String) cp.getProperty(ConstraintProperties.Property.MIN_VALUES_GROUP);
						String maxGroup = (String) cp.getProperty(ConstraintProperties.Property.MAX_VALUES_GROUP);
						if (minGroup != null || maxGroup != null) {
							try {
								set = InternalAssetSetFromGroup.getInternalAssetSetFromGroup(getWorkspace(),
										minGroup != null ? getWorkspace().getGroup(minGroup) : getWorkspace().getGroup(maxGroup));
								con.addAssetSetSelection(set, cp);
							} catch (IllegalArgumentException ex) {
								// The exception is rethrown with the constraint identity instead
								// of being reported, so it ends the whole account pass.
								throw new IllegalArgumentException("Unable to create InternalAssetSet for contraint: " + con.getIdentity());
							}
						}
						// Here set is non-null only when the fallback built an internal set;
						// otherwise the original name is reported.
						if (set == null) {
							bh.handleInvalidReference("name", cell.getColumnKey());
						}
						continue;
					}
					con.addAssetSetSelection(set, cell.getValue());
				} else if (cell.getRowKey().equals(ElementType.ASSET)) {
					Asset asset = ws.getAsset(cell.getColumnKey());
					if (asset == null) {
						bh.handleInvalidReference("name", cell.getColumnKey());
						continue;
					}
					con.addAssetSelection(asset, cell.getValue());
				} else if (cell.getRowKey().equals(ElementType.METAGROUP)) {
					Metagroup mg = ws.getMetagroup(cell.getColumnKey());
					ConstraintProperties cp = cell.getValue();
					if (mg == null) {
						String minMetagroup = (String) cp.getProperty(ConstraintProperties.Property.MIN_VALUES_METAGROUP);
						String maxMetagroup = (String) cp.getProperty(ConstraintProperties.Property.MAX_VALUES_METAGROUP);
						if (minMetagroup != null || maxMetagroup != null) {
							try {
								mg = InternalUnWeightedMetagroup.getInternalUnWeightedMetagroup(getWorkspace(),
										minMetagroup != null ? getWorkspace().getMetagroup(minMetagroup) : getWorkspace().getMetagroup(maxMetagroup));
								con.addMetagroupSelection(mg, cp);
							} catch (IllegalArgumentException ex) {
								throw new IllegalArgumentException("Unable to create InternalAssetSet for contraint: " + con.getIdentity());
							}
						}
						if (mg == null) {
							bh.handleInvalidReference("name", cell.getColumnKey());
						}
						continue;
					}
					con.addMetagroupSelection(mg, cell.getValue());
				}
			}
			// This check runs after all cells, so a constraint whose references were all missing
			// is still kept but flagged with a warning.
			if (!con.hasSelection()) {
				bh.handleWarning("constraint " + con.getIdentity() + " has no selection");
			}
		}
	}

	/**
	 * Records one piece of pending account data. The first call for an id creates the record and
	 * fixes its use-map; later calls only add to it and ignore their map argument. Each asset
	 * value and lot adds its asset as a dependency. A default with a non-null element type adds
	 * that element too, so the account waits for all of them.
	 */
	void addDelayedAccounts(String id, String assetId, String value, String map, String defaultType,
			String defaultName, ElementType defaultEleType, DelayedLotHolder holdingLot, DelayedLotHolder transactionLot) {
		if (!delayedAccounts.containsKey(id)) {
			delayedAccounts.put(id, new DelayedAccount(id, map));
		}
		DelayedAccount delayedAccount = delayedAccounts.get(id);
		// An asset value needs both an asset id and a value, while a lot needs only the asset id.
		// Several of these may be recorded in one call.
		if (assetId != null && value != null) {
			delayedAccount.addAssetValue(assetId, value);
		}
		if(assetId != null && holdingLot != null) {
			delayedAccount.addHoldingLot(holdingLot);
		}
		if(assetId != null && transactionLot != null) {
			delayedAccount.addTransactionLot(transactionLot);
		}
		// The default type is stored as given, even if null; only the name decides whether
		// anything is recorded.
		if (defaultName != null) {
			delayedAccount.addRebalancingDefaults(defaultType, defaultName, defaultEleType);
		}
	}


	/**
	 * Records one selection-constraint reference for a compliance account. The reference is kept
	 * only when constraint, element type, name and properties are all non-null, and it then makes
	 * the account wait for the referenced element.
	 */
	void addDelayedComplianceAccounts(String id, String map, SelectionConstraint con, ElementType eleType, String eleName,
			ConstraintProperties props) {
		if (!delayedAccounts.containsKey(id)) {
			delayedAccounts.put(id, new DelayedAccount(id, map));
		}
		DelayedAccount delayedAccount = delayedAccounts.get(id);
		if (con != null && eleName != null && props != null && eleType != null) {
			delayedAccount.addSelectionConstraintReference(con, eleType, eleName, props);
		}
	}

	/**
	 * Queues one diff value. DelayedDiffTerm does not override equality, so two identical calls
	 * queue two items.
	 */
	void addDelayedDiffTerms(String name, ElementType eleType, String entryName, ElementType entryEleType,
			String subEntryName, Object value) {
		delayedDiffTerms.add(new DelayedDiffTerm(name, eleType, entryName, entryEleType, subEntryName, value));
	}

	/**
	 * Applies queued diff values to the workspace DiffData once the target element and its entry
	 * element both exist, or on the final attempt. Reference counting is switched off for the loop
	 * and switched back on afterwards only if it had been on before.
	 */
	void processDelayedDiffTerms(BaseHandler bh) throws SAXException {
		DiffData diffData = ws.getDiffData();
		boolean refOn = ws.isReferenceCountOn();
		if (refOn) {
			ws.setReferenceCountOn(false);
		}
		for (DelayedDiffTerm delayedDiffTerm : delayedDiffTerms) {
			// Dependencies are rebuilt on each pass from the term's two names instead of being
			// stored on the term.
			SetMultimap<ElementType, String> missingDAOElements = HashMultimap.create();
			missingDAOElements.put(delayedDiffTerm.getElementType(), delayedDiffTerm.getName());
			missingDAOElements.put(delayedDiffTerm.getEntryElementType(), delayedDiffTerm.getEntryName());

			boolean isDaoReadyToBeProcessed = !delayedDiffTerm.isProcessed() && isWorkspaceElementReadyToBeProcessed(missingDAOElements);
			boolean isLastAttempt = finalAttempt && !delayedDiffTerm.isProcessed();

			if (isDaoReadyToBeProcessed || isLastAttempt) {
				bh.getClassLogger().debug("---------- Delayed Processing for Diff Data -------------" + delayedDiffTerm.getName());
				WorkspaceElement we = getElement(delayedDiffTerm.getName(), delayedDiffTerm.getElementType(), null);
				if (we == null) {
					bh.handleInvalidReference("name", delayedDiffTerm.getName());
					continue;
				}
				WorkspaceElement entry = getElement(delayedDiffTerm.getEntryName(), delayedDiffTerm.getEntryElementType(), null);
				// The sub-entry is always looked up as a group, may be null, and is not a
				// readiness dependency.
				WorkspaceElement subEntry = getElement(delayedDiffTerm.getSubEntryName(), ElementType.GROUP, null);
				try {
					DiffTerm diffTerm = diffData.createDiffTerm(we, entry, subEntry);
					diffData.applyDiffTerm(diffTerm, delayedDiffTerm.getValue());
				} catch (Exception e) {
					bh.handleWarning("Error in applying diff entry: " + e.getMessage());
				}
				delayedDiffTerm.setProcessed(true);

			}

		}
		if (refOn) {
			ws.setReferenceCountOn(true);
		}
	}

	/**
	 * Resolves a name by element type; assets go through the given map name. Any other type,
	 * including SET, yields null.
	 */
	private WorkspaceElement getElement(String name, ElementType eleType, String map) {
		if (ElementType.GROUP.equals(eleType)) {
			return ws.getGroup(name);
		} else if (ElementType.METAGROUP.equals(eleType)) {
			return ws.getMetagroup(name);
		} else if (ElementType.ASSETMAP.equals(eleType)) {
			return ws.getAssetMap(name);
		} else if (ElementType.RISKMODEL.equals(eleType)) {
			return ws.getRiskModel(name);
		} else if (ElementType.ACCOUNT.equals(eleType)) {
			return ws.getAccount(name);
		} else if (ElementType.ASSET.equals(eleType)) {
			return AssetSetSelectionHandler.getAsset(name, map, ws);
		}
		return null;
	}

	/**
	 * Adds one asset-to-value pair for a map. Pairs are held in a SetMultimap, so an asset may map
	 * to several values and an exact duplicate pair is stored only once.
	 */
	void addDelayedAssetMaps(String id, String assetId, String value) {
		if (!delayedMaps.containsKey(id)) {
			delayedMaps.put(id, new DelayedAssetMap(id, HashMultimap.create()));
		}
		delayedMaps.get(id).addAssetMappings(assetId, value);
	}

	/**
	 * Fills each pending asset map once every asset it names exists, or on the final attempt.
	 * Readiness uses a plain workspace asset lookup with no map. Assets still missing at that
	 * point keep their values as an unknown mapping on the map instead of being lost.
	 */
	void processDelayedAssetMaps(BaseHandler bh) throws SAXException {
		for (Map.Entry<String, DelayedAssetMap> entry : delayedMaps.entrySet()) {
			DelayedAssetMap delayedAssetMap = entry.getValue();
			SetMultimap<ElementType, String> missingDAOElements = HashMultimap.create();
			// Only the asset ids are dependencies; the mapped values are never checked here.
			missingDAOElements.putAll(ElementType.ASSET, delayedAssetMap.getAssetMappings().keySet());
			boolean isDaoReadyToBeProcessed = !delayedAssetMap.isProcessed()
					&& isWorkspaceElementReadyToBeProcessed(missingDAOElements);
			boolean isLastAttempt = finalAttempt && !delayedAssetMap.isProcessed();
			if (isDaoReadyToBeProcessed || isLastAttempt) {
				bh.getClassLogger().debug("---------- Delayed Processing for AssetMap -------------" + entry.getKey());
				AssetMap assetMap = ws.getAssetMap(entry.getKey());
				if (assetMap == null) {
					bh.handleError(String.format("AssetMap %s not found in the workspace", entry.getKey()));
					continue;
				}
				for (Map.Entry<String, Collection<String>> assetValues : delayedAssetMap.getAssetMappings().asMap()
						.entrySet()) {
					String assetId = assetValues.getKey();
					Asset asset = AssetSetSelectionHandler.getAsset(assetId, null, ws);
					if (asset == null) {
						bh.handleInvalidReference("name", assetId);
						// The values are joined with colons and any existing unknown mapping is
						// appended. For example, values X and Y with existing Z give X:Y:Z or
						// Y:X:Z, since set iteration order is not fixed.
						String value = Joiner.on(":").join(assetValues.getValue());
						if (assetMap.getUnknownMapping() != null && assetMap.getUnknownMapping().containsKey(assetId)) {
							value = value + ":" + assetMap.getUnknownMapping().get(assetId);
						}
						assetMap.unknownMapping(assetId, value);
						continue;
					}
					for (String value : assetValues.getValue()) {
						try {
							// Each value is added separately, so a rejected value is reported and
							// the asset's other values are still added.
							assetMap.addAssetMapping(asset, value);
						} catch (IllegalArgumentException e) {
							bh.handleRecoverableError("error adding asset : " + assetId + " " + e.getMessage());
						}
					}
				}
				// A map that ends up with no assets still counts as processed, and a warning is
				// raised.
				delayedAssetMap.setProcessed(true);
				if (assetMap.getAssetCount() == 0) {
					bh.handleWarning("group empty: " + assetMap.getIdentity());
				}
			}
		}
	}

	/**
	 * Records one asset composition for a group. The map name and the removeComposites flag come
	 * from the first call for the id. A later value for the same asset replaces the earlier one,
	 * because values are kept in a HashMap.
	 */
	void addDelayedGroups(String id, String assetId, String value, String map, boolean removeComposites) {
		if (!delayedGroups.containsKey(id)) {
			delayedGroups.put(id, new DelayedGroup(id, new HashMap<String, String>(), map, removeComposites));
		}
		delayedGroups.get(id).addAssetValues(assetId, value);
	}

	/**
	 * Sets compositions on groups already created in the workspace once all their assets and their
	 * use-map exist, or on the final attempt. A use-map still missing at that point destroys the
	 * group. Assets that are missing are reported and skipped.
	 */
	void processDelayedGroups(BaseHandler bh) throws SAXException {
		for (Map.Entry<String, DelayedGroup> entry : delayedGroups.entrySet()) {
			DelayedGroup delayedGroup = entry.getValue();
			SetMultimap<ElementType, String> missingDAOElements = HashMultimap.create();
			// Every asset id named for the group must exist before the normal pass handles it.
			missingDAOElements.putAll(ElementType.ASSET, delayedGroup.getAssetValues().keySet());
			String mapName = delayedGroup.getMap();
			if (mapName != null && ws.getAssetMap(mapName) == null) {
				missingDAOElements.put(ElementType.ASSETMAP, mapName);
			}
			boolean isDaoReadyToBeProcessed = !delayedGroup.isProcessed() && isWorkspaceElementReadyToBeProcessed(missingDAOElements);
			boolean isLastAttempt = finalAttempt && !delayedGroup.isProcessed();

			if (isDaoReadyToBeProcessed || isLastAttempt) {
				bh.getClassLogger().debug("---------- Delayed Processing for Group -------------" + entry.getKey());
				Group group = ws.getGroup(entry.getKey());
				if (group == null) {
					bh.handleError(String.format("Group %s not found in the workspace", entry.getKey()));
					continue;
				}
				// The map is looked up again because it may have appeared after the dependency
				// check above.
				AssetMap assetMap = mapName != null ? ws.getAssetMap(mapName) : null;
				if (mapName != null && assetMap == null) {
					bh.handleInvalidReference("use-map", mapName);
					try {
						group.destroy();
					} catch (IllegalStateException e) {
						bh.handleWarning(String.format(
								"Errror destroying group %s with missing referenced use-map %s in the workspace : %s",
								entry.getKey(), mapName, e.getMessage()));
						continue;
					}
					continue;
				}
				for (Map.Entry<String, String> assetValues : delayedGroup.getAssetValues().entrySet()) {
					String assetId = assetValues.getKey();
					Asset asset = AssetSetSelectionHandler.getAsset(assetId, mapName, ws);
					if (asset == null) {
						bh.handleInvalidReference("name", assetId);
						continue;
					}
					try {
						// Text-unit groups take the raw string as their composition; all other
						// groups parse it as a number.
						if (Group.isTextUnitGroup(group)) {
							// An asset the group already holds keeps its existing composition, so
							// the delayed value is not applied.
							if (!group.containsAsset(asset)) {
								((ITextGroup) group).setComposition(asset, assetValues.getValue());
							}
						} else {
							// The && binds tighter than ||, so composites are skipped only when
							// removeComposites is set, while an asset already in the group is
							// always skipped.
							if (delayedGroup.isRemoveComposites() && asset instanceof CompositeAsset
									|| group.containsAsset(asset)) {
								continue;
							}
							// parseDouble accepts "NaN" and "Infinity", so those values are caught
							// by the check below instead of by the exception handler. For example,
							// "Infinity" drops the asset with a recoverable error, while "0.25"
							// sets a weight of 0.25.
							Double weightComposition = Double.parseDouble(assetValues.getValue());
							if (!weightComposition.isNaN() && !weightComposition.isInfinite()) {
								group.setComposition(asset, weightComposition.doubleValue());
							} else {
								String errorMsg = String.format(
										"Dropping Group[%s] Asset[%s] because composition is invalid: %s",
										group.getIdentity(), asset.getIdentity(), weightComposition);
								bh.getClassLogger().info(errorMsg);
								bh.handleRecoverableError(errorMsg);
							}
						}
					} catch (IllegalArgumentException e) {
						bh.handleRecoverableError("error adding asset : " + assetId + " " + e.getMessage());
					}
				}
				delayedGroup.setProcessed(true);
				// An empty group still counts as processed; the warning is the only sign.
				if (group.getAssetCount() == 0) {
					bh.handleWarning("group empty: " + group.getIdentity());
				}
			}
		}
	}

	/**
	 * Checks every selection entry of the set named by assetId. The set is registered as pending
	 * for each entry whose group, metagroup, set, asset (resolved through the map) or account is
	 * missing. A true result means the full entry list has been stored and will be replayed later
	 * by processDelayedAssetSets, including entries that already resolved. Entries of any other
	 * element type never cause a delay.
	 */
	boolean isAssetSetDelayed(String assetId, List<AssetSetSelectionHandler.AssetSetSelection> entries, String map) {
		boolean isDelayed = false;

		for (AssetSetSelectionHandler.AssetSetSelection entry : entries) {
			ElementType eleType = entry.getElementType();
			String eleName = entry.getName();
			if (eleType.equals(ElementType.GROUP) && ws.getGroup(eleName) == null) {
				isDelayed = true;
				addDelayedAssetSets(assetId, entries, map, eleType, eleName);
			}

			if (eleType.equals(ElementType.METAGROUP) && ws.getMetagroup(eleName) == null) {
				isDelayed = true;
				addDelayedAssetSets(assetId, entries, map, eleType, eleName);
			}

			if (eleType.equals(ElementType.SET) && ws.getAssetSet(eleName) == null) {
				isDelayed = true;
				addDelayedAssetSets(assetId, entries, map, eleType, eleName);
			}

			if (eleType.equals(ElementType.ASSET)
					&& AssetSetSelectionHandler.getAsset(eleName, map, ws) == null) {
				isDelayed = true;
				addDelayedAssetSets(assetId, entries, map, eleType, eleName);
			}

			if (eleType.equals(ElementType.ACCOUNT) && ws.getAccount(eleName) == null) {
				isDelayed = true;
				addDelayedAssetSets(assetId, entries, map, eleType, eleName);
			}
		}
		return isDelayed;
	}

	/**
	 * The entry list is stored only on the first registration of a set; later calls only add
	 * another missing element.
	 */
	private void addDelayedAssetSets(String assetSetId, List<AssetSetSelectionHandler.AssetSetSelection> entries,
			String map, ElementType eleType, String eleName) {
		if (!delayedAssetSets.containsKey(assetSetId)) {
			delayedAssetSets.put(assetSetId, new DelayedAssetSet(assetSetId, entries, HashMultimap.create(), map));
		}
		delayedAssetSets.get(assetSetId).addMissingDAOElements(eleType, eleName);
	}

	/**
	 * Builds each pending set by replaying its stored entries through
	 * AssetSetSelectionHandler.processEntries. This happens once its missing elements and its
	 * use-map exist, or on the final attempt. A set that has no action entries afterwards produces
	 * a warning.
	 */
	void processDelayedAssetSets(BaseHandler bh) throws SAXException {
		for (Map.Entry<String, DelayedAssetSet> entry : delayedAssetSets.entrySet()) {
			DelayedAssetSet delayedSet = entry.getValue();
			Multimap<ElementType, String> missingDAOElements = delayedSet.getMissingDAOElements();
			String mapName = delayedSet.getMap();
			// The missing map is added into the set's stored dependency multimap, and the
			// readiness check below reads that same multimap.
			if (mapName != null && ws.getAssetMap(mapName) == null) {
				missingDAOElements.put(ElementType.ASSETMAP, mapName);
			}
			boolean isDaoReadyToBeProcessed = !delayedSet.isProcessed()
					&& isWorkspaceElementReadyToBeProcessed(delayedSet.getMissingDAOElements());
			boolean isLastAttempt = finalAttempt && !delayedSet.isProcessed();

			if (isDaoReadyToBeProcessed || isLastAttempt) {
				bh.getClassLogger().debug("---------- Delayed Processing for -------------" + entry.getKey());
				AssetSetSelectionHandler.processEntries(entry.getKey(), delayedSet.getEntries(), delayedSet.getMap(),
						ws, bh);
				// The set is marked processed before the lookup, and the warning is raised only if
				// the set now exists in the workspace.
				delayedSet.setProcessed(true);
				AssetSet assetSet = ws.getAssetSet(entry.getKey());
				if (assetSet != null && assetSet.getActionEntries().size() == 0) {
					bh.handleWarning("Set \"" + entry.getKey() + "\" has no entries");
				}
			}
		}
	}

	/**
	 * Decides whether a combined classification must wait. Its optional last-level group and the
	 * metagroup named on the left of every level pair must all exist. A pending record is created
	 * only when something is missing, and it holds exactly the missing names as dependencies.
	 */
	boolean isCombinedClassificationDelayed(CombinedClassificationInput input) {
		boolean isDelayed = false;
		SetMultimap<ElementType, String> missingDAOElements = HashMultimap.create();
		if (input.getLastLevelGroup() != null && ws.getGroup(input.getLastLevelGroup()) == null) {
			isDelayed = true;
			missingDAOElements.put(ElementType.GROUP, input.getLastLevelGroup());
		}

		// The right side of each pair is not checked here.
		for (Pair<String, String> pair : input.getClassificationLevels()) {
			Metagroup mg = ws.getMetagroup(pair.getLeft());
			if (mg == null) {
				isDelayed = true;
				missingDAOElements.put(ElementType.METAGROUP, pair.getLeft());
			}
		}

		if (isDelayed) {
			DelayedCombinedClassification delayedCC = new DelayedCombinedClassification(input, missingDAOElements);
			delayedCCs.add(delayedCC);
		}
		return isDelayed;
	}

	/**
	 * Checks one child reference of a metagroup; only GROUP and METAGROUP children can cause a
	 * delay. A missing child is recorded under the parent id together with its weight text, and
	 * true is returned.
	 */
	boolean isMetagroupDelayed(String mgId, ElementType eleType, String eleName, String weight, boolean partition) {
		boolean isDelayed = false;
		if (eleType.equals(ElementType.GROUP) && ws.getGroup(eleName) == null) {
			isDelayed = true;
			addDelayedMetagroups(mgId, eleType, eleName, weight, partition);
		}

		if (eleType.equals(ElementType.METAGROUP) && ws.getMetagroup(eleName) == null) {
			isDelayed = true;
			addDelayedMetagroups(mgId, eleType, eleName, weight, partition);
		}
		return isDelayed;
	}

	/**
	 * The partition flag comes from the first call for a parent id. Weights are keyed by child
	 * name alone, and a null weight stays in the map and later means 1.0.
	 */
	private void addDelayedMetagroups(String mgId, ElementType eleType, String eleName, String weight,
			boolean partition) {
		if (!delayedMgs.containsKey(mgId)) {
			delayedMgs.put(mgId, new DelayedMetagroup(mgId, HashMultimap.create(), partition));
		}
		delayedMgs.get(mgId).addMissingDAOElements(eleType, eleName);
		delayedMgs.get(mgId).addWeights(eleName, weight);
	}

	/**
	 * Returns true when every recorded pair exists in the workspace, so an empty multimap is ready
	 * at once. It stops at the first missing element.
	 */
	private boolean isWorkspaceElementReadyToBeProcessed(SetMultimap<ElementType, String> missingElements) {
		for (Map.Entry<ElementType, String> entry : missingElements.entries()) {
			if (!exists(entry.getKey(), entry.getValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Metagroups run first because combined classifications depend on metagroups.
	 */
	void processDelayedMetagroupsAndCombinedClassifications(BaseHandler bh) throws SAXException {
		processDelayedMetagroups(bh);
		processDelayedCombinedClassifications(bh);
	}

	/**
	 * Creates each pending combined classification through MetagroupHandler once its missing
	 * metagroups and group exist, or on the final attempt. The record is marked processed even if
	 * creation returned null, and only a non-null result is reported to the handler as a created
	 * object.
	 */
	private void processDelayedCombinedClassifications(BaseHandler bh) throws SAXException {
		for (DelayedCombinedClassification delayedCC : delayedCCs) {
			boolean isDaoReadyToBeProcessed = !delayedCC.isProcessed()
					&& isWorkspaceElementReadyToBeProcessed(delayedCC.getMissingDAOElements());
			boolean isLastAttempt = finalAttempt && !delayedCC.isProcessed();

			if (isDaoReadyToBeProcessed || isLastAttempt) {
				bh.getClassLogger()
						.debug("---------- Delayed Processing for -------------" + delayedCC.getInput().getName());
				CombinedClassification cc = MetagroupHandler.createCombinedClassification(delayedCC.getInput(), ws, bh);
				delayedCC.setProcessed(true);
				if (cc != null) {
					bh.addCreatedObject(cc);
				}
			}
		}
	}

	/**
	 * Adds the children that were missing at parse time to parent metagroups that already exist in
	 * the workspace. Only the recorded missing children are added here. A child still absent now
	 * is reported and skipped, and the parent is still finished.
	 */
	private void processDelayedMetagroups(BaseHandler bh) throws SAXException {
		for (Map.Entry<String, DelayedMetagroup> entry : delayedMgs.entrySet()) {
			DelayedMetagroup delayedMg = entry.getValue();
			boolean isDaoReadyToBeProcessed = !delayedMg.isProcessed()
					&& isWorkspaceElementReadyToBeProcessed(delayedMg.getMissingDAOElements());
			boolean isLastAttempt = finalAttempt && !delayedMg.isProcessed();
			if (isDaoReadyToBeProcessed || isLastAttempt) {
				bh.getClassLogger().debug("---------- Delayed Processing for -------------" + delayedMg.getName());
				Metagroup mg = ws.getMetagroup(entry.getKey());
				if (mg == null) {
					bh.handleError(String.format("Parent Metagroup %s not found in the workspace", entry.getKey()));
					continue;
				}

				// Any type other than GROUP falls into the metagroup branch. isMetagroupDelayed
				// records only these two types.
				for (Map.Entry<ElementType, String> elements : delayedMg.getMissingDAOElements().entries()) {
					try {
						if (elements.getKey().equals(ElementType.GROUP)) {
							Group childGp = ws.getGroup(elements.getValue());
							if (childGp == null) {
								bh.handleInvalidReference("name", elements.getValue());
								continue;
							}
							// A child with no weight gets 1.0, and "0.5" gives 0.5. Text such as
							// "abc" throws NumberFormatException, which the
							// IllegalArgumentException handler reports through handleError, and
							// that child is not added.
							double weight = (delayedMg.getWeights().get(elements.getValue()) == null) ? 1.0
									: Double.parseDouble(delayedMg.getWeights().get(elements.getValue()));
							mg.addGroup(childGp, weight);
						} else {
							Metagroup childMg = ws.getMetagroup(elements.getValue());
							if (childMg == null) {
								bh.handleInvalidReference("name", elements.getValue());
								continue;
							}
							double weight = (delayedMg.getWeights().get(elements.getValue()) == null) ? 1.0
									: Double.parseDouble(delayedMg.getWeights().get(elements.getValue()));
							mg.addMetagroup(childMg, weight);
						}
					} catch (IllegalArgumentException e) {
						bh.handleError(e.getMessage());
					}
				}

				delayedMg.setProcessed(true);
				if (mg.getAssetCount() == 0) {
					String id = mg.getIdentity();
					bh.handleWarning("Metagroup " + id + " has no entries");
				}
				// Only a parent declared as a partition is checked; if the finished metagroup is
				// not a partition, that is a recoverable error.
				if (!mg.isPartition() && delayedMg.isPartition()) {
					String id = mg.getIdentity();
					bh.handleRecoverableError("Metagroup " + id + " is not a valid paritition");
				}

			}
		}
	}

	/**
	 * Decides whether a DAO must wait, and queues it if so. It waits when its price-group,
	 * account, benchmark or use-map property names an element not yet in the workspace, or when it
	 * is the ETF DAO and that DAO's prerequisites are missing. With file scanning on, it also
	 * waits when its input file mentions a composite asset that is still to be created. A true
	 * result means the DAO is in daos and will run from processDelayedDAOs.
	 */
	@SuppressFBWarnings
	boolean isDelayedProcessRequired(String className, Properties props, BaseHandler bh, Map<String, byte[]> resources) {
		boolean isDelayed = false;
		SetMultimap<ElementType, String> missingDAOElements = HashMultimap.create();
		String priceKey = props.getProperty("price-group");
		if (priceKey != null && ws.getGroup(priceKey) == null) {
			isDelayed = true;
			missingDAOElements.put(ElementType.GROUP, priceKey);
		}
		String accountKey = props.getProperty("account");
		if (accountKey != null && ws.getAccount(accountKey) == null) {
			isDelayed = true;
			missingDAOElements.put(ElementType.ACCOUNT, accountKey);
		}
		String benchmarKey = props.getProperty("benchmark");
		if (benchmarKey != null && ws.getGroup(benchmarKey) == null) {
			isDelayed = true;
			missingDAOElements.put(ElementType.GROUP, benchmarKey);
		}

		String mapKey = props.getProperty("use-map");
		if (mapKey != null && ws.getAssetMap(mapKey) == null) {
			isDelayed = true;
			missingDAOElements.put(ElementType.ASSETMAP, mapKey);
		}

		// The ETF check adds no element dependency; isDAOReadyToBeProcessed repeats the same test
		// when the DAO is retried.
		if (StringUtils.equals(className, axiomaEtfDaoName) && !isETFDAOReadyToBeProcessed()) {
			isDelayed = true;
		}

		// An explicit setScanFiles value takes precedence over the workspace setting.
		boolean isScanFiles = (scanFiles != null) ? scanFiles.booleanValue() : ws.isScanFiles();
		// The scan runs only when nothing else already delays the DAO, the class is a listed
		// non-composite DAO with a url, and at least one composite asset is known to be pending.
		// Most DAOs are therefore never read here.
		if (isScanFiles == true && isDelayed == false && !isCompositeProvider(className, bh) && DAOsToScanFiles.contains(className) && props.getProperty("url") != null && missingCompositeAssets.size() > 0) {
			// new Properties(props) uses props as its defaults, so lookups fall through to the
			// originals while substitution works on the new layer. The substitution parameters are
			// the handler parameters plus the workspace date parameters.
			Properties tempProps = new Properties(props);
			Properties params = new Properties(bh.getParameters());
			params = DAOParameters.appendDateParameters(ws.getDate(), params);
			tempProps  = DAOParameters.getSubstitutedProperties(tempProps, params);
			try {
				try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(tempProps);
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Whitespace is removed from the whole line before matching, so "FUND1 ,
						// 0.5" becomes "FUND1,0.5".
						line = StringUtils.deleteWhitespace(line);
						for (String asset : missingCompositeAssets) {
							String delimiter = props.getProperty("delimiter", ",");
							// This is a plain substring test that matches anywhere in the line.
							// For example, with pending composite FUND1 and the default delimiter
							// ",", the line "FUND1,0.5" contains "FUND1,", so FUND1 becomes a
							// dependency.
							if (StringUtils.contains(line, asset + delimiter)) {
								missingDAOElements.put(ElementType.ASSET, asset);
								isDelayed = true;
							}
						}
					}
				}
			} catch (Exception e) {
				// A read failure only logs an error, and the DAO is then not delayed by the scan.
				bh.getTargetLogger().error(String.format("Error processing DAO %s: %s", className, e.getMessage()));
			}
		}

		if (isDelayed) {
			// Resources are kept with the queued DAO so that an inline DAO can receive them when
			// process runs it.
			DelayedProcessorRO dao = new DelayedProcessorRO(className, props, missingDAOElements);
			dao.setResources(resources);
			daos.add(dao);
			// With scanning on, a queued DAO that will create composites announces their names, so
			// that later file-based DAOs can wait for them.
			if (isScanFiles == true) {
				boolean isMultiComposite = StringUtils.equals(className,"com.bravivex.portfolioprecision.dao.MultipleCompositeAssetDAO");
				if (isMultiComposite && props.getProperty("url") != null) {
					Properties tempProps = new Properties(props);
					Properties params = new Properties(bh.getParameters());
					params = DAOParameters.appendDateParameters(ws.getDate(), params);
					tempProps  = DAOParameters.getSubstitutedProperties(tempProps, params);
					try {
						try (InputStream inputStream = InputStreamFactory.createAutoDetectCompressionInputStream(tempProps);
								BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
							String line = null;
							while ((line = reader.readLine()) != null) {
								line = StringUtils.deleteWhitespace(line);
								// Lines starting with "CompositeAssetName," in any case give their
								// second comma field. For example, "CompositeAssetName,FUND1" adds
								// FUND1.
								if (StringUtils.startsWithIgnoreCase(line, "CompositeAssetName,")) {
									missingCompositeAssets.add(line.split(",")[1].trim());
								}
							}
						}
					} catch (Exception e) {
						bh.getTargetLogger().error(String.format("Error processing DAO %s: %s", dao.getName(), e.getMessage()));
					}
				} else if (isCompositeProvider(className, bh) && !isMultiComposite && props.getProperty("asset-id") != null) {
					missingCompositeAssets.add(props.getProperty("asset-id").trim());
				}
			}
		}
		return isDelayed;
	}

	/**
	 * Instantiates the DAO class only to test whether it implements CompositeProvider, then
	 * discards the instance. A null name or any instantiation failure counts as not a provider.
	 */
	private boolean isCompositeProvider(String className, BaseHandler bh) {
		if (className == null) {
			return false;
		}
		try {
			DAOProcessor daop = instantiateDAOProcessor(className, bh.getParentHandler().getClassLoader());
			if (!(daop instanceof CompositeProvider)) {
				return false;
			}
		} catch (DAOProcessingException ex) {
			return false;
		}
		return true;

	}

	Workspace getWorkspace() {
		return ws;
	}

	/**
	 * This cannot be undone; from now on every pass forces unprocessed items through.
	 */
	void setFinalAttemptTrue() {
		finalAttempt = true;
	}

	boolean isFinalAttempt() {
		return finalAttempt;
	}

	/**
	 * Before the final attempt only DAOs run. On the final pass the steps run in dependency order.
	 * DAOs come first because they fill the workspace. Maps come before the groups that may use
	 * them. Groups come before metagroups and classifications, and those before sets. Accounts
	 * come after the groups, sets and metagroups their constraints and defaults refer to, and
	 * workspace defaults come last.
	 */
	void processDelayedDataOrDAOs(BaseHandler bh) throws SAXException {
		if (finalAttempt) {
			processDelayedDAOs(bh);
			processDelayedAssetMaps(bh);
			processDelayedGroups(bh);
			processDelayedMetagroupsAndCombinedClassifications(bh);
			processDelayedAssetSets(bh);
			processDelayedDiffTerms(bh);
			processDelayedAccounts(bh);
			processWorkspaceRebalancingDefaults(bh);
		} else {
			processDelayedDAOs(bh);
		}
	}

	/**
	 * Applies the same element test as isWorkspaceElementReadyToBeProcessed, plus the ETF check,
	 * because ETF readiness is not stored as an element dependency.
	 */
	private boolean isDAOReadyToBeProcessed(DelayedProcessorRO dao) {
		for (Map.Entry<ElementType, String> entry : dao.getMissingDAOElements().entries()) {
			if (!exists(entry.getKey(), entry.getValue())) {
				return false;
			}
		}
		if (StringUtils.equals(dao.getName(), axiomaEtfDaoName) && !isETFDAOReadyToBeProcessed()) {
			return false;
		}
		return true;
	}

	/**
	 * Data providers are matched by exact class name, so a subclass of either required DAO does
	 * not count. An asset provider must also be set.
	 */
	private boolean isETFDAOReadyToBeProcessed() {
		Set<String> dataProviders = ws.getDataProviders().stream().map(d -> d.getClass().getName())
				.collect(Collectors.toSet());
		boolean isReady = (dataProviders.contains(axiomaMasterDaoName)
				&& dataProviders.contains(axiomaRiskModelDaoName) && ws.getAssetProvider() != null);
		return isReady;
	}

	/**
	 * Assets are looked up directly, without a map. A dependency of any type other than the seven
	 * listed never exists, so it clears only on the final attempt.
	 */
	private boolean exists(ElementType elementType, String elementName) {
		if (elementType.equals(ElementType.GROUP) && ws.getGroup(elementName) != null) {
			return true;
		} else if (elementType.equals(ElementType.ACCOUNT) && ws.getAccount(elementName) != null) {
			return true;
		} else if (elementType.equals(ElementType.ASSETMAP) && ws.getAssetMap(elementName) != null) {
			return true;
		} else if (elementType.equals(ElementType.ASSET) && ws.getAsset(elementName) != null) {
			return true;
		} else if (elementType.equals(ElementType.METAGROUP) && ws.getMetagroup(elementName) != null) {
			return true;
		} else if (elementType.equals(ElementType.SET) && ws.getAssetSet(elementName) != null) {
			return true;
		} else if (elementType.equals(ElementType.RISKMODEL) && ws.getRiskModel(elementName) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Runs each unprocessed DAO whose dependencies exist, or every unprocessed one on the final
	 * attempt. Created objects are read from the daop field that process has just set. Any
	 * exception is logged as a warning and the DAO stays unprocessed, so a later call tries it
	 * again.
	 */
	void processDelayedDAOs(BaseHandler bh) {
		for (DelayedProcessorRO dao : daos) {
			boolean isDaoReadyToBeProcessed = !dao.isProcessed() && isDAOReadyToBeProcessed(dao);
			boolean isLastAttempt = finalAttempt && !dao.isProcessed();
			if (isDaoReadyToBeProcessed || isLastAttempt) {
				try {
					bh.getClassLogger().debug("-----------------------------Delayed Processing for " + dao.getName()
							+ "-----------------------------------------------------");
					process(bh, dao);
					bh.addCreatedObjects(daop.getCreatedObjects());
					dao.setProcessed(true);
				} catch (Exception e) {
					bh.getTargetLogger()
							.warn(String.format("Error processing DAO %s: %s", dao.getName(), e.getMessage()));
				}
			}
		}
	}

	/**
	 * Throws on the first required property with no value; an empty string counts as present.
	 */
	void validateProperties(DAOProcessor daop, Properties props) throws DAOProcessingException {
		for (String prop : daop.getRequiredProperties()) {
			if (props.getProperty(prop) == null) {
				throw new DAOProcessingException("missing required property: " + prop);
			}
		}
	}

	/**
	 * Instantiates the DAO through the parent handler's class loader, passes resources to inline
	 * DAOs and checks required properties. It then runs the DAO against the workspace with a fresh
	 * Properties layered over the handler parameters. Once an instance exists, its warning and
	 * error counts are added to the handler in every outcome.
	 */
	void process(BaseHandler bh, DelayedProcessorRO dao) throws SAXException {
		// Resetting the field lets the catch block tell an instantiation failure, with daop null,
		// from a processing failure.
		daop = null;
		try {
			daop = instantiateDAOProcessor(dao.getName(), bh.getParentHandler().getClassLoader());
			if (daop instanceof InLineDAOProcessor) {
				((InLineDAOProcessor) daop).setResources(dao.getResources());
			}
			validateProperties(daop, dao.getProps());
			if (bh.isDebug()) {
				bh.getClassLogger().debug("processing dao:" + dao.getName());
			}
			daop.setTargetLogger(bh.getTargetLogger());
			// The third argument is passed as null, and the parameters are wrapped in a new
			// Properties that uses them as defaults.
			daop.process(dao.getProps(), bh.getWorkspace(), null, new Properties(bh.getParameters()));
			if (bh.isDebug()) {
				int warnings = daop.getWarningCount();
				int errors = daop.getErrorCount();
				bh.getClassLogger().debug("errors: " + errors + " warnings: " + warnings);
			}
		} catch (DAOProcessingException e) {
			if (daop == null) {
				bh.handleFatalError("error instantiating dao: " + e.getMessage());
				return;
			}
			bh.handleFatalError("error processing dao: " + e.getMessage() + " Errors: " + daop.getErrorCount()
					+ " Warnings: " + daop.getWarningCount());
		} finally {
			if (daop != null) {
				bh.addWarnings(daop.getWarningCount());
				bh.addErrors(daop.getErrorCount());
			}
		}
	}

	/**
	 * Creates a DAO by reflection. A class whose direct superclass is AbstractDataDAO gets the
	 * (XMLReader, ClassLoader) constructor with a null reader. Any other class, including deeper
	 * subclasses, needs a public no-argument constructor. Any reflection failure or cast failure
	 * is rethrown as DAOProcessingException with its message.
	 */
	static DAOProcessor instantiateDAOProcessor(String className, ClassLoader classLoader) throws DAOProcessingException {

		DAOProcessor daop = null;
		try {
			Class<?> clazz = Class.forName(className, true, classLoader);
			if (clazz.getSuperclass() == AbstractDataDAO.class) {
				Constructor<?> constr = clazz.getConstructor(XMLReader.class, ClassLoader.class);
				daop = (DAOProcessor) constr.newInstance(null, classLoader);

			} else {
				Constructor<?> constr = clazz.getConstructor();
				daop = (DAOProcessor) constr.newInstance();
			}
		} catch (Exception e) {
			throw new DAOProcessingException(e.getMessage());
		}

		if (daop == null) {
			throw new DAOProcessingException("unknown error for class: " + className);
		}
		return daop;
	}

	Map<String, String> getRebalancingDefaultNames() {
		return rebalancingDefaultNames;
	}

	/**
	 * Replaces the whole map; later changes to the passed map are seen by
	 * processWorkspaceRebalancingDefaults.
	 */
	void setRebalancingDefaultNames(Map<String, String> rebalancingDefaultNames) {
		this.rebalancingDefaultNames = rebalancingDefaultNames;
	}

	void processWorkspaceRebalancingDefaults(BaseHandler bh) throws SAXException {
		processRebalancingDefaults(bh, null, rebalancingDefaultNames);
	}

	/**
	 * Applies named defaults to the given account or, when account is null, to the workspace.
	 * Every key is optional. A name with no matching element is reported and the remaining keys
	 * are still applied.
	 */
	private void processRebalancingDefaults(BaseHandler bh, Account account,
			Map<String, String> rebalancingDefaultNames)
			throws SAXException {
		String alphas = rebalancingDefaultNames.get("alpha-group");
		if(alphas != null) {
			Group alphaGroup = ws.getGroup(alphas);
			if (alphaGroup == null) {
				bh.handleInvalidReference("alpha-group", alphas);
			} else {
				if (account != null) {
					account.setAlphaGroup(alphaGroup);
				} else {
					ws.setDefaultAlphaGroup(alphaGroup);
				}
			}
		}
		String betas = rebalancingDefaultNames.get("beta-group");
		if(betas != null) {
			Group betaGroup = ws.getGroup(betas);
			if (betaGroup == null) {
				bh.handleInvalidReference("beta-group", betas);
			} else {
				if (account != null) {
					account.setBetaGroup(betaGroup);
				} else {
					ws.setDefaultBetaGroup(betaGroup);
				}
			}
		}
		String benchmark = rebalancingDefaultNames.get("benchmark-group");
		if(benchmark != null) {
			Group benchmarkGroup = ws.getGroup(benchmark);
			if (benchmarkGroup == null) {
				bh.handleInvalidReference("benchmark-group", benchmark);
			} else {
				if (account != null) {
					account.setBenchmark(benchmarkGroup);
				} else {
					ws.setDefaultBenchmark(benchmarkGroup);
				}
			}
		}
		String prices = rebalancingDefaultNames.get("price-group");
		if(prices != null) {
			Group priceGroup = ws.getGroup(prices);
			if (priceGroup == null) {
				bh.handleInvalidReference("price-group", prices);
			} else {
				// The price group always becomes a workspace default, even when an account is
				// given.
				ws.setDefaultPriceGroup(priceGroup);
			}
		}
		String lots = rebalancingDefaultNames.get("lot-size-group");
		if(lots != null) {
			Group roundLotGroup = ws.getGroup(lots);
			if (roundLotGroup == null) {
				bh.handleInvalidReference("lot-size-group", lots);
			} else {
				if (account != null) {
					account.setRoundLotGroup(roundLotGroup);
				} else {
					ws.setDefaultRoundLotGroup(roundLotGroup);
				}
			}
		}
		Integer lotsizeValue = null;
		String value = rebalancingDefaultNames.get("lot-size-value");
		if (value != null) {
			try {
				// Integer.valueOf accepts "100" as 100, but "1.5" or "100 " throw
				// NumberFormatException and only produce a warning.
				lotsizeValue = Integer.valueOf(value);
				if (account != null) {
					account.setRoundLotSize(lotsizeValue);
				} else {
					ws.setDefaultRoundLotSize(lotsizeValue);
				}
			} catch (NumberFormatException e) {
				bh.handleWarning("invalid value " + value + " set  for " + "lot-size-value");
			}
		}

		String rmodel = rebalancingDefaultNames.get("risk-model");
		if(rmodel != null) {
			RiskModel riskModel = ws.getRiskModel(rmodel);
			if(riskModel == null)
				bh.handleInvalidReference("risk-model", rmodel);
			else {
				if(account != null) {
					account.setRiskModel(riskModel);
				}
				else {
					ws.setDefaultRiskModel(riskModel);
				}
			}
		}

		// The transaction cost model, like the price group, is always a workspace default.
		String model = rebalancingDefaultNames.get("transaction-cost-model");
		if(model != null) {
			TransactionCostModel costModel = ws.getTransactionCostModel(model);
			if(costModel == null)
				bh.handleInvalidReference("transaction-cost-model", model);
			else
				ws.setDefaultTransactionCostModel(costModel);
		}

	}

	/**
	 * A queued DAO: its class name, properties, the element dependencies found when it was queued,
	 * resources for inline DAOs and a processed flag. It uses identity equality.
	 */
	static class DelayedProcessorRO {
		private String name;
		private Properties props;
		private SetMultimap<ElementType, String> missingDAOElements;
		/**
		 * Starts empty, and setResources replaces it with whatever map the caller passes.
		 */
		private Map<String, byte[]> resources = new HashMap<String, byte[]>();
		private boolean processed = false;

		public DelayedProcessorRO(String name, Properties props,
				SetMultimap<ElementType, String> missingDAOElements) {
			this.name = name;
			this.props = props;
			this.missingDAOElements = missingDAOElements;
		}

		public String getName() {
			return name;
		}

		public Properties getProps() {
			return props;
		}

		public SetMultimap<ElementType, String> getMissingDAOElements() {
			return missingDAOElements;
		}

		public boolean isProcessed() {
			return processed;
		}

		public void setProcessed(boolean processed) {
			this.processed = processed;
		}

		public Map<String, byte[]> getResources() {
			return resources;
		}

		public void setResources(Map<String, byte[]> resources) {
			this.resources = resources;
		}

	}

	/**
	 * A parent metagroup waiting for children. It holds the missing child names by element type,
	 * the weight text for each child name, and whether the parent was declared a partition.
	 */
	static class DelayedMetagroup {
		private String name;
		private SetMultimap<ElementType, String> missingDAOElements;
		private boolean processed = false;
		private Map<String, String> weights = new HashMap<String, String>();
		private boolean partition = false;

		/**
		 * The Boolean is unboxed into the primitive field.
		 */
		public DelayedMetagroup(String name, SetMultimap<ElementType, String> missingDAOElements, Boolean partition) {
			this.name = name;
			this.missingDAOElements = missingDAOElements;
			this.partition = partition;
		}

		public String getName() {
			return name;
		}

		public SetMultimap<ElementType, String> getMissingDAOElements() {
			return missingDAOElements;
		}

		public void addMissingDAOElements(ElementType eleType, String eleName) {
			if (missingDAOElements == null) {
				missingDAOElements = HashMultimap.create();
			}
			missingDAOElements.put(eleType, eleName);
		}

		public boolean isProcessed() {
			return processed;
		}

		public void setProcessed(boolean processed) {
			this.processed = processed;
		}

		public void addWeights(String eleName, String weight) {
			weights.put(eleName, weight);
		}

		public Map<String, String> getWeights() {
			return weights;
		}

		public boolean isPartition() {
			return partition;
		}

	}

	/**
	 * A combined classification input together with the group and metagroup names it is waiting
	 * for.
	 */
	static class DelayedCombinedClassification {
		private CombinedClassificationInput input;
		private SetMultimap<ElementType, String> missingDAOElements;
		private boolean processed = false;

		public DelayedCombinedClassification(CombinedClassificationInput input,
				SetMultimap<ElementType, String> missingDAOElements) {
			this.input = input;
			this.missingDAOElements = missingDAOElements;
		}

		public CombinedClassificationInput getInput() {
			return input;
		}

		public SetMultimap<ElementType, String> getMissingDAOElements() {
			return missingDAOElements;
		}

		public boolean isProcessed() {
			return processed;
		}

		public void setProcessed(boolean processed) {
			this.processed = processed;
		}

	}

	/**
	 * An asset set waiting for references. It holds the full entry list to replay, the elements
	 * still missing, and the map used to resolve asset names.
	 */
	static class DelayedAssetSet {
		private String name;
		private List<AssetSetSelection> entries;
		private SetMultimap<ElementType, String> missingDAOElements;
		private boolean processed = false;
		private String map;

		public DelayedAssetSet(String name, List<AssetSetSelection> entries,
				SetMultimap<ElementType, String> missingDAOElements, String map) {
			this.name = name;
			this.entries = entries;
			this.missingDAOElements = missingDAOElements;
			this.map = map;
		}

		public String getName() {
			return name;
		}

		public boolean isProcessed() {
			return processed;
		}

		public void setProcessed(boolean processed) {
			this.processed = processed;
		}

		public List<AssetSetSelection> getEntries() {
			return entries;
		}

		public SetMultimap<ElementType, String> getMissingDAOElements() {
			return missingDAOElements;
		}

		public void addMissingDAOElements(ElementType eleType, String eleName) {
			if (missingDAOElements == null) {
				missingDAOElements = HashMultimap.create();
			}
			missingDAOElements.put(eleType, eleName);
		}

		public String getMap() {
			return map;
		}

	}

	/**
	 * Pending asset compositions for a group, with its use-map and whether composite assets are to
	 * be left out.
	 */
	static class DelayedGroup {
		private String name;
		/**
		 * Maps an asset id to its composition text; the text is parsed only when the group is
		 * processed.
		 */
		private Map<String, String> assetValues;
		private boolean processed = false;
		private String map;
		private boolean removeComposites;

		public DelayedGroup(String name, Map<String, String> assetValues, String map, boolean removeComposites) {
			this.name = name;
			this.assetValues = assetValues;
			this.map = map;
			this.removeComposites = removeComposites;
		}

		public boolean isProcessed() {
			return processed;
		}

		public void setProcessed(boolean processed) {
			this.processed = processed;
		}

		public String getName() {
			return name;
		}

		public Map<String, String> getAssetValues() {
			return assetValues;
		}

		public void addAssetValues(String name, String value) {
			if (assetValues == null) {
				assetValues = new HashMap<String, String>();
			}
			assetValues.put(name, value);
		}

		public String getMap() {
			return map;
		}

		public boolean isRemoveComposites() {
			return removeComposites;
		}

	}

	/**
	 * Pending asset-to-value pairs for an asset map.
	 */
	static class DelayedAssetMap {
		private String name;
		private SetMultimap<String, String> assetMappings;
		private boolean processed = false;

		public DelayedAssetMap(String name, SetMultimap<String, String> assetMappings) {
			this.name = name;
			this.assetMappings = assetMappings;
		}

		public boolean isProcessed() {
			return processed;
		}

		public void setProcessed(boolean processed) {
			this.processed = processed;
		}

		public String getName() {
			return name;
		}

		public SetMultimap<String, String> getAssetMappings() {
			return assetMappings;
		}

		public void addAssetMappings(String name, String value) {
			if (assetMappings == null) {
				assetMappings = HashMultimap.create();
			}
			assetMappings.put(name, value);
		}
	}

	/**
	 * One queued diff value: the target element, the entry element, an optional sub-entry group
	 * name and the value passed as given to DiffData.applyDiffTerm.
	 */
	static class DelayedDiffTerm {
		private String name;
		private ElementType eleType;
		private String entryName;
		private ElementType entryEleType;
		private String subEntryName;
		private Object value;
		private boolean processed = false;

		public DelayedDiffTerm(String name, ElementType eleType, String entryName,
				ElementType entryEleType, String subEntryName, Object value) {
			this.name = name;
			this.eleType = eleType;
			this.entryName = entryName;
			this.entryEleType = entryEleType;
			this.subEntryName = subEntryName;
			this.value = value;
		}

		public boolean isProcessed() {
			return processed;
		}

		public void setProcessed(boolean processed) {
			this.processed = processed;
		}

		public String getName() {
			return name;
		}

		public ElementType getElementType() {
			return eleType;
		}

		public String getEntryName() {
			return entryName;
		}

		public ElementType getEntryElementType() {
			return entryEleType;
		}

		public String getSubEntryName() {
			return subEntryName;
		}

		public Object getValue() {
			return value;
		}

	}

	/**
	 * Pending data for an existing account: asset values, holding and transaction lots,
	 * rebalancing defaults and constraint references. It also keeps one dependency set that grows
	 * with each addition.
	 */
	static class DelayedAccount {
		private String name;
		private Map<String, String> assetValues = new HashMap<String, String>();
		private boolean processed = false;
		private String map;
		/**
		 * Every add method writes its referenced element here, and processDelayedAccounts may add
		 * the use-map. The account waits until all of them exist.
		 */
		private SetMultimap<ElementType, String> missingDAOElements = HashMultimap.create();
		private Map<String, String> rebalancingDefaults = new HashMap<String, String>();
		private List<DelayedLotHolder> holdingLots = new ArrayList<DelayedLotHolder>();
		private List<DelayedLotHolder> transactionLots = new ArrayList<DelayedLotHolder>();
		/**
		 * Constraint references grouped by constraint in insertion order; each table maps element
		 * type and name to the properties for that selection.
		 */
		private Map<SelectionConstraint, Table<ElementType, String, ConstraintProperties>> constraints = new LinkedHashMap<SelectionConstraint, Table<ElementType, String, ConstraintProperties>>();

		public DelayedAccount(String name, String map) {
			this.name = name;
			this.map = map;
		}

		public boolean isProcessed() {
			return processed;
		}

		public void setProcessed(boolean processed) {
			this.processed = processed;
		}

		public String getName() {
			return name;
		}

		public Map<String, String> getAssetValues() {
			return assetValues;
		}

		/**
		 * A later value for the same asset id replaces the earlier one, but the asset stays a
		 * dependency either way.
		 */
		public void addAssetValue(String name, String value) {
			assetValues.put(name, value);
			missingDAOElements.put(ElementType.ASSET, name);
		}

		public String getMap() {
			return map;
		}

		public SetMultimap<ElementType, String> getMissingDAOElements() {
			return missingDAOElements;
		}

		public void addMissingDAOElements(ElementType eleType, String eleName) {
			missingDAOElements.put(eleType, eleName);
		}

		public Map<String, String> getRebalancingDefaults() {
			return rebalancingDefaults;
		}

		/**
		 * Element type may be null, in which case the default is stored but adds no dependency.
		 */
		public void addRebalancingDefaults(String defaultType, String defaultName, ElementType eleType) {
			rebalancingDefaults.put(defaultType, defaultName);
			if (eleType != null) {
				missingDAOElements.put(eleType, defaultName);
			}
		}

		public List<DelayedLotHolder> getHoldingLots(){
			return holdingLots;
		}

		/**
		 * Lots are kept in a list, so several lots for one asset all survive. The asset is added
		 * once as a dependency.
		 */
		public void addHoldingLot(DelayedLotHolder lot) {
			holdingLots.add(lot);
			missingDAOElements.put(ElementType.ASSET, lot.getAssetId());
		}

		public List<DelayedLotHolder> getTransactionLots(){
			return transactionLots;
		}

		public void addTransactionLot(DelayedLotHolder lot) {
			transactionLots.add(lot);
			missingDAOElements.put(ElementType.ASSET, lot.getAssetId());
		}

		public Map<SelectionConstraint, Table<ElementType, String, ConstraintProperties>> getConstraints() {
			return constraints;
		}

		public void addSelectionConstraintReference(SelectionConstraint con, ElementType eleType, String eleName,
				ConstraintProperties props) {
			if (constraints.get(con) == null) {
				constraints.put(con, new CustomTable<ElementType, String, ConstraintProperties>());
			}
			// Putting the same type and name again for a constraint replaces the earlier
			// properties.
			constraints.get(con).put(eleType, eleName, props);
			missingDAOElements.put(eleType, eleName);
		}

	}

	/**
	 * Raw text of one tax lot as read from the XML. Every field stays a string until
	 * processDelayedAccounts parses it, and the sell fields are used only for transaction lots.
	 */
	static class DelayedLotHolder {
		private String buyDate;
		private String shares;
		private String buyPrice;
		private String assetId;
		private String sellDate;
		private String sellPrice;
		private String lotId;
		private String isHeldShortAndTaxedAsLong;

		public DelayedLotHolder(String lotId, String assetId, String shares, String buyDate, String buyPrice, String sellDate, String sellPrice, String isHeldShortAndTaxedAsLong) {
			this.lotId = lotId;
			this.assetId = assetId;
			this.buyDate = buyDate;
			this.buyPrice = buyPrice;
			this.shares = shares;
			this.sellPrice = sellPrice;
			this.sellDate = sellDate;
			this.isHeldShortAndTaxedAsLong = isHeldShortAndTaxedAsLong;
		}

		public String getBuyDate() {
			return buyDate;
		}

		public String getShares() {
			return shares;
		}

		public String getBuyPrice() {
			return buyPrice;
		}

		public String getAssetId() {
			return assetId;
		}

		public String getSellDate() {
			return sellDate;
		}

		public String getSellPrice() {
			return sellPrice;
		}

		public String getLotId() {
			return lotId;
		}

		/**
		 * Returns the raw text, which Boolean.parseBoolean later turns into the flag set on the
		 * asset.
		 */
		public String isHeldShortAndTaxedAsLong() {
			return isHeldShortAndTaxedAsLong;
		}
	}



}
