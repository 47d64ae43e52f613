/*
 * Propagates changes in cost accounting settings (account type, accounting dimension, calculation
 * range, division basis) to cost record, cost adjustment and standard cost difference entries
 * whose book date is on or after the begin date of the book's current period. Every public entry
 * point first looks up the current period and does nothing when there is none. Account type and
 * dimension changes are written with direct SQL updates, in batches of entry IDs that getEntryIds
 * collects together with a map from entry ID to bill header ID. Calculation range changes are
 * applied by domain recalculation through reCalDomain, using a filter built from the range. The
 * dimension path and both range paths then call writeBackFIFOBal, so the FIFO period balance is
 * rebuilt from cost record data only after those entries have been rewritten.
 */
package kd.fi.cal.opplugin.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.calculate.domain.DomainReCalHandle;
import kd.fi.cal.business.calculate.out.FIFOPeriodDataCalculate;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;

public class WriteBackCostRecordAccTypeHelper {

    /**
     * Row batch size handed to the domain recalculation in reCalDomain; the SQL update path
     * batches by a database parameter instead.
     */
    private static final int BATCH_SIZE = 10000;

    private static final Log logger = LogFactory.getLog(WriteBackCostRecordAccTypeHelper.class);


    /**
     * 科目类型变更时，把新的科目类型回写到当前期间起的核算成本记录和成本调整单分录中。
     *
     * @param costAccountId 成本账簿的ID。
     * @param calRangeId 计算范围的ID。
     * @param materialSet 物料集合，包含需要回写数据的物料信息。
     * @param accountType 待更新的新科目类型。
     */
    public static void writeBack4AccountTypeChanged(long costAccountId, long calRangeId, Set materialSet, String accountType) {
        // Without a current period there is no lower date bound, so the method returns before
        // touching either table.
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        if (period == null) {
            return;
        }
        // The period begin date becomes the inclusive lower limit on bookdate in getEntryIds, so
        // earlier periods are left unchanged.
        Date date = period.getDate("beginDate");
        //回写核算成本记录到 t_cal_calcostrecordentry
        writeBack4AccountTypeChanged(costAccountId, calRangeId, materialSet, accountType, date, "entry", "cal_costrecord",
                "t_cal_calcostrecordentry");
        //回写调整单到 t_cal_costadjustbillentry
        writeBack4AccountTypeChanged(costAccountId, calRangeId, materialSet, accountType, date, "entryentity", "cal_costadjustbill",
                "t_cal_costadjustbillentry");
    }

    /**
     * 核算维度变更时，把新的核算维度回写到当前期间起的核算成本记录和成本调整单分录中，并更新先进先出余额。
     *
     * @param costAccountId 成本账簿的ID。
     * @param calRangeId 计算范围的ID。
     * @param materialSet 物料集合，包含需要更新的物料ID。
     * @param caldimension 更改后的核算维度。
     */
    public static void writeBack4CaldimensionChanged(long costAccountId, long calRangeId, Set materialSet, long caldimension) {
        // Same period guard as the account type path; the period ID is also needed later to select
        // the FIFO balance rows of this period.
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        if (period == null) {
            return;
        }
        // Both entry tables get the new dimension ID first, and the FIFO balance is refreshed
        // afterwards from the current period's data.
        Date date = period.getDate("beginDate");
        //核算成本记录
        writeBack4CaldimensionChanged(costAccountId, calRangeId, materialSet, caldimension, date, "entry", "cal_costrecord",
                "t_cal_calcostrecordentry");
        //调整单
        writeBack4CaldimensionChanged(costAccountId, calRangeId, materialSet, caldimension, date, "entryentity", "cal_costadjustbill",
                "t_cal_costadjustbillentry");
        //先进先出数据表
        writeBackFIFOBal(costAccountId, period.getLong("id"));
    }

