/*
 * Holds the inputs of one related-party cost run. The three sets are final and created empty, so
 * callers fill them through their getters. The two dates are the inclusive bookdate bounds
 * GroupAcctGenDispatcher uses, and groupAcctId stays 0 until set.
 */
package kd.fi.cal.business.groupacct;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 关联方成本生成上下文：一个集团账簿，其法人账簿、单据对象、单据编号与记账日期范围。
 */
public class GroupAcctGenContext {

    private long groupAcctId;
    private final Set<Long> mainAcctIds = new HashSet<>(16);
    private final Set<String> billEntities = new HashSet<>(16);
    private final Set<String> billNos = new HashSet<>(16);
    private Date starDate;
    private Date endDate;

    public long getGroupAcctId() {
        return groupAcctId;
    }

    public void setGroupAcctId(long groupAcctId) {
        this.groupAcctId = groupAcctId;
    }

    public Set<Long> getMainAcctIds() {
        return mainAcctIds;
    }

    public Set<String> getBillEntities() {
        return billEntities;
    }

    public Set<String> getBillNos() {
        return billNos;
    }

    public Date getStarDate() {
        return starDate;
    }

    public void setStarDate(Date starDate) {
        this.starDate = starDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
