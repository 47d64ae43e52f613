/*
 * Mutable holder for one cost adjustment detail: its entry, a cost element and sub-element, an
 * adjust amount and thirteen ddiff amounts, filled either through the full constructor or the
 * empty constructor plus setters. DiffSubelementsHelper reads it when pruning, and a holder counts
 * as zero there only when the adjust amount and all thirteen ddiff values are null or zero. Since
 * equals and hashCode are not overridden, hash-based sets of these holders compare by identity, so
 * two holders with equal values are both kept.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * 成本调整明细参数：分录、成本要素、成本子要素、调整金额及 13 项标准成本差异
 */
public class CostAdjustDetailParams {

    /**
     * Entry id, used as the key under which holders are grouped in the entry-id map; boxed, so it
     * may be null.
     */
    private Long entryid;
    /**
     * Element and sub-element ids are boxed Long values with no default, so they stay null until
     * set.
     */
    private Long costElementId;
    private Long costSubElementId;
    /**
     * Null is allowed here and is treated as zero by the zero check, the same as 0.00.
     */
    private BigDecimal adjustAmt;
    /**
     * The thirteen ddiff fields are told apart only by their letter suffix; each is a nullable
     * BigDecimal that the zero check reads.
     */
    private BigDecimal ddiff_g;
    private BigDecimal ddiff_h;
    private BigDecimal ddiff_k;
    private BigDecimal ddiff_p;
    private BigDecimal ddiff_q;
    private BigDecimal ddiff_r;
    private BigDecimal ddiff_m;
    private BigDecimal ddiff_s;
    private BigDecimal ddiff_t;
    private BigDecimal ddiff_c;
    private BigDecimal ddiff_x;
    private BigDecimal ddiff_w;
    private BigDecimal ddiff_y;

    /**
     * Leaves every field null, so a holder built this way and never set counts as zero in the zero
     * check.
     */
    public CostAdjustDetailParams() {
    }

    /**
     * Arguments are positional and share one type, so the ddiff order g, h, k, p, q, r, m, s, t,
     * c, x, w, y must be kept; swapping two BigDecimal arguments still compiles but stores the
     * amounts under the wrong fields.
     */
    public CostAdjustDetailParams(Long entryid, Long costElementId, Long costSubElementId, BigDecimal adjustAmt,
            BigDecimal ddiff_g, BigDecimal ddiff_h, BigDecimal ddiff_k, BigDecimal ddiff_p,
            BigDecimal ddiff_q, BigDecimal ddiff_r, BigDecimal ddiff_m, BigDecimal ddiff_s, BigDecimal ddiff_t, BigDecimal ddiff_c, BigDecimal ddiff_x, BigDecimal ddiff_w, BigDecimal ddiff_y) {
        this.entryid = entryid;
        this.costElementId = costElementId;
        this.costSubElementId = costSubElementId;
        this.adjustAmt = adjustAmt;
        this.ddiff_g = ddiff_g;
        this.ddiff_h = ddiff_h;
        this.ddiff_k = ddiff_k;
        this.ddiff_p = ddiff_p;
        this.ddiff_q = ddiff_q;
        this.ddiff_r = ddiff_r;
        this.ddiff_m = ddiff_m;
        this.ddiff_s = ddiff_s;
        this.ddiff_t = ddiff_t;
        this.ddiff_c = ddiff_c;
        this.ddiff_x = ddiff_x;
        this.ddiff_w = ddiff_w;
        this.ddiff_y = ddiff_y;
    }

    public Long getEntryid() {
        return entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public Long getCostElementId() {
        return costElementId;
    }

    public void setCostElementId(Long costElementId) {
        this.costElementId = costElementId;
    }

    public Long getCostSubElementId() {
        return costSubElementId;
    }

    public void setCostSubElementId(Long costSubElementId) {
        this.costSubElementId = costSubElementId;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }

    public BigDecimal getDdiff_g() {
        return ddiff_g;
    }

    public void setDdiff_g(BigDecimal ddiff_g) {
        this.ddiff_g = ddiff_g;
    }

    public BigDecimal getDdiff_h() {
        return ddiff_h;
    }

    public void setDdiff_h(BigDecimal ddiff_h) {
        this.ddiff_h = ddiff_h;
    }

    public BigDecimal getDdiff_k() {
        return ddiff_k;
    }

    public void setDdiff_k(BigDecimal ddiff_k) {
        this.ddiff_k = ddiff_k;
    }

    public BigDecimal getDdiff_p() {
        return ddiff_p;
    }

    public void setDdiff_p(BigDecimal ddiff_p) {
        this.ddiff_p = ddiff_p;
    }

    public BigDecimal getDdiff_q() {
        return ddiff_q;
    }

    public void setDdiff_q(BigDecimal ddiff_q) {
        this.ddiff_q = ddiff_q;
    }

    public BigDecimal getDdiff_r() {
        return ddiff_r;
    }

    public void setDdiff_r(BigDecimal ddiff_r) {
        this.ddiff_r = ddiff_r;
    }

    public BigDecimal getDdiff_m() {
        return ddiff_m;
    }

    public void setDdiff_m(BigDecimal ddiff_m) {
        this.ddiff_m = ddiff_m;
    }

    public BigDecimal getDdiff_s() {
        return ddiff_s;
    }

    public void setDdiff_s(BigDecimal ddiff_s) {
        this.ddiff_s = ddiff_s;
    }

    public BigDecimal getDdiff_t() {
        return ddiff_t;
    }

    public void setDdiff_t(BigDecimal ddiff_t) {
        this.ddiff_t = ddiff_t;
    }

    public BigDecimal getDdiff_c() {
        return ddiff_c;
    }

    public void setDdiff_c(BigDecimal ddiff_c) {
        this.ddiff_c = ddiff_c;
    }

    public BigDecimal getDdiff_x() {
        return ddiff_x;
    }

    public void setDdiff_x(BigDecimal ddiff_x) {
        this.ddiff_x = ddiff_x;
    }

    public BigDecimal getDdiff_w() {
        return ddiff_w;
    }

    public void setDdiff_w(BigDecimal ddiff_w) {
        this.ddiff_w = ddiff_w;
    }

    public BigDecimal getDdiff_y() {
        return ddiff_y;
    }

    public void setDdiff_y(BigDecimal ddiff_y) {
        this.ddiff_y = ddiff_y;
    }
}
