package net.evlaro.android.utility;

import net.evlaro.android.model.Coupon;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.OutclickStrategy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One click out to a merchant: the link, where it was clicked (sourceRef), the deal or coupon it
 * belongs to, and what the outclick info call returned (tracking id, strategies). Travels in
 * intents as the "outlink" extra.
 */
public class OutclickData implements Serializable {
    private String url;
    private String sourceRef;
    private Deal deal;
    private Coupon coupon;
    private Map<String, Object> contextData = new HashMap<>();
    private String outclickId = "";
    private List<OutclickStrategy> strategies;

    public OutclickData(String url, String sourceRef, Deal deal) {
        this.url = url;
        this.sourceRef = sourceRef;
        this.deal = deal;
    }

    public OutclickData(String url, String sourceRef, Coupon coupon) {
        this.url = url;
        this.sourceRef = sourceRef;
        this.coupon = coupon;
    }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getSourceRef() { return sourceRef; }
    public Deal getDeal() { return deal; }
    public Coupon getCoupon() { return coupon; }
    public Map<String, Object> getContextData() { return contextData; }
    public void setContextData(Map contextData) { this.contextData = contextData != null ? contextData : new HashMap<String, Object>(); }
    public String getOutclickId() { return outclickId; }
    public void setOutclickId(String outclickId) { this.outclickId = outclickId != null ? outclickId : ""; }
    public List<OutclickStrategy> getStrategies() { return strategies; }
    public void setStrategies(List<OutclickStrategy> strategies) { this.strategies = strategies; }
}
