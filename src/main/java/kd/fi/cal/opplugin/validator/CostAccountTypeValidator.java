/*
 * Rejects cost accounts whose enabled state clashes with other enabled cal_bd_costaccount records.
 * Each entity is checked if it is already enabled or is being processed by the "enable" operation,
 * and if it has a book type. First, it looks for another enabled account with the same calculation
 * org and book type. Then, for group book types and unless the "ignore_costtypecheck" parameter is
 * set, it compares the calbycostelement policy flag with every other enabled account of that book
 * type. Each failure adds an error to the entity instead of throwing, so all entities are checked.
 */
package kd.fi.cal.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * <p> 成本账簿类型校验器 </p>
 * <p> 1、同一账簿类别下，相同核算组织只启用一个成本账簿</p>
 * <p> 2、同账簿类型的启用账簿“启用分项结转”设置需一致</p>
 */
public class CostAccountTypeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The flag is always true, so the first query matches only other accounts that are
        // enabled.
        boolean enable = true;

        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject costAccount = dataEntity.getDataEntity();

            // An entity that is neither enabled nor under the "enable" operation key gets no
            // checks, and neither does one without a book type.
            if (costAccount.getBoolean("enable") || this.getOperateKey().equals("enable")) {
                DynamicObject bookType = costAccount.getDynamicObject("booktype");
                if (bookType != null) {
                    Object bookTypeId = bookType.getPkValue();
                    // 校验同账簿类型、核算组织的启用状态，排除当前保存的单据
                    QFilter filter = new QFilter("calorg", "=", costAccount.getDynamicObject("calorg").getPkValue());
                    // The record's own id is excluded, so re-saving an already enabled account
                    // does not match itself.
                    filter.and("id", "!=", costAccount.getPkValue());
                    filter.and("booktype", "=", bookTypeId);
                    filter.and("enable", "=", enable);
                    // 数据查询校验
                    if (QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray())) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("同一账簿类别下相同核算组织的成本账簿只能启用一个。",
                                "CostAccountTypeValidator_0", "fi-cal-opplugin",
                                new Object[0]));
                    }
                    // The parameter is read again for each entity that reaches this point.
                    boolean ignoreCostTypeCheck = CalDbParamServiceHelper.getBoolean("ignore_costtypecheck");
                    // 账簿类型属于集团，且参数配置没有忽略该校验
                    if (!ignoreCostTypeCheck && bookType != null && bookType.getBoolean("isingroup")) {
                        // 当前账簿的“启用分项结转”设置
                        DynamicObject calPolicy = costAccount.getDynamicObject("calpolicy");
                        Boolean currentCalByCostElement = calPolicy.getBoolean("calbycostelement");
                        // 查询同账簿类型的启用账簿
                        QFilter checkFilter = new QFilter("booktype", "=", bookType.getLong("id"))
                                .and(new QFilter("enable", "=", true));
                        // Unlike the first query, this one does not filter on calorg, so all
                        // enabled accounts of the book type across every org must agree. The id
                        // filter is added only when the record already has a primary key.
                        Object currentId = costAccount.getPkValue();
                        if(currentId != null) {
                            checkFilter.and(new QFilter("id","!=",currentId));
                        }
                        DynamicObjectCollection sameTypeAccounts = QueryServiceHelper.query(
                                "cal_bd_costaccount"
                                ,"id,name,calpolicy.calbycostelement"
                                ,checkFilter.toArray());

                        for(DynamicObject otherAccount : sameTypeAccounts) {
                            Boolean otherCalByCostElement =  otherAccount.getBoolean("calpolicy.calbycostelement");
                            // Objects.equals treats two nulls as equal and a null against a value
                            // as different. The loop stops at the first mismatch, so only one
                            // other account's name is reported.
                            if(!Objects.equals(currentCalByCostElement,otherCalByCostElement)) {
                                // 找到一个不同的值就报错，不用再遍历
                                String otherName = otherAccount.getString("name");
                                String msg = ResManager.loadKDString("检查到同账簿类型的“%1$s”账簿“启用分项结转”选项设置不一致，请到“核算政策”下检查并统一此选项","CostAccountTypeValidator_5", "fi-cal-opplugin",new Object[0]);
                                this.addErrorMessage(dataEntity,String.format(msg,otherName));
                                break;
                            }

                        }
                    }


                }
            }}
    }
}
