/*
 * Checks adjustment rules (cal_retroactive_adju_rule) before saving. A rule's organisation and
 * book type combination must not overlap another saved rule, and its chosen summary keys must
 * exist and have usable types. validate first collects every organisation and book type id across
 * the selection and reads their names from bos_org and cal_bd_costaccounttype into two maps, then
 * checks each record in turn. Each failed check throws KDBizException instead of adding a message,
 * so the first failing record ends the whole run and later records are not checked.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * Description: 追溯调整规则组合校验
 *
 */
public class CalRetroActiveCombineValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] entitys = this.getDataEntities();
        Set<Long> mulAllCalorgSet = new HashSet<>();
        Set<Long> mulAllBooktypeSet = new HashSet<>();
        // Dimension field names come from CalBalanceModelHelper; a null or empty set turns off the
        // adjustment summary key check below.
        Set<String> dimFieldSet = CalBalanceModelHelper.getAllDimField();
        // The metadata of cal_costrecord is used to resolve each outbound summary key.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObjectCollection mulcalorgs = dataEntity.getDynamicObjectCollection("mulcalorg");
            for (DynamicObject mulcalorg : mulcalorgs) {
                // Primary keys are turned into long through their string form so they match the
                // Long keys of the name maps.
                mulAllCalorgSet.add(Long.parseLong(String.valueOf(mulcalorg.getDynamicObject("fbasedataid").getPkValue())));
            }
            DynamicObjectCollection mulbooktypes = dataEntity.getDynamicObjectCollection("mulbooktype");
            for (DynamicObject mulbooktype : mulbooktypes) {
                mulAllBooktypeSet.add(Long.parseLong(String.valueOf(mulbooktype.getDynamicObject("fbasedataid").getPkValue())));
            }
        }
        // 存放组织名称
        Map<Long, String> invOrgNameMap = new HashMap<>(16);
        // 查询组织名称
        if (!mulAllCalorgSet.isEmpty()) {
            QFilter orgIdsFilter = new QFilter("id", "in", mulAllCalorgSet);
            try (DataSet orgNumDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,name",
                    new QFilter[] {orgIdsFilter}, null)) {
                for (Row row : orgNumDs) {
                    Long invOrgId = row.getLong("id");
                    String invOrgName = row.getString("name");
                    invOrgNameMap.put(invOrgId, invOrgName);
                }
            }
        }

        // 存放账簿类别名称
        Map<Long, String> booktypeNameMap = new HashMap<>(16);
        // 查询账簿类别名称
        if (!mulAllBooktypeSet.isEmpty()) {
            QFilter booktypeFilter = new QFilter("id", "in", mulAllBooktypeSet);
            try (DataSet booktypeNumDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccounttype",
                    "id,name", new QFilter[] {booktypeFilter}, null)) {
                for (Row row : booktypeNumDs) {
                    Long booktypeId = row.getLong("id");
                    String booktypeName = row.getString("name");
                    booktypeNameMap.put(booktypeId, booktypeName);
                }
            }
        }
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dataEntity = entity.getDataEntity();
            Set<Object> mulcalorgSet = new HashSet<>();
            DynamicObjectCollection mulcalorgs = dataEntity.getDynamicObjectCollection("mulcalorg");
            for (DynamicObject mulcalorg : mulcalorgs) {
                mulcalorgSet.add(mulcalorg.getDynamicObject("fbasedataid").getPkValue());
            }
            DynamicObjectCollection mulbooktypes = dataEntity.getDynamicObjectCollection("mulbooktype");
            Set<Object> mulbooktypeSet = new HashSet<>();
            for (DynamicObject mulbooktype : mulbooktypes) {
                mulbooktypeSet.add(mulbooktype.getDynamicObject("fbasedataid").getPkValue());
            }
            long ruleId = dataEntity.getLong("id");
            // The candidate filter excludes this rule and keeps rules whose organisation list
            // holds any of this rule's organisations, or rules with no organisation when this rule
            // has none; book types are filtered the same way. For example, organisations {1,2}
            // with no book type matches a saved rule with {2,3} and no book type.
            QFilter existQ = new QFilter("id", "!=", ruleId);
            if (!mulcalorgSet.isEmpty()) {
                existQ.and("mulcalorg.fbasedataid", "in", mulcalorgSet);
            } else {
                existQ.and("mulcalorg.fbasedataid", "is null", null);
            }
            if (!mulbooktypeSet.isEmpty()) {
                existQ.and("mulbooktype.fbasedataid", "in", mulbooktypeSet);
            } else {
                existQ.and("mulbooktype.fbasedataid", "is null", null);
            }
            // Loads the organisation and book type lists of every overlapping rule so that they
            // can be named in the message.
            DynamicObject[] priceschemes = BusinessDataServiceHelper.load("cal_retroactive_adju_rule",
                    "mulcalorg,mulbooktype", new QFilter[] {existQ});
            if (priceschemes != null && priceschemes.length > 0) {
                for (DynamicObject pricescheme : priceschemes) {
                    StringBuilder errorOrgMsg = new StringBuilder();
                    DynamicObjectCollection mulcalorgts = pricescheme.getDynamicObjectCollection("mulcalorg");
                    for (DynamicObject mulcalorg : mulcalorgts) {
                        DynamicObject calorg = mulcalorg.getDynamicObject("fbasedataid");
                        errorOrgMsg
                                .append(invOrgNameMap.getOrDefault(Long.parseLong(String.valueOf(calorg.getPkValue())), calorg.getString("name")));
                        errorOrgMsg.append(",");
                    }
                    StringBuilder errorBookTypeMsg = new StringBuilder();
                    DynamicObjectCollection mulbooktypets = pricescheme.getDynamicObjectCollection("mulbooktype");
                    for (DynamicObject mulbooktype : mulbooktypets) {
                        DynamicObject booktype = mulbooktype.getDynamicObject("fbasedataid");
                        errorBookTypeMsg.append(
                                booktypeNameMap.getOrDefault(Long.parseLong(String.valueOf(booktype.getPkValue())), booktype.getString("name")));
                        errorBookTypeMsg.append(",");
                    }
                    // Dropping the last character removes the trailing comma; e.g. "A,B," becomes
                    // "A,B".
                    String errorOrgMsgStr = "";
                    if (errorOrgMsg.length() > 0) {
                        errorOrgMsgStr = errorOrgMsg.substring(0, errorOrgMsg.length() - 1);
                    }
                    String errorBookTypeMsgStr = "";
                    if (errorBookTypeMsg.length() > 0) {
                        errorBookTypeMsgStr = errorBookTypeMsg.substring(0, errorBookTypeMsg.length() - 1);
                    }
                    String errorMsg = null;
                    // Which message is used depends on which list is empty.
                    if (errorOrgMsg.length() > 0 && errorBookTypeMsg.length() > 0) {
                        errorMsg = String.format(
                                ResManager.loadKDString("“%1$s”组织“%2$s”账簿类别已经存在。", "CalRetroActiveCombineValidator_0",
                                        "fi-cal-opplugin", new Object[0]),
                                errorOrgMsgStr, errorBookTypeMsgStr);

                    }
                    if (errorBookTypeMsg.length() == 0 && errorOrgMsg.length() > 0) {
                        errorMsg = String.format(
                                ResManager.loadKDString("“%1$s”组织账簿类别为空已经存在。", "CalRetroActiveCombineValidator_4",
                                        "fi-cal-opplugin", new Object[0]),
                                errorOrgMsgStr);
                    }
                    if (errorOrgMsg.length() == 0 && errorBookTypeMsg.length() > 0) {
                        errorMsg = String.format(
                                ResManager.loadKDString("组织为空“%1$s”账簿类别已经存在。", "CalRetroActiveCombineValidator_5",
                                        "fi-cal-opplugin", new Object[0]),
                                errorBookTypeMsgStr);

                    }
                    if (errorOrgMsg.length() == 0 && errorBookTypeMsg.length() == 0) {
                        errorMsg = ResManager.loadKDString("组织为空账簿类别为空已经存在。", "CalRetroActiveCombineValidator_6",
                                "fi-cal-opplugin", new Object[0]);
                    }
                    // The first overlapping rule throws, so at most one conflict is reported.
                    if (!StringUtils.isEmpty(errorMsg)) {
                        throw new KDBizException(errorMsg);
                    }
                }
            }
            StringBuilder errorAdjustsumkeySb = new StringBuilder();
            // Each comma-separated adjustment summary key other than calrange and caldimension
            // must be a name in dimFieldSet; e.g. "material,calrange,foo" with dimFieldSet
            // {material} reports foo.
            if (dimFieldSet != null && !dimFieldSet.isEmpty()) {
                String muladjustsumkeyStr = dataEntity.getString("muladjustsumkey");
                if (!StringUtils.isEmpty(muladjustsumkeyStr)) {
                    String[] muladjustsumkeys = muladjustsumkeyStr.split(",");
                    for (String muladjustsumkey : muladjustsumkeys) {
                        if (!StringUtils.isEmpty(muladjustsumkey) && !"calrange".equals(muladjustsumkey)
                                && !"caldimension".equals(muladjustsumkey)
                                && !dimFieldSet.contains(muladjustsumkey)) {
                            errorAdjustsumkeySb.append(muladjustsumkey);
                            errorAdjustsumkeySb.append(",");
                        }
                    }
                }

            }
            // All unknown keys are joined into one message before throwing.
            if (errorAdjustsumkeySb.length() > 0) {
                String errorAdjustsumkeyStr = errorAdjustsumkeySb.substring(0, errorAdjustsumkeySb.length() - 1);
                String errorMsg = String.format(ResManager
                        .loadKDString("“入库调整单汇总依据”选中值的标识为：%1$s 在核算余额表中不存在，请重新选择。", "CalRetroActiveCombineValidator_1",
                                "fi-cal-opplugin", new Object[0]),
                        errorAdjustsumkeyStr);
                throw new KDBizException(errorMsg);
            }
            String muloutsumkey = dataEntity.getString("muloutsumkey");
            StringBuilder errorMuloutsumkeySb = new StringBuilder();
            StringBuilder errorMuloutsumkeyNullSb = new StringBuilder();
            // Each outbound summary key is looked up on cal_costrecord. A key with no property
            // goes to the not-found list, and a key whose property is neither base data nor text
            // goes to the type list.
            if (!StringUtils.isEmpty(muloutsumkey)) {
                String[] muloutkeyStrs = muloutsumkey.split(",");
                for (String muloutkey : muloutkeyStrs) {
                    if (!StringUtils.isEmpty(muloutkey)) {
                        IDataEntityProperty property = entityType.findProperty(muloutkey);
                        if (null == property) {
                            errorMuloutsumkeyNullSb.append(muloutkey);
                            errorMuloutsumkeyNullSb.append(",");
                        } else {
                            if (!(property instanceof BasedataProp) && !(property instanceof TextProp)) {
                                errorMuloutsumkeySb.append(muloutkey);
                                errorMuloutsumkeySb.append(",");
                            }
                        }
                    }
                }
            }
            // Not-found keys are reported first, so the type error is raised only when every key
            // exists.
            if (errorMuloutsumkeyNullSb.length() > 0) {
                String errorMuloutsumkeyStr = errorMuloutsumkeyNullSb.substring(0, errorMuloutsumkeyNullSb.length() - 1);
                String errorMsg = String.format(ResManager
                        .loadKDString("“出库单汇总依据”选中值的标识为：%1$s 在核算成本记录中不存在，请重新选择。", "CalRetroActiveCombineValidator_2",
                                "fi-cal-opplugin", new Object[0]),
                        errorMuloutsumkeyStr);
                throw new KDBizException(errorMsg);
            }
            if (errorMuloutsumkeySb.length() > 0) {
                String errorMuloutsumkeyStr = errorMuloutsumkeySb.substring(0, errorMuloutsumkeySb.length() - 1);
                String errorMsg = String.format(ResManager.loadKDString("选择的 %1$s 不是文本或者基础资料类型，保存失败。",
                        "CalRetroActiveCombineValidator_3", "fi-cal-opplugin", new Object[0]), errorMuloutsumkeyStr);
                throw new KDBizException(errorMsg);
            }
        }
    }
}