    /**
     * 计算范围回写原单据
     *
     * @param calRangeInfo 计算范围单据
     */
    public static void writeBack4CalRangeId(DynamicObject calRangeInfo) {
        // The range document must carry a cost account, because its ID is read without a null
        // check.
        DynamicObject costAccount = calRangeInfo.getDynamicObject("costaccount");
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
        if (period == null) {
            return;
        }
        Date date = period.getDate("beginDate");
        // Cost records, cost adjustments and difference bills are recalculated one after another,
        // each with its own filter on its own entry path.
        writeBackCostRecord4CalRangeId(calRangeInfo, date, costAccount);
        writeBackCostAdjust4CalRangeId(calRangeInfo, date, costAccount);
        writeBackDiffBill4CalRangeId(calRangeInfo, date, costAccount);
        // Runs last, so the cost record sub-entries it reads already hold the recalculated range
        // data.
        writeBackFIFOBal(costAccount.getLong("id"), period.getLong("id"));
    }

    /**
     * 获取计算范围中设置的划分依据字段
     *
     * @param calRangeInfo 计算范围单据
     * @return 计算范围中需要更新的维度字段
     */
    private static List<String> getDividebasisField(DynamicObject calRangeInfo) {
        // The division basis reference must be present, because its comma-separated field list is
        // read directly; for example "material,owner" gives the list [material, owner], and each
        // name is used later as a field key on the range entries.
        DynamicObject basisInfo = calRangeInfo.getDynamicObject("dividebasis");
        List<String> basis = new ArrayList<>(32);
        String dividebasis = basisInfo.getString("dividebasis");
        for (String s : dividebasis.split(",")) {
            basis.add(s);
        }
        return basis;
    }

    /**
     * 根据计算范围的划分依据字段回写单据。
     *
     * @param calRangeInfo 计算范围单据。
     *
     * 此方法首先获取计算范围的划分依据字段列表，然后根据成本账簿获取当前期间，
     * 并回写核算成本记录、成本调整单、差异单据，最后更新先进先出余额。
     */
    public static void writeBackByCalRangeBasisField(DynamicObject calRangeInfo) {
        // 获取计算范围的划分依据字段列表
        List<String> basisFieldList = getDividebasisField(calRangeInfo);
        // 获取成本账簿信息
        DynamicObject costAccount = calRangeInfo.getDynamicObject("costaccount");
        // 获取当前期间的信息
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
        // No current period means no recalculation and no FIFO refresh.
        if (period == null) {
            return;
        }
        // 获取当前期间的开始日期
        Date date = period.getDate("beginDate");
        // 回写成本记录
        writeBackCostRecordByCalRangeBasisField(calRangeInfo, date, costAccount, basisFieldList);
        // 回写成本调整
        writeBackCostAdjustByCalRangeBasisField(calRangeInfo, date, costAccount, basisFieldList);
        // 回写差异单据
        writeBackDiffBillByCalRangeBasisField(calRangeInfo, date, costAccount, basisFieldList);
        // 回写先进先出余额
        writeBackFIFOBal(costAccount.getLong("id"), period.getLong("id"));
    }

