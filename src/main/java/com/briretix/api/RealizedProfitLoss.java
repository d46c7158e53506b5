package com.briretix.api;

import java.util.Map;

/**
 * This class is used to contain realized gain/loss data regarding certain symbols
 * which you already sold.
 * More information please refer to {@link Portfolio}
 */
public class RealizedProfitLoss {

    /**
     * Null until set. Maps a symbol to its realized amount, as the getter's comment describes.
     */
    private Map<String, Double> realizedProfitLossContainer;

    public RealizedProfitLoss() {

    }

    /***
     * Returns realized profit/losses for various symbols
     * @return realized profit/loss per symbol
     */
    public Map<String, Double> getRealizedProfitLossContainer() {
        // Returns the stored map itself, so changes made by the caller affect this object.
        return realizedProfitLossContainer;
    }

    public void setRealizedProfitLossContainer(Map<String, Double> realizedProfitLossContainer) {
        this.realizedProfitLossContainer = realizedProfitLossContainer;
    }

}
