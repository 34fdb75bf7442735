/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): tax settings of a Portfolio. */
package com.bravivex.portfolioprecision2;

import java.util.Calendar;

/**
 * Tax settings of a Portfolio: date, rates, wash and short-term days, initial realized gains and losses,
 * lot selection.
 */
public class TaxInfo {

    private Calendar date_;
    private double longTermRate_;
    private double shortTermRate_;
    private int washDays_;
    private int shortTermDays_;
    private double ltGain_;
    private double ltLoss_;
    private double stGain_;
    private double stLoss_;
    private LotSelection lotSelection_ = LotSelection.FIFOLot;

    /**
     * Empty settings; the Portfolio creates one.
     */
    TaxInfo() {
    }

    /**
     * @return the initial long-term gain
     */
    public double getInitialLongTermGain() {
        return ltGain_;
    }

    /**
     * @return the initial long-term loss
     */
    public double getInitialLongTermLoss() {
        return ltLoss_;
    }

    /**
     * @return the initial short-term gain
     */
    public double getInitialShortTermGain() {
        return stGain_;
    }

    /**
     * @return the initial short-term loss
     */
    public double getInitialShortTermLoss() {
        return stLoss_;
    }

    /**
     * @return LT rate times net LT gain plus ST rate times net ST gain
     */
    public double getInitialTaxLiability() {
        return longTermRate_ * (ltGain_ - ltLoss_) + shortTermRate_ * (stGain_ - stLoss_);
    }

    /**
     * @return the long-term rate
     */
    public double getLongTermRate() {
        return longTermRate_;
    }

    /**
     * @return the short-term rate
     */
    public double getShortTermRate() {
        return shortTermRate_;
    }

    /**
     * @param date the tax date (copied)
     */
    public void setDate(Calendar date) {
        date_ = date == null ? null : (Calendar) date.clone();
    }

    /**
     * @param v the initial long-term gain
     */
    public void setInitialLongTermGain(double v) {
        ltGain_ = v;
    }

    /**
     * @param v the initial long-term loss
     */
    public void setInitialLongTermLoss(double v) {
        ltLoss_ = v;
    }

    /**
     * @param v the initial short-term gain
     */
    public void setInitialShortTermGain(double v) {
        stGain_ = v;
    }

    /**
     * @param v the initial short-term loss
     */
    public void setInitialShortTermLoss(double v) {
        stLoss_ = v;
    }

    /**
     * @param v the long-term rate
     */
    public void setLongTermRate(double v) {
        longTermRate_ = v;
    }

    /**
     * @param ls the order in which sells take lots
     */
    public void setLotSelection(LotSelection ls) {
        lotSelection_ = ls;
    }

    /**
     * @param days holding days below which a gain is short-term
     */
    public void setShortTermDays(int days) {
        shortTermDays_ = days;
    }

    /**
     * @param v the short-term rate
     */
    public void setShortTermRate(double v) {
        shortTermRate_ = v;
    }

    /**
     * @param days the wash-sale window in days
     */
    public void setWashDays(int days) {
        washDays_ = days;
    }

    Calendar getDate() {
        return date_ == null ? null : (Calendar) date_.clone();
    }

    int getWashDays() {
        return washDays_;
    }

    int getShortTermDays() {
        return shortTermDays_;
    }

    LotSelection getLotSelection() {
        return lotSelection_;
    }
}