    /**
     * 回写科目类型到指定的物理表
     *
     * @param costAccountId 成本账簿ID
     * @param calRangeId 计算范围ID
     * @param materialSet 物料集合，表示要处理的物料
     * @param accountType 新的科目类型
     * @param date 期初日期，只处理记账日期不早于此日期的单据
     * @param entryName 分录名称
     * @param entityName 要更新的逻辑实体名称
     * @param tableName 要更新的物理表名称
     */
    private static void writeBack4AccountTypeChanged(long costAccountId, long calRangeId, Set materialSet, String accountType, Date date,
                                                     String entryName, String entityName, String tableName) {
        // Filled by getEntryIds with entry ID to bill ID pairs for every matching row, and read
        // here to find the header ID of each entry in a batch.
        Map<Long, Long> entryIdAndBillIdMap = new HashMap<>(16);
        Set<Long> idSet = null;
        Set<Long> billIdSet = new HashSet<>(16);
        // Each element of the list is one batch of entry IDs, no larger than the configured query
        // split size.
        List<Set<Long>> idSetList = getEntryIds(costAccountId, calRangeId, materialSet, date, entryName, entityName, entryIdAndBillIdMap);
        // No matching entries means no update statement is issued.
        if (idSetList.isEmpty()){
            return;
        }
        for (Set<Long> next : idSetList) {
            // The header set is reused, so it is cleared for each batch; the fid condition then
            // names only the bills that own that batch's entries.
            billIdSet.clear();
            idSet = next;
            for (Long id : idSet) {
                Long billId = entryIdAndBillIdMap.get(id);
                if (billId != null) {
                    billIdSet.add(billId);
                }
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Builds "update <table> set faccounttype = ? where fentryid in (...) and fid in
            // (...)", with the account type as the bound parameter; the table name is joined in as
            // text.
            sqlBuilder.append("update " + tableName + " set faccounttype = ?", accountType).append("where");
            sqlBuilder.appendIn("fentryid", idSet.toArray());
            sqlBuilder.append("and");
            sqlBuilder.appendIn("fid", billIdSet.toArray());
            // One statement runs per batch against the calculation database route, which keeps
            // each IN list at the batch size.
            DB.execute(CommonUtils.getCalDBRouteKey(), sqlBuilder);
        }
    }


    /**
     * 当核算维度发生变化时，用于将更改后的维度信息回写到相应的数据库记录中。
     *
     * @param costAccountId 成本账簿的ID。
     * @param calRangeId 计算范围的ID。
     * @param materialSet 物料集合。
     * @param caldimension 新的核算维度。
     * @param date 期初日期，只处理记账日期不早于此日期的单据。
     * @param entryName 分录名称。
     * @param entityName 物理表对应的实体名称。
     * @param tableName 物理表的表名。
     */
    private static void writeBack4CaldimensionChanged(long costAccountId, long calRangeId, Set materialSet, long caldimension, Date date,
                                                      String entryName, String entityName, String tableName) {
        // Same flow as the account type update, except that the column written is fcaldimensionid
        // and the value is the new dimension ID.
        Map<Long, Long> entryIdAndBillIdMap = new HashMap<>(16);
        Set<Long> idSet = null;
        Set<Long> billIdSet = new HashSet<>(16);
        List<Set<Long>> idSetList = getEntryIds(costAccountId, calRangeId, materialSet, date, entryName, entityName, entryIdAndBillIdMap);
        if (idSetList.isEmpty()) {
            return;
        }
        for (Set<Long> next : idSetList) {
            // Cleared per batch for the same reason as in the account type path: each fid list
            // must match only that batch's entries.
            billIdSet.clear();
            idSet = next;
            for (Long id : idSet) {
                Long billId = entryIdAndBillIdMap.get(id);
                if (billId != null) {
                    billIdSet.add(billId);
                }
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            // The dimension ID is bound as a parameter, and the table name is joined into the SQL
            // text.
            sqlBuilder.append("update " + tableName + " set fcaldimensionid = ?", caldimension).append("where");
            sqlBuilder.appendIn("fentryid", idSet.toArray());
            sqlBuilder.append("and");
            sqlBuilder.appendIn("fid", billIdSet.toArray());
            DB.execute(CommonUtils.getCalDBRouteKey(), sqlBuilder);
        }
    }

    /**
     * 查询符合条件的分录ID，并按参数配置的批量大小分批。同时将分录ID与单据ID的映射关系存入map。
     * 当集合大小达到批量大小时，新建集合以准备下一批。
     *
     * @param costAccountId 成本账簿ID，用于筛选数据。
     * @param calRangeId 计算范围ID，用于筛选数据。
     * @param materialSet 物料集合，用于筛选数据；为空时不匹配任何物料。
     * @param date 期初日期，用于筛选数据。
     * @param entryName 分录名称。
     * @param entityName 实体名称。
     * @param entryIdAndBillIdMap 用于存储分录ID和单据ID映射关系的集合。
     * @return 分批后的分录ID集合的列表。
     */
    private static List<Set<Long>> getEntryIds(long costAccountId, long calRangeId, Set materialSet, Date date, String entryName,
                                               String entityName, Map<Long, Long> entryIdAndBillIdMap) {
        // The split size comes from a database parameter and is also used as the initial capacity
        // of each batch set, so it must not be negative.
        int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE);
        // Matches entries of this calculation range in this book whose bill book date is on or
        // after the period begin date.
        QFilter q = new QFilter(entryName + ".calrange", "=", calRangeId);
        q.and("bookdate", ">=", date);//只处理大于等于期初日期期间
        q.and("costaccount", "=", costAccountId);
        // With a null or empty material set the filter asks for material ID -1, which the filter
        // comment treats as matching no material.
        if (materialSet != null && !materialSet.isEmpty()) {
            q.and(entryName + ".material", "in", materialSet);
        } else {
            q.and(entryName + ".material", "=", -1L);
        }

        List<Set<Long>> idList = new ArrayList<Set<Long>>(10);
        Set<Long> idSet = null;
        // Returns one row per matching entry, holding the header ID and the entry ID.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(WriteBackCostRecordAccTypeHelper.class.getName(),
                entityName, "id," + entryName + ".id", new QFilter[] {q}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Starts a new batch when none exists or the current one is full; for example,
                // with a size of 2 and entries e1, e2, e3, the first row creates batch A, e1 and
                // e2 go into A, and the third row finds A full, so it creates batch B for e3.
                if (idSet == null) {
                    idSet = new HashSet<Long>(batchSize);
                    idList.add(idSet);
                } else if (idSet.size() >= batchSize) {
                    idSet = new HashSet<Long>(batchSize);
                    idList.add(idSet);
                }
                Long entryId = row.getLong(entryName + ".id");
                idSet.add(entryId);
                // Callers in this class always pass a map, and it keeps every pair across all
                // batches, so its size grows with the full result.
                if (entryIdAndBillIdMap != null) {
                    entryIdAndBillIdMap.put(entryId, row.getLong("id"));
                }
            }
        }


