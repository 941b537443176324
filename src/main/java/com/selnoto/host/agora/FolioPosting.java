package com.selnoto.host.agora;

import com.codename1.processing.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Body of the billToFolio POST. PaymentHandler.sale builds it, and send() serializes it through
 * json().
 */
public class FolioPosting implements Request {

    protected String propertyId;
    protected String roomNumber;
    protected String folioNumber;
    protected String postingId;
    protected String transactionId;
    protected String receiptNumber;
    protected String venueId;
    protected String transactionDateTime;
    protected String totalPostingAmount;
    /**
     * Boolean rather than boolean so it can stay null. sale() sets it only for a void, so an
     * ordinary posting leaves it unset.
     */
    protected Boolean posVoid;
    protected List<Tender> tenders;
    
    public FolioPosting() {
    }

    /**
     * Builds the outgoing map with lower-camel keys. Scalars go through factory.put. The "tenders"
     * key is added only when the list is non-null and non-empty, so an empty list sends no tenders
     * entry at all.
     */
    public Map getMap() {
        MappingFactoryAdapter factory = new MappingFactoryAdapter();
        Map m = new HashMap();
        factory.put(m, "propertyId", this.getPropertyId());
        factory.put(m, "roomNumber", this.getRoomNumber());
        factory.put(m, "folioNumber", this.getFolioNumber());
        factory.put(m, "postingId", this.getPostingId());
        factory.put(m, "transactionId", this.getTransactionId());
        factory.put(m, "receiptNumber", this.getReceiptNumber());
        factory.put(m, "venueId", this.getVenueId());
        factory.put(m, "transactionDateTime", this.getTransactionDateTime());
        factory.put(m, "totalPostingAmount", this.getTotalPostingAmount());
        factory.put(m, "posVoid", this.getPosVoid());
        if (tenders != null && !tenders.isEmpty()) {
            List tenderList = new ArrayList();
            // The list is put into the map before it is filled. This works because the map holds
            // the same list reference.
            m.put("tenders", tenderList);
            for (Tender tender : tenders) {
                // Each tender supplies its own map, so tender key names are decided in Tender.
                tenderList.add(tender.getMap());
            }
        }
        return m;
    }

    @Override
    public String json() {
        // Rebuilds the map on every call. With debug on, send() serializes the body twice: once
        // for the request and once for the log.
        return Result.fromContent(getMap()).toString();
    }    
    
    /**
     * @return the propertyId
     */
    public String getPropertyId() {
        return propertyId;
    }

    /**
     * @param propertyId the propertyId to set
     */
    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    /**
     * @return the roomNumber
     */
    public String getRoomNumber() {
        return roomNumber;
    }

    /**
     * @param roomNumber the roomNumber to set
     */
    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    /**
     * @return the folioNumber
     */
    public String getFolioNumber() {
        return folioNumber;
    }

    /**
     * @param folioNumber the folioNumber to set
     */
    public void setFolioNumber(String folioNumber) {
        this.folioNumber = folioNumber;
    }

    /**
     * @return the postingId
     */
    public String getPostingId() {
        return postingId;
    }

    /**
     * @param postingId the postingId to set
     */
    public void setPostingId(String postingId) {
        this.postingId = postingId;
    }

    /**
     * @return the transactionId
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * @param transactionId the transactionId to set
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * @return the receiptNumber
     */
    public String getReceiptNumber() {
        return receiptNumber;
    }

    /**
     * @param receiptNumber the receiptNumber to set
     */
    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    /**
     * @return the venueId
     */
    public String getVenueId() {
        return venueId;
    }

    /**
     * @param venueId the venueId to set
     */
    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    /**
     * @return the transactionDateTime
     */
    public String getTransactionDateTime() {
        return transactionDateTime;
    }

    /**
     * @param transactionDateTime the transactionDateTime to set
     */
    public void setTransactionDateTime(String transactionDateTime) {
        this.transactionDateTime = transactionDateTime;
    }

    /**
     * @return the totalPostingAmount
     */
    public String getTotalPostingAmount() {
        return totalPostingAmount;
    }

    /**
     * @param totalPostingAmount the totalPostingAmount to set
     */
    public void setTotalPostingAmount(String totalPostingAmount) {
        this.totalPostingAmount = totalPostingAmount;
    }

    /**
     * @return the posVoid
     */
    public Boolean getPosVoid() {
        return posVoid;
    }

    /**
     * @param posVoid the posVoid to set
     */
    public void setPosVoid(Boolean posVoid) {
        this.posVoid = posVoid;
    }

    /**
     * @return the tenders
     */
    public List<Tender> getTenders() {
        return tenders;
    }

    /**
     * @param tenders the tenders to set
     */
    public void setTenders(List<Tender> tenders) {
        this.tenders = tenders;
    }

}
