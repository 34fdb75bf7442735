package com.bravivex.portfolioprecision.examples;

import com.axioma.datalayer.ro.optimization.OptimizationInputRO;
import com.axioma.datalayer.ro.optimization.OptimizationOutputRO;
import com.axioma.idatacontroller.IDataController;
import com.bravivex.portfolioprecision.AxiomaPortfolioAPI;
import com.bravivex.portfolioprecision.dbdao.OptimizationSolver;
import com.bravivex.portfolioprecision.dbdao.manager.DataControllerManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Does the part of the optimization service's host: connects a data controller to the database,
 * hands it to an OptimizationSolver, builds the input from its JSON form, runs the optimization
 * and prints the output as JSON. The final portfolio and the optimization task are saved back to
 * the database.
 */
public class OptimizationServiceExample
{
  /**
   * The input: rebalance portfolio P1 on 2024-01-02 with the stored strategy S1, risk model M and
   * benchmark BM1; save the result as P1-Rebalanced.
   */
  static final String INPUT = "{'portfolioName':'P1','date':'2024-01-02','strategyName':'S1','baseCurrencyCode':'USD',"
      + "'rebalancingDefaults':{'riskModelName':'M','benchmarkName':'BM1'},"
      + "'outputOptions':{'finalPortfolioName':'P1-Rebalanced','overwrite':true,'returnDetailedOutput':true,"
      + "'returnTradeAnalytics':{'summary':true}}}";

  /**
   * Runs the example.
   *
   * @param args host, port and database name of the PostgreSQL server (default localhost 5432 portfolio)
   * @throws Exception if the data controller cannot be created
   */
  public static void main(String[] args) throws Exception
  {
    String host = args.length > 0 ? args[0] : "localhost";
    String port = args.length > 1 ? args[1] : "5432";
    String db = args.length > 2 ? args[2] : "portfolio";
    AxiomaPortfolioAPI.setUp();
    try
    {
      // The host authenticates its users itself, so the controller is made without the application password.
      IDataController dc = DataControllerManager.getDirectDataController(host, port, "postgresql", db, "axioma",
          "analyst", "", true);
      OptimizationSolver solver = new OptimizationSolver(dc);
      Gson gson = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();
      OptimizationOutputRO output = solver.optimize(gson.fromJson(INPUT, OptimizationInputRO.class));
      System.out.println(gson.toJson(output));
    }
    finally
    {
      AxiomaPortfolioAPI.tearDown();
    }
  }
}
