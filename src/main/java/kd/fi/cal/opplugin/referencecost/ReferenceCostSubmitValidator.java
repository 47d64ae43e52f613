/*
 * Checks a reference cost bill and reports every problem it finds instead of stopping at the
 * first. For each bill, three checks add to one shared message list, in this order. First, at
 * least one row must have a material; when the cost account's policy calculates by cost element,
 * that row also needs valid sub-element detail. Second, each row with a material must have a
 * positive unit price. Third, no material may repeat within the bill, and no material and effect
 * date pair may already exist on another submitted or audited, enabled bill of the same cost
 * account. The messages are attached to the bill only after all three checks finish.
 */
package kd.fi.cal.opplugin.referencecost;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 参考成本单提交校验器
 */
public class ReferenceCostSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each bill gets its own message list, so messages never carry over between bills in one
        // batch.
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // All three checks always run, so one bill can collect several messages, grouped in
            // check order.
            List<String> errorMessages = new ArrayList<>();

            // 校验1：单据有效性 - 分录至少有一行有效的明细行
            validateHasValidEntry(dataEntity, errorMessages);

            // 校验2：分录必填字段 - 单价非空且大于0
            validateEntryFields(dataEntity, errorMessages);

            // 校验3：同成本账户与生效日期的物料无重复
            validateDuplicate(extendedDataEntity, dataEntity, errorMessages);

            // 将错误消息添加到验证器
            for (String errorMessage : errorMessages) {
                // Each collected message becomes a separate error on this bill.
                this.addErrorMessage(extendedDataEntity, errorMessage);
            }
        }
    }

    /**
     * 校验单据有效性
     * 1. 分录至少有一行物料不为空的有效明细行
     * 2. 如果成本账户启用成本要素，需录入成本要素明细
     * 3. 成本子要素明细单价必须大于0
     */
    private void validateHasValidEntry(DynamicObject dataEntity, List<String> errorMessages) {
        // A missing or empty entry collection adds the "enter detail" message and returns at once,
        // so that message is not added a second time at the end.
        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection(ReferenceCostConstants.ENTRY_ENTITY);
        if (entryRows == null || entryRows.isEmpty()) {
            errorMessages.add(ResManager.loadKDString("请录入明细数据。", "ReferenceCostOpPlugin_0", "fi-cal-opplugin"));
            return;
        }

        // 检查成本账户是否启用成本要素
        boolean isSubElementEnabled = isSubElementEnabled(dataEntity);

        // The cost-element switch above is looked up once per bill, because it depends only on the
        // header cost account. This flag becomes true at the first row that passes.
        boolean hasValidEntry = false;
        // Row numbers start at 1 and count every row, skipped ones included, so each message
        // points at the row's position. For example, with rows [no material, material A], A is
        // reported as row 2.
        int rowNum = 1;
        for (DynamicObject row : entryRows) {
            // 物料为必填字段，为空的行跳过（不计入有效分录）
            if (row.getDynamicObject(ReferenceCostConstants.ENTRY_MATERIAL) == null) {
                // A row without a material is neither checked nor counted as valid, but the
                // counter still moves on.
                rowNum++;
                continue;
            }

            // 判断是否有子分录，如果启用了成本要素则子分录明细为必填项
            if (isSubElementEnabled) {
                // When the policy calculates by cost element, this row's sub-entries must name
                // cost sub-elements with positive prices.
                DynamicObjectCollection subRows = row.getDynamicObjectCollection(ReferenceCostConstants.SUB_ENTRY_ENTITY);
                boolean hasSubEntry = false;
                int subRowNum = 1;
                // Problems go into three lists first and are turned into messages after the loop,
                // in a fixed order: duplicates, empty sub-elements, missing detail, then
                // non-positive prices.
                java.util.List<String> dupSubCodes = new java.util.ArrayList<>();
                java.util.List<Integer> emptySubRowNums = new java.util.ArrayList<>();
                java.util.List<String> invalidSubCodes = new java.util.ArrayList<>();

                if (subRows != null && !subRows.isEmpty()) {
                    // The seen-id set is per entry row, so the same sub-element may appear under
                    // different rows.
                    Set<Long> subSeenIds = new HashSet<>();
                    for (DynamicObject subRow : subRows) {
                        DynamicObject costSubElement = subRow.getDynamicObject(ReferenceCostConstants.SUB_ENTRY_COST_SUB_ELEMENT);
                        if (costSubElement != null) {
                            hasSubEntry = true;
                            Long subId = costSubElement.getLong("id");
                            // add fails on the second sighting of an id, so an element listed
                            // three times gives two duplicate messages. A null or zero id is never
                            // treated as a duplicate.
                            if (subId != null && subId != 0L && !subSeenIds.add(subId)) {
                                dupSubCodes.add(costSubElement.getString("number"));
                            }

                            BigDecimal subUnitPrice = subRow.getBigDecimal(ReferenceCostConstants.SUB_ENTRY_UNIT_PRICE);
                            // A missing price counts as not positive: 0, -1 and null each give a
                            // price message naming the sub-element's number.
                            if (subUnitPrice == null || subUnitPrice.compareTo(BigDecimal.ZERO) <= 0) {
                                invalidSubCodes.add(costSubElement.getString("number"));
                            }
                        } else {
                            // 成本要素列为空，记录错误信息
                            emptySubRowNums.add(subRowNum);
                        }
                        // The sub-row counter advances for every sub row, so each empty-element
                        // message gives that sub row's 1-based position.
                        subRowNum++;
                    }
                }

                // 输出错误：成本要素不能重复
                for (String dupCode : dupSubCodes) {
                    errorMessages.add(String.format(ResManager.loadKDString("分录第%1$s行存在重复的成本子要素：%2$s。", "ReferenceCostOpPlugin_11", "fi-cal-opplugin"), rowNum, dupCode));
                }

                // 输出错误：成本要素不能为空
                for (Integer emptyRowNum : emptySubRowNums) {
                    errorMessages.add(String.format(ResManager.loadKDString("分录第%1$s行第%2$s行子要素不能为空。", "ReferenceCostOpPlugin_13", "fi-cal-opplugin"), rowNum, emptyRowNum));
                }

                // Only sub rows that name a sub-element count. If none of a row's sub rows names
                // one, the row gets an empty-element message per sub row plus this one.
                if (!hasSubEntry) {
                    errorMessages.add(String.format(ResManager.loadKDString("分录第%1$s行：启用分项结转时，需录入成本要素明细。", "ReferenceCostOpPlugin_12", "fi-cal-opplugin"), rowNum));
                }

                for (String code : invalidSubCodes) {
                    errorMessages.add(String.format(ResManager.loadKDString("分录第%1$s行的%2$s子要素明细单价必须大于0。", "ReferenceCostOpPlugin_14", "fi-cal-opplugin"), rowNum, code));
                }

                // The row counts as valid once it has any sub-element, even when the duplicate or
                // price checks above found errors; those errors are reported on their own.
                if (hasSubEntry) {
                    hasValidEntry = true;
                }
            } else {
                // Without cost-element calculation, having a material is enough to make the row
                // valid.
                hasValidEntry = true;
            }
            rowNum++;
        }

        // Reached when no row had a material, or, with cost elements on, when no row had a
        // sub-element.
        if (!hasValidEntry) {
            errorMessages.add(ResManager.loadKDString("请录入明细数据。", "ReferenceCostOpPlugin_0", "fi-cal-opplugin"));
        }
    }

    /**
     * 判断成本账户是否启用成本要素
     */
    private boolean isSubElementEnabled(DynamicObject dataEntity) {
        // Returns false without querying when the bill has no cost account or the account id is
        // null or zero.
        DynamicObject costAccount = dataEntity.getDynamicObject(ReferenceCostConstants.FIELD_COST_ACCOUNT);
        if (costAccount == null) {
            return false;
        }

        Long costAccountId = costAccount.getLong("id");
        if (costAccountId == null || costAccountId == 0L) {
            return false;
        }

        // Reads the policy flag through the cost account's calpolicy reference. Try-with-resources
        // closes the DataSet on every path.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "ReferenceCostSubmitValidator#isSubElementEnabled",
                "cal_bd_costaccount",
                "calpolicy.calbycostelement",
                new QFilter[]{new QFilter("id", "=", costAccountId)},
                null)) {

            // Only the first row is used. An unknown account id returns no row and falls through
            // to false.
            if (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                return row.getBoolean("calpolicy.calbycostelement");
            }
        }

        return false;
    }

    /**
     * 校验明细分录中的必填字段
     * 1. 单价不能为空
     * 2. 单价必须大于0
     * 物料为必填字段，为空的行在校验1（有效分录判断）中已处理
     */
    private void validateEntryFields(DynamicObject dataEntity, List<String> errorMessages) {
        // Rows without a material are skipped here because validateHasValidEntry already handles
        // them.
        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection(ReferenceCostConstants.ENTRY_ENTITY);
        if (entryRows == null) {
            return;
        }

        int rowNum = 1;
        for (DynamicObject row : entryRows) {
            DynamicObject material = row.getDynamicObject(ReferenceCostConstants.ENTRY_MATERIAL);
            if (material == null) {
                rowNum++;
                continue;
            }

            // 校验单价不能为空
            Object unitPriceObj = row.get(ReferenceCostConstants.ENTRY_UNIT_PRICE);
            // A null raw value gives the "cannot be empty" message. Otherwise a value of zero or
            // less, such as 0.00, gives the "must be greater than 0" message, so a row gets at
            // most one price message.
            if (unitPriceObj == null) {
                errorMessages.add(String.format(ResManager.loadKDString("分录第%1$s行单价不能为空。", "ReferenceCostOpPlugin_3", "fi-cal-opplugin"), rowNum));
            } else {
                // 校验单价必须大于0
                BigDecimal unitPrice = row.getBigDecimal(ReferenceCostConstants.ENTRY_UNIT_PRICE);
                if (unitPrice == null || unitPrice.compareTo(BigDecimal.ZERO) <= 0) {
                    errorMessages.add(String.format(ResManager.loadKDString("分录第%1$s行单价必须大于0。", "ReferenceCostOpPlugin_4", "fi-cal-opplugin"), rowNum));
                }
            }

            rowNum++;
        }
    }

    /**
     * 校验物料在单据内是否重复，以及同成本账户与生效日期的物料是否在其他单据中存在重复
     * 错误信息示例：aa物料在001编码已存在审核状态的参考成本。
     */
    private void validateDuplicate(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity, List<String> errorMessages) {
        DynamicObject costAccount = dataEntity.getDynamicObject(ReferenceCostConstants.FIELD_COST_ACCOUNT);
        // Without a cost account there is nothing to scope the search by, so both the in-bill and
        // the cross-bill duplicate checks are skipped.
        if (costAccount == null) {
            return;
        }

        Long costAccountId = costAccount.getLong("id");
        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection(ReferenceCostConstants.ENTRY_ENTITY);
        if (entryRows == null || entryRows.isEmpty()) {
            return;
        }

        // 当前单据ID
        Object currentBillId = dataEntity.getPkValue();

        // 收集单据内重复的物料
        Set<String> selfMaterialDateKeys = new HashSet<>();
        int selfRowNum = 1;
        // In-bill check: rows missing a material or effect date are skipped. The key is the
        // material id alone, so two rows with the same material are reported even when their dates
        // differ, and the message names the later row.
        for (DynamicObject row : entryRows) {
            DynamicObject material = row.getDynamicObject(ReferenceCostConstants.ENTRY_MATERIAL);
            Date effectDate = row.getDate(ReferenceCostConstants.ENTRY_EFFECT_DATE);
            if (material == null || effectDate == null) {
                selfRowNum++;
                continue;
            }
            String keyStr = String.valueOf(material.getLong("id"));
            if (!selfMaterialDateKeys.add(keyStr)) {
                String materialName = material.getString("name");
                errorMessages.add(String.format(ResManager.loadKDString("第%1$s行分录，有重复的物料编码。", "ReferenceCostOpPlugin_10", "fi-cal-opplugin"), selfRowNum));
            }
            selfRowNum++;
        }

        // 查询同成本账户下已提交/已审核且已启用的参考成本单分录
        QFilter dupFilter = new QFilter(ReferenceCostConstants.FIELD_COST_ACCOUNT + ".id", "=", costAccountId)
                .and(new QFilter(ReferenceCostConstants.FIELD_DATA_STATUS, "=", ReferenceCostConstants.STATUS_SUBMITTED)
                        .or(new QFilter(ReferenceCostConstants.FIELD_DATA_STATUS, "=", ReferenceCostConstants.STATUS_AUDITED)))
                .and("id", "!=", currentBillId)
                .and("enable", "=", true);

        // Other bills must have the same cost account, be submitted or audited, be enabled and not
        // be this bill. The query selects the bill number together with the entry material id and
        // effect date, so each result pairs a bill number with one entry's material and date.
        DynamicObjectCollection existingRows = QueryServiceHelper.query(
                ReferenceCostConstants.ENTITY_REFERENCE_COST,
                ReferenceCostConstants.FIELD_CODE + "," + ReferenceCostConstants.ENTRY_ENTITY + "." + ReferenceCostConstants.ENTRY_MATERIAL + ".id," + ReferenceCostConstants.ENTRY_ENTITY + "." + ReferenceCostConstants.ENTRY_EFFECT_DATE,
                new QFilter[]{dupFilter},
                null);

        // 构建已存在的物料_生效日期组合映射：key -> billCode
        Map<String, String> existingKeyMap = new HashMap<>();
        if (existingRows != null) {
            for (DynamicObject existRow : existingRows) {
                Long materialId = existRow.getLong(ReferenceCostConstants.ENTRY_ENTITY + "." + ReferenceCostConstants.ENTRY_MATERIAL + ".id");
                Date effectDate = existRow.getDate(ReferenceCostConstants.ENTRY_ENTITY + "." + ReferenceCostConstants.ENTRY_EFFECT_DATE);
                String billCode = existRow.getString(ReferenceCostConstants.FIELD_CODE);
                if (materialId != null && materialId != 0L && effectDate != null) {
                    // The key is the material id, an underscore, then the effect date in
                    // milliseconds. If several bills hold the same key, the last one read supplies
                    // the bill number. Results with a missing material or date are ignored.
                    String keyStr = materialId + "_" + effectDate.getTime();
                    existingKeyMap.put(keyStr, billCode);
                }
            }
        }

        // 校验当前单据明细是否与已有单据重复
        for (DynamicObject row : entryRows) {
            // The cross-bill check covers every row that has a material and a date, including rows
            // already reported as in-bill duplicates.
            DynamicObject material = row.getDynamicObject(ReferenceCostConstants.ENTRY_MATERIAL);
            Date effectDate = row.getDate(ReferenceCostConstants.ENTRY_EFFECT_DATE);
            if (material == null || effectDate == null) {
                continue;
            }
            // 校验时也归一化生效日期到当天00:00:00，与保存时的归一化保持一致
            effectDate = DateUtils.getDayStartTime(effectDate);
            // The date is cut back to the start of its day because ReferenceCostOpPlugin does this
            // only inside the transaction. A stored date matches only when its milliseconds equal
            // that day start.
            String keyStr = material.getLong("id") + "_" + effectDate.getTime();
            String existBillCode = existingKeyMap.get(keyStr);
            // The message names the material and the number of the conflicting bill.
            if (existBillCode != null) {
                String materialName = material.getString("name");
                errorMessages.add(String.format(ResManager.loadKDString("%1$s物料在%2$s编码已存在审核状态的参考成本。",
                        "ReferenceCostOpPlugin_5", "fi-cal-opplugin"), materialName, existBillCode));
            }
        }
    }
}
