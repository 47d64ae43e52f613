/*
 * Validator that checks the inventory bill behind each selected cost record before a voucher is
 * generated. validate runs three steps in order. collectData groups the records by bill id and
 * gathers bill ids per bill entity number. loadInvBillDataFromDb reads each bill's status and
 * modify time through one combined DataSet. addErrorMsg then adds errors to the records. Two
 * database parameters turn the status check and the time check on or off. The INV0005 setting lets
 * status B pass the status check.
 */
package kd.fi.cal.opplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ScmParamsHelper;

/**
 * 核算成本记录生成对应凭证时的库存单据校验
 */
public class CostRecordVoucherInvBillStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 无校验数据
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }

        // 1、收集成本记录关联的业务单据id
        Map<String, Set<Long>> invEntityBillIdsMap = new HashMap<>(16);
        // Several cost records can point to the same bill, so each bill id keeps the list of
        // records that must all be flagged when that bill fails.
        Map<Long, List<ExtendedDataEntity>> invBillIdDataEntitysMap = new HashMap<>(16);
        this.collectData(invEntityBillIdsMap, invBillIdDataEntitysMap);

        // 2、从库存单据中查询单据状态、修改日期
        Map<Long, String> invBillIdBillStatusMap = new HashMap<>(16);
        Map<Long, Date> invBillIdModifyTimeMap = new HashMap<>(16);
        // A bill id that the query does not return stays absent from both maps, and addErrorMsg
        // then treats its status as null.
        this.loadInvBillDataFromDb(invEntityBillIdsMap, invBillIdBillStatusMap, invBillIdModifyTimeMap);

        // 3、给错误成本记录增加错误信息
        this.addErrorMsg(invBillIdDataEntitysMap, invBillIdBillStatusMap, invBillIdModifyTimeMap);
    }

    /**
     * 给状态不满足校验的成本记录添加错误信息
     *
     * @param invBillIdDataEntitysMap 库存单据Id相关的用户选中的成本记录集合
     * @param invBillIdBillStatusMap  库存单据Id相关的单据状态
     * @param invBillIdModifyTimeMap  库存单据Id相关的修改时间
     */
    private void addErrorMsg(Map<Long, List<ExtendedDataEntity>> invBillIdDataEntitysMap, Map<Long, String> invBillIdBillStatusMap,
                             Map<Long, Date> invBillIdModifyTimeMap) {
        // 是否开启业财一体化
        boolean isBizFinInt = ScmParamsHelper.isEnable("INV0005");
        // 库存单据未审核错误信息
        String billNotAuditMsg = ResManager.loadKDString("您选择的单据在库存系统已反审核，不允许生成凭证。",
                "CostRecordBuildVoucherOP_11", "fi-cal-opplugin");
        // 库存单据修改时间晚于核算成本记录
        String invBillModifyTimeMsg = ResManager.loadKDString("您选择的单据在库存系统再次审核后，需要重新同步后，再生成凭证。",
                "CostRecordVoucherInvBillStatusValidator_3", "fi-cal-opplugin");
        // 生成凭证时是否校验库存单据状态
        Boolean voucherInvBillStatus = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.VOUCHER_INV_BILLSTATUS);
        for (Map.Entry<Long, List<ExtendedDataEntity>> invBillIdDataEntityEntry : invBillIdDataEntitysMap.entrySet()) {
            Long invBillId = invBillIdDataEntityEntry.getKey();
            String invBillStatus = invBillIdBillStatusMap.get(invBillId);
            // With the parameter on, a bill passes only with status C. A missing bill (null
            // status) or any other status fails. For example, status A puts the error on every
            // record linked to that bill.
            if (voucherInvBillStatus && (invBillStatus == null || !"C".equals(invBillStatus))) {
                // 需要校验单据状态是否存在或者是否审核
                for (ExtendedDataEntity dataEntity : invBillIdDataEntityEntry.getValue()) {
                    // Status B is excused only when INV0005 is enabled. A null status is never
                    // excused here.
                    if (isBizFinInt && "B".equals(invBillStatus)) {
                        // 开启业财一体化且库存单据状态为B时，允许生成凭证
                        continue;
                    }
                    this.addMessage(dataEntity, billNotAuditMsg, ErrorLevel.Error);
                }
            }
            // A null status means the query returned no row for the bill, so there is no bill time
            // to compare against.
            if (invBillStatus == null) {
                // 单据状态不存在，直接跳过后续的修改时间校验
                continue;
            }
            Date invModifyTime = invBillIdModifyTimeMap.get(invBillId);
            for (ExtendedDataEntity costRecordDataEntity : invBillIdDataEntityEntry.getValue()) {
                DynamicObject costRecordDyc = costRecordDataEntity.getDataEntity();
                Date costRecordModifyTime = costRecordDyc.getDate("modifytime");
                Date costRecordLastModifyTime = costRecordDyc.getDate("lastupdatetime");
                // The record's lastupdatetime takes precedence over modifytime whenever it is set.
                if (costRecordLastModifyTime != null) {
                    costRecordModifyTime = costRecordLastModifyTime;
                }
                if (invModifyTime == null || costRecordModifyTime == null) {
                    // 库存单据或成本记录上的修改时间不存在 ：直接跳过后续校验
                    continue;
                }
                // The comparison is strict, so equal times pass. For example, a record at 10:00
                // and a bill modified at 10:05 give true.
                boolean recordLessBizBillModifyTime = costRecordModifyTime.getTime() < invModifyTime.getTime();
                Boolean voucher_modifytime = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.VOUCHER_MODIFYTIME);
                // The time error is added only when this parameter is on and the record is older
                // than the bill.
                if (voucher_modifytime && recordLessBizBillModifyTime) {
                    // 库存单据的修改时间晚于成本记录上面的修改时间，给成本记录添加错误
                    this.addMessage(costRecordDataEntity, invBillModifyTimeMsg, ErrorLevel.Error);
                }
            }

        }
    }

    /**
     * 从库存单据中查询单据状态、修改日期
     *
     * @param invEntityBillIdsMap       库存单据实体 和对应的 id集合
     * @param invBillIdBillStatusMap    库存单据实体Id对应的库存单据状态
     * @param invBillIdModifyTimeMap    库存单据实体Id对应的修改时间
     */
    private void loadInvBillDataFromDb(Map<String, Set<Long>> invEntityBillIdsMap, Map<Long, String> invBillIdBillStatusMap, Map<Long, Date> invBillIdModifyTimeMap) {
        // Each entity's metadata is checked once for a lastupdatetime property before the queries
        // are built.
        Map<String, Boolean> invEntityContainsLastModifyTimeMap = new HashMap<>(16);
        for (String entity: invEntityBillIdsMap.keySet()) {
            boolean containsLastUpdateTimeField = EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey("lastupdatetime");
            invEntityContainsLastModifyTimeMap.put(entity, containsLastUpdateTimeField);
        }
        // 查询数据
        List<OrmInput> invBillInputs = new ArrayList<>(16);
        for (Map.Entry<String, Set<Long>> invEntityBillIdsEntry : invEntityBillIdsMap.entrySet()) {
            String entity = invEntityBillIdsEntry.getKey();
            boolean containsLastUpdateTimeField = invEntityContainsLastModifyTimeMap.get(entity);
            QFilter invBillIdFilter = new QFilter("id", "in", invEntityBillIdsEntry.getValue());
            String selectFields = "id,billstatus";
            if (containsLastUpdateTimeField) {
                // The alias gives every input the same columns (id, billstatus, modifytime), so
                // the row loop reads one field name whichever time field the entity has.
                selectFields += ",lastupdatetime as modifytime";
            } else {
                selectFields += ",modifytime";
            }
            OrmInput billOI = new OrmInput(this.getClass().getName(), entity,
                    selectFields, new QFilter[]{invBillIdFilter});
            invBillInputs.add(billOI);
        }
        Algo algo = Algo.create(this.getClass().getName());
        // try-with-resources closes the DataSet after reading. If an id appeared in more than one
        // row, the later row would overwrite the maps.
        try (DataSet unionDataSet = algo.createDataSet(invBillInputs.toArray(new OrmInput[invBillInputs.size()]))) {
            for (Row row : unionDataSet) {
                Long invBillId = row.getLong("id");
                invBillIdBillStatusMap.put(invBillId, row.getString("billstatus"));
                Date modifyTime = row.getDate("modifytime");
                invBillIdModifyTimeMap.put(invBillId, modifyTime);
            }
        }
    }

    /**
     * 收集校验数据
     *
     * @param invEntityBillIdsMap       库存单据实体 和对应的 id集合
     * @param invBillIdDataEntitysMap   库存单据实体Id对应的成本记录集合
     */
    private void collectData(Map<String, Set<Long>> invEntityBillIdsMap, Map<Long, List<ExtendedDataEntity>> invBillIdDataEntitysMap) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject costRecordDyc = dataEntity.getDataEntity();
            // Records whose bizentityobject is null are left out of both maps, so they receive no
            // error from this validator.
            long invBillId = costRecordDyc.getLong("bizbillid");
            DynamicObject invEntityDyc = costRecordDyc.getDynamicObject("bizentityobject");
            if (invEntityDyc == null) {
                // 业务实体为null，直接跳过后续收集操作
                continue;
            }
            // Bill ids are grouped under the entity's number, which loadInvBillDataFromDb passes
            // as the entity name for the metadata lookup and the query.
            Set<Long> invBillIds = invEntityBillIdsMap.computeIfAbsent(invEntityDyc.getString("number"),
                    k -> new HashSet<>(16));
            invBillIds.add(invBillId);
            List<ExtendedDataEntity> dataEntitys = invBillIdDataEntitysMap.computeIfAbsent(invBillId,
                    k -> new ArrayList<>(16));
            dataEntitys.add(dataEntity);
        }
    }

}
