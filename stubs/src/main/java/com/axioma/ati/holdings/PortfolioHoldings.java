/* Stand-in for the data platform's library: the holdings of a stored portfolio (rolled forward within the look-back), amounts in the base currency. */
package com.axioma.ati.holdings;

import com.axioma.ati.AnalyticsContext;
import com.axioma.ati.EvaluationContext;
import com.axioma.ati.analytics.asset.AssetDoubleAnalytic;
import com.axioma.model.account.AbstractPortfolio;
import com.axioma.model.asset.Asset;
import com.axioma.timeseries.EntityRollForward;
import com.axioma.timeseries.returns.AssetReturnCalculatorFactory;
import java.util.Map;

public class PortfolioHoldings extends AssetDoubleAnalytic {
    private final String portfolioId;

    public PortfolioHoldings(String portfolioId) {
        this.portfolioId = portfolioId;
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context) {
        AnalyticsContext c = context.getAnalyticsContext();
        AbstractPortfolio p = c.getDataController().getPortfolio(portfolioId, c.getDate());
        if (p == null && c.getLookBackDays() > 0) {
            p = EntityRollForward.getPortfolio(c.getDataController(), portfolioId, c.getDate(), c.getLookBackDays(),
                    AssetReturnCalculatorFactory.getAssetReturnCalculator(c.getReturnStrategy(), c.getPriceAttribute(), c.getDataController(),
                            c.getLookBackDays()), context.getBaseCurrency()).getRollForwardObject();
        }
        return context.inBaseCurrency(p == null ? null : p.getHoldings());
    }
}