        if (idSet != null && !idSet.isEmpty()) {
            idList.add(idSet);
        }
        return idList;
    }

    /**
     * 根据新的计算范围回写成本记录信息。
     *
     * @param calRangeInfo   计算范围的信息
     * @param date           期初日期
     * @param costAccount    成本账簿的信息
     */
    private static void writeBackCostRecord4CalRangeId(DynamicObject calRangeInfo, Date date, DynamicObject costAccount) {
        // 创建用于筛选计算范围的过滤器
        QFilter billRangeOrDivF = new QFilter("entry.calrange", "=", calRangeInfo.get("id"));
        // 重算核算域以更新相关数据
        reCalDomain(date, costAccount, "cal_costrecord_subentity", billRangeOrDivF);
    }

    /**
     * 根据新的计算范围回写成本调整信息。
     *
     * @param calRangeInfo   计算范围的信息，用于确定成本调整的范围。
     * @param date           期初日期。
     * @param costAccount    成本账簿的信息。
     */
    private static void writeBackCostAdjust4CalRangeId(DynamicObject calRangeInfo, Date date, DynamicObject costAccount) {
        // 创建用于筛选计算范围的查询条件
        QFilter billRangeOrDivF = new QFilter("entryentity.calrange", "=", calRangeInfo.get("id"));
        // 重算核算域，以回写计算范围的变更到成本调整单
        reCalDomain(date, costAccount, "cal_costadjust_subentity", billRangeOrDivF);
    }

    /**
     * 根据计算范围回写差异单据。
     *
     * @param calRangeInfo 计算范围的信息，用于确定需要更新的数据范围。
     * @param date 期初日期，表示需要从哪个日期开始回写数据。
     * @param costAccount 成本账簿的信息。
     */
    private static void writeBackDiffBill4CalRangeId(DynamicObject calRangeInfo, Date date, DynamicObject costAccount) {
        // 构建查询条件，以确定与特定计算范围ID关联的条目。
        QFilter billRangeOrDivF = new QFilter("entryentity.calrange", "=", calRangeInfo.get("id"));
        // 重新计算并更新 standard cost difference bills 的数据。
        reCalDomain(date, costAccount, "cal_stdcostdiffbill", billRangeOrDivF);
    }

    /**
     * 根据计算范围的划分依据字段，回写成本记录数据。
     *
     * @param calRangeInfo   计算范围的信息。
     * @param date           期初日期。
     * @param costAccount    成本账簿的信息。
     * @param basisFieldList 划分依据字段列表。
     */
    private static void writeBackCostRecordByCalRangeBasisField(DynamicObject calRangeInfo, Date date, DynamicObject costAccount, List basisFieldList) {
        //计算范围
        updateCalRangeAcctDim(calRangeInfo, date, costAccount, basisFieldList, "cal_costrecord_subentity");
    }

    /**
     * 更新核算维度
     *
     * @param calRangeInfo   计算范围单据
     * @param date           期初日期
     * @param costAccount    成本账簿
     * @param basisFieldList 划分依据字段
     * @param billEntity     单据实体标识
     */
    private static void updateCalRangeAcctDim(DynamicObject calRangeInfo, Date date, DynamicObject costAccount, List basisFieldList,
                                              String billEntity) {
        // The range's entries decide the filter: with entries, it is built from their division
        // basis values; with none, it falls back to the range ID.
        DynamicObjectCollection coll = calRangeInfo.getDynamicObjectCollection("entry");
        QFilter billRangeOrDivF = null;
        // Collects, for each basis field, the distinct referenced IDs over all entries; for
        // example, entries (M1, O1) and (M2, empty) give material in (M1, M2) and owner in (O1,
        // 0).
        if (coll.size() > 0) {
            DynamicObject tempDynamic = null;
            Map<String, Set<Object>> fieldKeyValuesMap = new HashMap<>(16);
            // 收集各分录的划分依据字段值
            for (DynamicObject entry : coll) {
                for (Object field : basisFieldList) {
                    String costRecordField = field.toString();
                    tempDynamic = entry.getDynamicObject(costRecordField);
                    // An empty reference is recorded as 0L, so bills whose field is unset are also
                    // matched.
                    Object value = tempDynamic == null ? 0L : tempDynamic.getLong("id");
                    Set<Object> values = fieldKeyValuesMap.computeIfAbsent(costRecordField, k -> new HashSet<>(16));
                    values.add(value);
                }
            }
            // Each field becomes its own IN clause joined by AND, so the filter works per field
            // and does not keep the value combinations of single entries.
            for (Map.Entry<String, Set<Object>> entry : fieldKeyValuesMap.entrySet()) {
                String fieldKey = entry.getKey();
                Set<Object> fieldValues = entry.getValue();
                // Converts the basis field key into its path inside the given bill entity, because
                // entry paths differ between the three bill types.
                String fieldPath = CommonUtils.getFieldPath(billEntity, fieldKey);
                if (billRangeOrDivF == null) {
                    billRangeOrDivF = new QFilter(fieldPath, "in", fieldValues);
                } else {
                    billRangeOrDivF.and(fieldPath, "in", fieldValues);
                }
            }
        } else {
            // 没有分录时，按未分配或当前计算范围过滤
            String fieldPath = CommonUtils.getFieldPath(billEntity, "calrange");
            // Matches bills with no range assigned (0) or already assigned to this range.
            billRangeOrDivF = new QFilter(fieldPath, "in", new Object[] {0L, calRangeInfo.getLong("id")});
        }
        //计算范围
        reCalDomain(date, costAccount, billEntity, billRangeOrDivF);
    }

    /**
     * 根据计算范围的划分依据字段回写成本调整信息。
     *
     * @param calRangeInfo 计算范围的信息。
     * @param date 期初日期。
     * @param costAccount 成本账簿的信息。
     * @param basisFieldList 划分依据字段列表。
     */
    private static void writeBackCostAdjustByCalRangeBasisField(DynamicObject calRangeInfo, Date date, DynamicObject costAccount,
                                                                List basisFieldList) {
        //计算范围
        updateCalRangeAcctDim(calRangeInfo, date, costAccount, basisFieldList, "cal_costadjust_subentity");
    }

    /**
     * 根据计算范围的划分依据字段回写差异单据。
     *
     * @param calRangeInfo 计算范围的信息。
     * @param date 期初日期，用于确定回写的范围。
     * @param costAccount 成本账簿的信息。
     * @param basisFieldList 划分依据字段列表。
     */
    private static void writeBackDiffBillByCalRangeBasisField(DynamicObject calRangeInfo, Date date, DynamicObject costAccount,
                                                              List basisFieldList) {
        //计算范围
        updateCalRangeAcctDim(calRangeInfo, date, costAccount, basisFieldList, "cal_stdcostdiffbill");
    }

    /**
     * 回写先进先出余额。
     *
     * 根据成本账簿和期间查询先进先出期间余额中的分录，再结合核算成本记录中的细分成本要素更新先进先出余额。
     *
     * @param costaccountId 成本账簿的ID。
     * @param periodId 期间的ID。
     */
    private static void writeBackFIFOBal(long costaccountId, long periodId) {
        // Selects the FIFO period balance rows of this book and period.
        QFilter q = new QFilter("costaccount", "=", costaccountId);
        q.and("period", "=", periodId);
        Set<Long> entryIdSet = new HashSet<>(16);
        Set<Long> billIdSet = new HashSet<>(16);
        Set<Long> detailSet = new HashSet<>(16);
        Set<String> billNoSet = new HashSet<>(16);
        //根据成本账簿id和期间id去先进先出期间余额表获取需要更新的收发存分录
        DataSet dataSet = QueryServiceHelper.queryDataSet(WriteBackCostRecordAccTypeHelper.class.getName(), "cal_balance_fifo_period",
                "billno,billentryid", q.toArray(), null);
        // Collects the bill entry IDs to refresh and their bill numbers; the numbers are used only
        // for the sharding hint.
        try {
            for (Row row : dataSet) {
                entryIdSet.add(row.getLong("billentryid"));
                billNoSet.add(row.getString("billno"));
            }
        }finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // Without FIFO balance rows there is nothing to update.
        if (entryIdSet.isEmpty()) {
            return;
        }
        //按单据编号加分片提示
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[] {
                new ShardingHintContext.ShardingHintCondition("fbillno", FilterType.in_range, billNoSet)})) {
            // Activates a hint that restricts t_cal_calcostrecord to the collected bill numbers
            // while the query below runs; try-with-resources closes it afterwards.
            ctx.set();
            //根据收发存分录id去核算成本记录查询需要更新的单据和细分成本要素进行更新
            try(DataSet costRecordData = QueryServiceHelper.queryDataSet(WriteBackCostRecordAccTypeHelper.class.getName(), "cal_costrecord_subentity",
                    "id,entry.id,entry.subentrycostelement.id",
                    new QFilter("entry.id", "in", entryIdSet).toArray(), null)){
                // Gathers the distinct cost record header IDs and subdivided cost element IDs that
                // belong to the FIFO entries.
                for (Row row : costRecordData) {
                    billIdSet.add(row.getLong("id"));
                    detailSet.add(row.getLong("entry.subentrycostelement.id"));
                }
                // The calculator gets this book and an empty second set, then updates the FIFO
                // balance division fields from the element, entry and bill ID sets.
                new FIFOPeriodDataCalculate(costaccountId, new HashSet<>(1)).updateFIFOBalDivideFields(detailSet, entryIdSet, billIdSet);
            }
        }

    }

    /**
     * Recalculates the given bill entity for one cost book, starting at the period begin date and
     * limited by the filter, with range and dimension matching turned on.
     */
    private static void reCalDomain(Date date, DynamicObject costAccount, String billEntity, QFilter billRangeOrDivF){
        DomainReCalHandle reCalHandle = new DomainReCalHandle();
        reCalHandle.setCostActIds(Collections.singletonList(costAccount.getLong("id")));//成本账簿id
        reCalHandle.setBillFs(billRangeOrDivF);//过滤条件
        reCalHandle.setStartDate(date);//核算期初日期
        reCalHandle.setUpdateBatch(WriteBackCostRecordAccTypeHelper.BATCH_SIZE);//更新批次
        reCalHandle.setIsMatchRangeDimAcct(true);//是否匹配核算范围核算维度
        // Work starts only here; every setter above must be called first, because handle reads the
        // configured book, filter, date and batch size.
        reCalHandle.handle(billEntity);//计算域命令
    }

}
