/*
 * Holds, in mutable fields with plain accessors, one plan order that a balance produces before it
 * is created. MRPUtil.createPlanOrder fills in its id, number, quantity, supply date, org and the
 * requirement's dimensions. splitOrders then adds it to a mapping, and addPlanOrderShare records
 * shares of it under its id.
 */
package kd.mmc.mrp.model.wrapper;

import java.math.BigDecimal;

/**
 * A plan order a balance mapping produces, before it is created: its number, quantity and supply date.
 */
public class SimplePlanOrder {
    /**
     * Kept as text but read back with Long.parseLong by addPlanOrderShare, so it must hold a
     * decimal long; createPlanOrder sets it from String.valueOf of a generated long id.
     */
    private String id;
    private String number;
    private BigDecimal qty;
    /**
     * Epoch milliseconds; createPlanOrder copies the requirement's date unchanged, without moving
     * it onto the work calendar.
     */
    private Long supplyDate;
    private Object auxProperty;
    /**
     * The requirement's supply org when it converts above zero, else its production org; e.g. a
     * null supply org converts to 0L, so the production org is used.
     */
    private Long productOrgUnit;
    private Object trackNumber;
    private Object project;
    /**
     * The requirement's quota supplier when set, else its supplier.
     */
    private Object supplier;
    private Object planScope;
    /**
     * createPlanOrder sets none of the exception or adjustment fields, so they stay null until set
     * later.
     */
    private String exceptionMsg;
    private String exceptionNumber;
    private Integer adjustFlag;
    private Long adjustDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getSupplyDate() {
        return supplyDate;
    }

    public void setSupplyDate(Long supplyDate) {
        this.supplyDate = supplyDate;
    }

    public Object getAuxProperty() {
        return auxProperty;
    }

    public void setAuxProperty(Object auxProperty) {
        this.auxProperty = auxProperty;
    }

    public Long getProductOrgUnit() {
        return productOrgUnit;
    }

    public void setProductOrgUnit(Long productOrgUnit) {
        this.productOrgUnit = productOrgUnit;
    }

    public Object getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(Object trackNumber) {
        this.trackNumber = trackNumber;
    }

    public Object getProject() {
        return project;
    }

    public void setProject(Object project) {
        this.project = project;
    }

    public Object getSupplier() {
        return supplier;
    }

    public void setSupplier(Object supplier) {
        this.supplier = supplier;
    }

    public Object getPlanScope() {
        return planScope;
    }

    public void setPlanScope(Object planScope) {
        this.planScope = planScope;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    public String getExceptionNumber() {
        return exceptionNumber;
    }

    public void setExceptionNumber(String exceptionNumber) {
        this.exceptionNumber = exceptionNumber;
    }

    /** The adjustment flag of the order (a BillAdjustStrategy value); null when none was suggested. */
    public Integer getAdjustFlag() {
        return adjustFlag;
    }

    public void setAdjustFlag(Integer adjustFlag) {
        this.adjustFlag = adjustFlag;
    }

    public Long getAdjustDate() {
        return adjustDate;
    }

    public void setAdjustDate(Long adjustDate) {
        this.adjustDate = adjustDate;
    }
}
