/*
 * Checks the range settings of a cost price record on save, according to its range type. Type "1"
 * needs both an account cost type and at least one entry row. Type "2" needs only the account cost
 * type. Type "3" needs entry rows that each carry an org, with no org repeated. An empty range
 * type or any other value passes unchecked. Failures throw KDBizException rather than adding an
 * entity message, so the first failing entity stops validation and later entities are not checked.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * <p>保存校验</p>
 * <p>范围类型为“1”时，必须录入账簿类型和适用组织</p>
 * <p>范围类型为“2”时，必须录入账簿类型</p>
 * <p>范围类型为“3”时，必须录入适用组织，且组织不能重复</p>
 */
public class CostPriceRangeSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String rangeType = info.getString("rangetype");
            if(StringUtils.isEmpty(rangeType)) {
                continue;
            }

            // The account cost type is read as a string and only tested for emptiness.
            String accountcosttype = info.getString("accountcosttype");
            DynamicObjectCollection entryentitys = info.getDynamicObjectCollection("entryentity");

            if("1".equals(rangeType)) {
                if(StringUtils.isEmpty(accountcosttype) || entryentitys == null || entryentitys.isEmpty()) {
                    String msg = ResManager.loadKDString("请录入账簿类型和适用组织。",
                            "CostPriceSchemeSaveValidator_1", "fi-cal-opplugin", new Object[0]);
                    throw new KDBizException(msg);
                }
            } else if("2".equals(rangeType)) {
                if(StringUtils.isEmpty(accountcosttype)) {
                    String msg = ResManager.loadKDString("请录入账簿类型。",
                            "CostPriceSchemeSaveValidator_2", "fi-cal-opplugin", new Object[0]);
                    throw new KDBizException(msg);
                }
            } else if("3".equals(rangeType)) {
                if (entryentitys == null || entryentitys.isEmpty()) {
                    String msg = ResManager.loadKDString("请录入适用组织。",
                            "CostPriceSchemeSaveValidator_3", "fi-cal-opplugin", new Object[0]);
                    throw new KDBizException(msg);
                } else {
                    // 范围分录组织是否有重复值
                    Map<Long,Integer> org_index = new HashMap<>();
                    StringBuilder sb = new StringBuilder();
                    // A row without an org gets the same message as a range with no rows.
                    for(int i = 0; i < entryentitys.size(); ++i) {
                        DynamicObject entryentity = entryentitys.get(i);
                        DynamicObject org = entryentity.getDynamicObject("org");
                        if (org == null) {
                            throw new KDBizException(ResManager.loadKDString("请录入适用组织。",
                                    "CostPriceSchemeSaveValidator_3", "fi-cal-opplugin", new Object[0]));
                        }
                        long orgid = org.getLong("id");
                        // On the first repeated org the message names the earlier row and then the
                        // current one, both 1-based. For example, an org at rows 0 and 3 gives
                        // 第1行与第4行重复. The break stops at that first repeat, so only one message is
                        // thrown.
                        if(org_index.containsKey(orgid)) {
                            String format = String.format(ResManager.loadKDString("第%1$d行与第%2$d行重复，请删除一条分录。","CostAccountTypeValidator_1",
                                    "fi-cal-opplugin", new Object[0]), org_index.get(orgid) + 1, i + 1);
                            sb.append(format);
                            break;

                        }
                        org_index.put(orgid,i);
                    }
                    // The builder is filled only by the duplicate branch, so a non-empty builder
                    // means a repeated org was found.
                    if(sb.length() > 0) {
                        throw new KDBizException(sb.toString());
                    }
                }
            }
        }
    }
}
