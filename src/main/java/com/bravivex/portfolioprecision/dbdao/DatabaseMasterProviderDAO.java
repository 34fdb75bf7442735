/*
 * Database-backed master provider that adds nothing to ADataMasterProviderDAO.
 */
package com.bravivex.portfolioprecision.dbdao;

public class DatabaseMasterProviderDAO
extends ADataMasterProviderDAO
{	
}
