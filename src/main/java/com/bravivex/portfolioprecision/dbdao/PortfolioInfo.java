/*
 * Holds the values describing one portfolio: its id, a new portfolio object and date, a return
 * calculator, a currency, a roll-forward limit and a roll-forward flag. They are set once in the
 * constructor and only read back through getters.
 */
package com.bravivex.portfolioprecision.dbdao;

import com.axioma.model.account.AbstractPortfolio;
import com.axioma.model.currency.Currency;
import com.axioma.timeseries.returns.AssetReturnCalculator;

import org.joda.time.LocalDate;

public class PortfolioInfo
{
    private String folioId;
    private AbstractPortfolio newFolio;
    private LocalDate newDate;
    private AssetReturnCalculator calc;
    private Currency currency;
    /**
     * Boxed Integer, so the limit may be null; callers must check before unboxing.
     */
    private Integer rollForwardLimit;
    private boolean isRollForward;

    /**
     * newFolio is the fifth argument, after currency, unlike the field order, so positional
     * callers must follow this order.
     */
    public PortfolioInfo(String folioId, LocalDate newDate, AssetReturnCalculator calc, Currency currency,
            AbstractPortfolio newFolio, Integer rollForwardLimit, boolean isRollForward)
    {
        this.folioId = folioId;
        this.newDate = newDate;
        this.calc = calc;
        this.currency = currency;
        this.newFolio = newFolio;
        this.rollForwardLimit = rollForwardLimit;
        this.isRollForward = isRollForward;
    }

    public String getFolioId()
    {
        return folioId;
    }

    public AbstractPortfolio getNewFolio()
    {
        return newFolio;
    }

    public LocalDate getNewDate()
    {
        return newDate;
    }

    public AssetReturnCalculator getCalc()
    {
        return calc;
    }

    public Currency getCurrency()
    {
        return currency;
    }

    public Integer getRollForwardLimit()
    {
        return rollForwardLimit;
    }

    public boolean isRollForward()
    {
        return isRollForward;
    }
}
