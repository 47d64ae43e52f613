/*
 * Collects dimension field names per cost account and per accounting org. getAccountDivideDims
 * splits the comma-separated dividebasis text of each account, plus the caldimension text of its
 * ranges with enable 1 and status C, into one set per account. getOrgAndDiffDims finds the
 * accounts of each org and unions their sets through getAccountDivideDims.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算必录维度
 */
public class MustInputDimHelper {

    /**
     * 成本账簿 -> 所有核算要素组内维度：账簿的划分依据字段，加上账簿下核算范围的核算维度字段。
     * 每个传入的账簿都有值（可能为空集合）。
     */
    public static Map<Long, Set<String>> getAccountDivideDims(Set<Long> costAccountIds) {
        Map<Long, Set<String>> accountDimsMap = new HashMap<>(16);
        for (Long costAccountId : costAccountIds) {
            accountDimsMap.put(costAccountId, new HashSet<>(16));
        }
        if (costAccountIds.isEmpty()) {
            return accountDimsMap;
        }
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id,dividebasis.dividebasis",
                new QFilter[] {new QFilter("id", "in", costAccountIds)})) {
            // The set is fetched by the returned id, and addFields ignores a null set or null
            // text, so a row matching no seeded key adds nothing.
            addFields(accountDimsMap.get(account.getLong("id")), account.getString("dividebasis.dividebasis"));
        }
        QFilter rangeFilter = new QFilter("costaccount", "in", costAccountIds);
        // Only ranges with enable '1' and status 'C' contribute; other ranges of the same account
        // are ignored.
        rangeFilter.and("enable", "=", "1");
        rangeFilter.and("status", "=", "C");
        for (DynamicObject range : QueryServiceHelper.query("cal_bd_calrange", "costaccount,caldimension.caldimension",
                new QFilter[] {rangeFilter})) {
            addFields(accountDimsMap.get(range.getLong("costaccount")), range.getString("caldimension.caldimension"));
        }
        return accountDimsMap;
    }

    /**
     * 核算组织 -> 差异维度：组织下成本账簿的核算维度（划分依据及核算范围的核算维度）之和。
     * 没有成本账簿的组织不在结果中。
     */
    public static Map<Long, Set<String>> getOrgAndDiffDims(Set<Long> calOrgIds) {
        Map<Long, Set<String>> orgDimsMap = new HashMap<>(16);
        // An empty input returns at once without any query.
        if (calOrgIds.isEmpty()) {
            return orgDimsMap;
        }
        Map<Long, Long> accountOrgMap = new HashMap<>(16);
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id,calorg",
                new QFilter[] {new QFilter("calorg", "in", calOrgIds)})) {
            // Each account maps to its single org, so the later loop can fold several accounts
            // into one org's set.
            accountOrgMap.put(account.getLong("id"), account.getLong("calorg"));
        }
        // For example org 5 with accounts 11 (lot) and 12 (lot, project) ends with {lot, project},
        // the set dropping the duplicate.
        for (Map.Entry<Long, Set<String>> accountDims : getAccountDivideDims(accountOrgMap.keySet()).entrySet()) {
            orgDimsMap.computeIfAbsent(accountOrgMap.get(accountDims.getKey()), k -> new HashSet<>(16))
                    .addAll(accountDims.getValue());
        }
        return orgDimsMap;
    }

    private static void addFields(Set<String> dims, String fields) {
        if (dims == null || fields == null) {
            return;
        }
        // Blank pieces such as the one in 'a,,b' are skipped and names are trimmed, so 'a, b'
        // gives a and b.
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                dims.add(field.trim());
            }
        }
    }
}
