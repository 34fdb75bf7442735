/*
 * Adds nothing to ADataMasterProviderDAO; all its behaviour is inherited.
 */
package com.bravivex.portfolioprecision.dbdao;

public class WebServiceMasterProviderDAO extends ADataMasterProviderDAO {
}
