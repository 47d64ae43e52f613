/*
 * Audits standard cost difference bills in three stages. Field loading, validators, a pre-save
 * transaction step and a post-save step are the stages. Before saving, the bills are normalized:
 * dates are cut to midnight, status codes are set, period and calculation range are filled, dates
 * and shared entry fields are copied from cost record entries, and queue types are assigned. Bills
 * are rejected if they have an entry without a calculation range or a manually added entry whose
 * pricing method is not standard cost. After saving, cost-element detail rows are built per entry,
 * a group bill can be requested, and balances are updated, directly or through the in-time buffer
 * pool.
 */
package kd.fi.cal.opplugin.bill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.process.inner.QueueTypeHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostAdjustBillOpHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.DiffSubelementsHelper;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.opplugin.validator.CalBillMustInputValidator;
import kd.fi.cal.opplugin.validator.StdCostDiffBillAuditValidator;

/**
 * @Description 标准成本差异单审核
 */
public class StdCostDiffBillAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Adds every field the transaction steps read or write to the operation's load list. A key
     * missing here leaves that property unloaded on the entities handed to
     * beginOperationTransaction and endOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keeps the keys the base plug-in already requests before the extra ones are appended.
        super.onPreparePropertys(e);
        //补充一些字段
        e.getFieldKeys().add("srcsys");//来源系统
        e.getFieldKeys().add("isupdatecost");
        e.getFieldKeys().add("entryentity.warehouse.isopenlocation");
        e.getFieldKeys().add("entryentity.material.isuseauxpty");
        e.getFieldKeys().add("entryentity.material.configproperties");
        // The header id is collected in endOperationTransaction for balance updates and for the
        // group bill service.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("biztype");
        // The cost account id selects the account whose calpolicy.calbycostelement flag decides
        // whether missing cost elements are padded with zero rows.
        e.getFieldKeys().add("costaccount.id");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("calorg");
        // createtype separates before-period bills, which keep their own entry dates and
        // numbering, from end-balance bills, which get a reverse balance update.
        e.getFieldKeys().add("createtype");
        e.getFieldKeys().add("entryentity.storageorgunit");
        //补充一些日志字段
        e.getFieldKeys().add("lastupdateuser");
        // Both are overwritten in beginOperationTransaction when an auditor_id option is passed or
        // no last modifier is set.
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("lastupdatetime");

        //补充一些通用信息
        e.getFieldKeys().add("entryentity.lot");

        //调整总金额
        e.getFieldKeys().add("entryentity.adjustamt");
        //差异项金额
        e.getFieldKeys().add("entryentity.diff_g");
        e.getFieldKeys().add("entryentity.diff_h");
        e.getFieldKeys().add("entryentity.diff_k");
        e.getFieldKeys().add("entryentity.diff_p");
        e.getFieldKeys().add("entryentity.diff_q");
        e.getFieldKeys().add("entryentity.diff_r");
        e.getFieldKeys().add("entryentity.diff_m");
        e.getFieldKeys().add("entryentity.diff_s");
        e.getFieldKeys().add("entryentity.diff_t");
        e.getFieldKeys().add("entryentity.diff_c");
        e.getFieldKeys().add("entryentity.diff_x");
        e.getFieldKeys().add("entryentity.diff_w");
        e.getFieldKeys().add("entryentity.diff_y");

        //核算维度等分录字段
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("entryentity.warehouse");
        e.getFieldKeys().add("entryentity.location");
        e.getFieldKeys().add("entryentity.assist");
        e.getFieldKeys().add("entryentity.project");
        e.getFieldKeys().add("entryentity.ownertype");
        e.getFieldKeys().add("entryentity.owner");
        e.getFieldKeys().add("entryentity.calrange");
        // accounttype is filled from the calculation range and then tested against the standard
        // cost value.
        e.getFieldKeys().add("entryentity.accounttype");
        e.getFieldKeys().add("entryentity.caldimension");
        // queuetype is written by QueueTypeHelper during the transaction step.
        e.getFieldKeys().add("entryentity.queuetype");
        e.getFieldKeys().add("entryentity.signnum");
        e.getFieldKeys().add("entryentity.invbillid");
        // The period is computed by CostAdjustBillOpHelper.handleBillPeriod before any other step.
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("currency");
        //版本号
        e.getFieldKeys().add("entryentity.mversion");
        //行号
        e.getFieldKeys().add("entryentity.seq");
        //计价时间
        e.getFieldKeys().add("auditdate");
        // invbizdate and invauditdate are written by handleInvDateAndExField, either from the bill
        // header or from the source cost record.
        e.getFieldKeys().add("entryentity.invbizdate");
        e.getFieldKeys().add("entryentity.invauditdate");
        e.getFieldKeys().add("entryentity.invbillid");
        e.getFieldKeys().add("entryentity.invbillentryid");
        // invbizentityobject and invbillentryid together decide whether an entry copies its values
        // from a cost record.
        e.getFieldKeys().add("entryentity.invbizentityobject");
        // An empty invbillnum marks an entry as manually added for the standard-cost pricing
        // check.
        e.getFieldKeys().add("entryentity.invbillnum");

        //子分录
        e.getFieldKeys().add("entryentity.subentryentity");
        //子分录扩展字段
        e.getFieldKeys().add("entryentity.subentryentity_json");
        //单据类型
        e.getFieldKeys().add("entryentity.invbiztype");
        //业务类型
        e.getFieldKeys().add("entryentity.transtype");
        e.getFieldKeys().add("entryentity.costdomainkey");
        // Both status fields are set on every entry when the bill is audited.
        e.getFieldKeys().add("entryentity.ecalstatus");
        e.getFieldKeys().add("entryentity.entrystatus");
        //跟踪号
        e.getFieldKeys().add("entryentity.tracknumber");
        //WBS
        e.getFieldKeys().add("entryentity.wbs");
        //利润中心
        e.getFieldKeys().add("entryentity.profitcenter");
        e.getFieldKeys().add("entryentity.cprofitcenter");
        //配置代码
        e.getFieldKeys().add("entryentity.configuredcode");
        //当前分录行不需要更新的成本核算维度
        e.getFieldKeys().add("entryentity.noupdatecalfields");
        //库存类型
        e.getFieldKeys().add("entryentity.stocktype");
        //库存事务
        e.getFieldKeys().add("entryentity.invscheme");
        e.getFieldKeys().add("entryentity.invtype");
        //库存状态
        e.getFieldKeys().add("entryentity.invstatus");
        e.getFieldKeys().add("calstatus");
        // The same extension field set later decides which fields handleInvDateAndExField copies
        // from cost records, so each of its keys is loaded on the entries here.
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        for (String entryField : exFieldSet) {
            e.getFieldKeys().add("entryentity." + entryField);
        }
        //子分录字段
        e.getFieldKeys().add("costsubelement");
        e.getFieldKeys().add("costelement");
        e.getFieldKeys().add("sub_material");
        e.getFieldKeys().add("sub_currency");
        e.getFieldKeys().add("sub_adjustamt");
        //子分录差异项
        e.getFieldKeys().add("ddiff_g");
        e.getFieldKeys().add("ddiff_h");
        e.getFieldKeys().add("ddiff_k");
        e.getFieldKeys().add("ddiff_p");
        e.getFieldKeys().add("ddiff_q");
        e.getFieldKeys().add("ddiff_r");
        e.getFieldKeys().add("ddiff_m");
        e.getFieldKeys().add("ddiff_s");
        e.getFieldKeys().add("ddiff_t");
        e.getFieldKeys().add("ddiff_c");
        e.getFieldKeys().add("ddiff_x");
        e.getFieldKeys().add("ddiff_w");
        e.getFieldKeys().add("ddiff_y");
        //存货小计
        e.getFieldKeys().add("entryentity.adjustamt");
        //存货项目小计
        e.getFieldKeys().add("entryentity.diff_g");
        e.getFieldKeys().add("entryentity.diff_h");
        e.getFieldKeys().add("entryentity.diff_k");
        e.getFieldKeys().add("entryentity.diff_p");
        e.getFieldKeys().add("entryentity.diff_q");
        e.getFieldKeys().add("entryentity.diff_r");
        e.getFieldKeys().add("entryentity.diff_m");
        e.getFieldKeys().add("entryentity.diff_s");
        e.getFieldKeys().add("entryentity.diff_t");
        e.getFieldKeys().add("entryentity.diff_c");
        e.getFieldKeys().add("entryentity.diff_x");
        e.getFieldKeys().add("entryentity.diff_w");
        e.getFieldKeys().add("entryentity.diff_y");
        //来源系统
        e.getFieldKeys().add("srcsys");
        //标准成本差异单
        if (billEntityType.getName().equals("cal_stdcostdiffbill")) {
            for (String property : DiffSubelementsHelper.stdCostDiffBillOnPreparePropertys) {
                e.getFieldKeys().add(property);
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the mandatory-field check and the audit check for this operation.
        e.addValidator(new CalBillMustInputValidator());
        //审核校验
        e.addValidator(new StdCostDiffBillAuditValidator());
    }

    /**
     * Runs inside the operation transaction and edits the bills in memory before they are saved. A
     * KDBizException thrown here, for a missing calculation range or a non-standard-cost manual
     * entry, rejects the operation.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //审核时：单据及分录计价状态置为A，分录状态置为C
        DynamicObject[] stdCostDiffBills = e.getDataEntities();
        // Period and calculation range must be set first: AccountType4CostAdjustHelper and
        // checkNullCalRange both read calrange.
        CostAdjustBillOpHelper helper = new CostAdjustBillOpHelper(stdCostDiffBills);
        //期间计算
        helper.handleBillPeriod(stdCostDiffBills);

        //处理下核算范围
        helper.handleBillCalRange(stdCostDiffBills);
        //当前用户
        DynamicObject userDyc = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user");
        for (DynamicObject info : stdCostDiffBills) {
            // 日期取当天零点
            info.set("bizdate", DateUtils.getDayStartTime(info.getDate("bizdate")));
            info.set("bookdate", DateUtils.getDayStartTime(info.getDate("bookdate")));
            //单据的计价状态
            info.set("calstatus", "A");
            //来源系统为空时默认为A
            String srcsys = info.getString("srcsys");
            // An empty source system defaults to A.
            if (StringUtils.isEmpty(srcsys)) {
                info.set("srcsys", "A");
            }
            for (DynamicObject entryDyc : info.getDynamicObjectCollection("entryentity")) {
                entryDyc.set("ecalstatus", "A");
                entryDyc.set("entrystatus", "C");
            }
            //没有修改人时，以当前用户补充
            if (null == info.get("lastupdateuser")) {
                // Set through the _id key with the user's primary key; lastupdatetime is stamped
                // only in this case.
                info.set("lastupdateuser_id", userDyc.getPkValue());
                info.set("lastupdatetime", new Date());
            }
            // An auditor_id option overrides both the auditor and the last modifier for every
            // bill; an empty value or "0" leaves them unchanged.
            if (getOption().containsVariable("auditor_id")) {
                String auditor_id = getOption().getVariableValue("auditor_id");
                if (!StringUtils.isEmpty(auditor_id) && !"0".equals(auditor_id)) {
                    info.set("auditor_id", auditor_id);
                    info.set("lastupdateuser_id", auditor_id);
                }
            }
        }
        //处理计价日期和扩展字段
        handleInvDateAndExField(stdCostDiffBills);
        // 根据核算范围处理计价方法
        new AccountType4CostAdjustHelper(stdCostDiffBills).handleCalRangeAccountType();
        // 校验核算范围是否存在
        checkNullCalRange(stdCostDiffBills);
        //手工新增标准成本差异单，校验计价方法是否为标准成本法
        Set<String> notStandardMaterialNames = new HashSet<>(16);
        for(DynamicObject dynamicObject : stdCostDiffBills){
            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
            // Numbers entries 1..n per bill before the pricing check.
            int seq = 1;
            for (DynamicObject entry : entrys) {
                entry.set("seq",seq);
                ++seq;
            }
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryInfo : entry) {

                String accountType = entryInfo.getString("accountType");
                String invBillNum = entryInfo.getString("invbillnum");
                // An entry fails when its pricing method is not standard cost and it has no
                // inventory bill number; entries carrying an invbillnum pass whatever their
                // method.
                if(!AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)
                        && StringUtils.isEmpty(invBillNum)){
                    notStandardMaterialNames.add(entryInfo.getString("material.name"));
                }
            }
        }

        // One exception names all offending materials joined by commas, for example "A,B" for two
        // materials.
        if(!notStandardMaterialNames.isEmpty()){
            String errorMsg = String.format(ResManager.loadKDString("存在计价方法是非标准成本法的物料“%1$s”，不允许手工新增计价方法是非标准成本法的标准成本差异单。",
                    "CostAdjustBillAuditOp_3", "fi-cal-opplugin", new Object[0]),String.join(",", notStandardMaterialNames));
            throw new KDBizException(errorMsg);
        }

        //审核时重新确定队列类型
        Set<String> updateQueuetypeIdSet = new HashSet<String>(16);
        if (getOption().containsVariable("updateQueuetypeIds")) {
            String updateQueuetypeIdStr = operateOption.getVariableValue("updateQueuetypeIds");
            if (StringUtils.isNotEmpty(updateQueuetypeIdStr)) {
                String[] updateQueuetypeIds = updateQueuetypeIdStr.split(",");
                if (updateQueuetypeIds != null && updateQueuetypeIds.length > 0) {
                    for (String updateQueuetypeId : updateQueuetypeIds) {
                        updateQueuetypeIdSet.add(updateQueuetypeId);
                    }
                }
            }
        }
        //isResetQueueType不为true时不重新分配队列类型
        if (!getOption().containsVariable("isResetQueueType") || "true".equals(
                getOption().getVariableValue("isResetQueueType"))) {
            //根据计价方法分配队列类型
            QueueTypeHelper.assingQueueType4CostAdjust(stdCostDiffBills, true, updateQueuetypeIdSet);
        }
        //再次处理计价日期和扩展字段
        handleInvDateAndExField(stdCostDiffBills);
        // Repeats the queue-type assignment under the same condition, after the second pass.
        if (!getOption().containsVariable("isResetQueueType") || "true".equals(
                getOption().getVariableValue("isResetQueueType"))) {
            //根据计价方法分配队列类型
            QueueTypeHelper.assingQueueType4CostAdjust(e.getDataEntities(), true, updateQueuetypeIdSet);
        }
        //存货类别处理
        MaterialCategoryHandle.handle4Bill(stdCostDiffBills);
    }

    /**
     * 处理计价日期和扩展字段：源单为计价记录的分录从计价记录取值，其余分录取单据的记账日期和审核日期
     * @param costAdjustBills
     */
    private void handleInvDateAndExField(DynamicObject[] costAdjustBills) {

        // Works in two passes: the first gives non-cost-record entries the bill's dates and
        // collects cost record ids, and the second copies values from one query over
        // cal_costrecord_subentity. Entry and header ids are both collected and used together in
        // the query filter.
        Set<Long> costRecordEntryIds = new HashSet<>(16);
        //计价记录id
        Set<Long> costRecordIds = new HashSet<>(16);
        // 处理 差异单和 cal_costrecord_subentity 关联信息
        for (DynamicObject info : costAdjustBills) {
            // Entries of bills created before the period get no bill dates and no seq renumbering
            // in this loop, but their source-record ids are still collected.
            String createType = info.getString("createtype");
            //跨期前的调整单
            boolean isBeforePeriod = CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue().equals(createType);
            //处理时间
            Date bizDate = info.getDate("bookdate");
            // bizDate holds the bill's bookdate, so those entries get the booking date as
            // invbizdate, not the business date.
            Date auditDate = info.getDate("auditdate");
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            // Numbering restarts at 1 for each bill.
            int count = 1;
            for (DynamicObject entryinfo : entrys) {
                //源单实体
                String invbizentityobject = entryinfo.getString("invbizentityobject");
                //源单分录id
                Long invbillentryid = entryinfo.getLong("invbillentryid");
                Long invbillid = entryinfo.getLong("invbillid");
                // 源单为计价记录
                if (StringUtils.isNotEmpty(invbizentityobject) && invbillentryid != null && (
                        "cal_costrecord".equals(invbizentityobject) || "cal_costrecord_subentity".equals(
                                invbizentityobject))) {
                    // An entry counts as cost-record sourced only if its source entity is
                    // cal_costrecord or cal_costrecord_subentity and its source entry id is not
                    // null.
                    costRecordEntryIds.add(invbillentryid);
                    costRecordIds.add(invbillid);
                } else if (!isBeforePeriod) {//其余取单据日期
                    entryinfo.set("invbizdate", bizDate);
                    entryinfo.set("invauditdate", auditDate);
                }
                // Entries are renumbered 1..n per bill on every pass, except in before-period bills.
                if (!isBeforePeriod) {
                    entryinfo.set("seq", count++);
                }
            }
        }
        // With no cost-record entries there is no query, and invbiztype, transtype, invscheme and
        // extension fields stay as they are.
        if (costRecordEntryIds.isEmpty()) {
            return;
        }

        //固定查询字段
        StringBuilder selectFields = new StringBuilder();
        // entry.id is the key that links each result row back to a difference bill entry.
        selectFields.append("entry.id");//加个关联关系column
        selectFields.append(",bizdate");
        selectFields.append(",bookdate");
        selectFields.append(",auditdate");
        selectFields.append(",biztype");
        selectFields.append(",transtype");
        selectFields.append(",invscheme");

        //记录 源单、差异单都有的 个性化字段
        Set<String> fields = new HashSet<>(16);
        // Candidate extension fields, filtered below to those both entities hold on an entry.
        Set<String> exFields = CommonSettingHelper.getExFieldSet();

        // Metadata of both entities is needed to check that each extension field exists on each
        // side.
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
        // 计价记录元数据
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        // A field is copied only if both entities define it and both parents are entry types; a
        // field missing from either side, or sitting on a header, is skipped.
        for (String exField : exFields) {
            //从差异单取一次元数据
            IDataEntityProperty costadjustField = costAdjustEntityType.findProperty(exField);
            //从计价记录取一次元数据
            IDataEntityProperty costrecordField = costRecordEntityType.findProperty(exField);
            //都不为空且都是分录字段
            if (costadjustField == null || costrecordField == null || !(costadjustField.getParent() instanceof EntryType) || !(
                    costrecordField.getParent() instanceof EntryType)) {
                continue;
            }

            fields.add(exField);
            // Each field is aliased to its bare name, for example ",entry.xyz as xyz", so
            // row.get(field) and the later map keys use the same name.
            selectFields.append(",entry.");
            selectFields.append(exField);
            selectFields.append(" as ");
            selectFields.append(exField);
        }

        // entry.id in () and id in ()
        QFilter q = new QFilter("entry.id", "in", costRecordEntryIds);
        q.and("id", "in", costRecordIds);

        //key：分录id-字段名
        Map<String, Object> costRecordFieldMap = new HashMap<>(costRecordEntryIds.size());
        // The try-with-resources block closes the DataSet once all rows are read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                selectFields.toString(), q.toArray(), null)) {
            for (Row row : dataSet) {
                Long entryId = row.getLong("entry.id");
                // invbizdate on the difference bill takes the cost record's bookdate, matching
                // what header-dated entries receive.
                Date bizdate = row.getDate("bookdate");
                Date auditdate = row.getDate("auditdate");
                Object biztype = row.get("biztype");
                Object transtype = row.get("transtype");
                Object invScheme = row.get("invscheme");

                costRecordFieldMap.put(entryId + "-invbizdate", bizdate);
                costRecordFieldMap.put(entryId + "-invauditdate", auditdate);
                costRecordFieldMap.put(entryId + "-invbiztype", biztype);
                costRecordFieldMap.put(entryId + "-transtype", transtype);
                costRecordFieldMap.put(entryId + "-invscheme", invScheme);
                for (String field : fields) {
                    costRecordFieldMap.put(entryId + "-" + field, row.get(field));
                }
            }
        }

        // 字段赋值
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill");
        for (DynamicObject info : costAdjustBills) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryinfo : entrys) {
                String invbizentityobject = entryinfo.getString("invbizentityobject");
                Long invbillentryid = entryinfo.getLong("invbillentryid");
                if (StringUtils.isNotEmpty(invbizentityobject) && invbillentryid != null && (
                        "cal_costrecord".equals(invbizentityobject) || "cal_costrecord_subentity".equals(
                                invbizentityobject))) {
                    // Before-period bills keep their own invbizdate and invauditdate but still
                    // take type, transaction type and scheme from the cost record.
                    String createType = info.getString("createtype");
                    //跨期前的调整单
                    boolean isNotBeforePeriod = !CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue()
                            .equals(createType);
                    if (isNotBeforePeriod) {
                        entryinfo.set("invbizdate", costRecordFieldMap.get(invbillentryid + "-invbizdate"));
                        entryinfo.set("invauditdate", costRecordFieldMap.get(invbillentryid + "-invauditdate"));
                    }

                    // A cost-record entry whose source row was not returned gets null here,
                    // because a missing map key returns null.
                    entryinfo.set("invbiztype", costRecordFieldMap.get(invbillentryid + "-invbiztype"));
                    entryinfo.set("transtype", costRecordFieldMap.get(invbillentryid + "-transtype"));
                    entryinfo.set("invscheme", costRecordFieldMap.get(invbillentryid + "-invscheme"));
                    for (String field : fields) {
                        IDataEntityProperty property = mainEntityType.findProperty(field);
                        // For a basedata field the query returns its id value, so it is written to
                        // field_id; other fields are written directly.
                        if (property instanceof BasedataProp) {
                            entryinfo.set(field + "_id", costRecordFieldMap.get(invbillentryid + "-" + field));
                            continue;
                        }
                        entryinfo.set(field, costRecordFieldMap.get(invbillentryid + "-" + field));
                    }
                }
            }
        }
    }

    /**
     * Runs at the end of the operation transaction, after the bills are saved. It builds
     * cost-element detail rows, optionally requests a group bill, then updates balances by one of
     * three routes chosen from options and parameters.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //操作单据后触发其它单据操作任务
        DynamicObject[] costAdjustBill = e.getDataEntities();
        // Ids of all audited bills, later used for balance updates and the group bill request.
        Set<Long> allBillIds = new HashSet<>(16);
        //获取成本账簿
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject bill : costAdjustBill) {
            allBillIds.add(bill.getLong("id"));
            Long costAccountId = bill.getDynamicObject("costaccount").getLong("id");
            costAccountIds.add(costAccountId);
        }

        // One query loads the cost-element policy of every cost account in the batch.
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
                "id,calpolicy.calbycostelement", new QFilter("id", "in", costAccountIds).toArray());
        Map<Long,Boolean> calByCostElementMaps = new HashMap<>(16);
        for(DynamicObject dynamicObject : costAccounts){
            Long id = dynamicObject.getLong("id");
            Boolean calByCostElement = dynamicObject.getBoolean("calpolicy.calbycostelement");
            calByCostElementMaps.put(id,calByCostElement);
        }
        // Maps each entry id to the calbycostelement flag of its bill's cost account.
        Map<Long, Boolean> entryCostElementMap = new HashMap<>(16);
        boolean calbycostelementtem = false;
        for (DynamicObject bill : costAdjustBill) {
            Long costAccountId = bill.getDynamicObject("costaccount").getLong("id");
            boolean calbycostelement = calByCostElementMaps.get(costAccountId);
            // After the loop this holds the flag of the last bill in the array; it is the fallback
            // for entry ids absent from entryCostElementMap.
            calbycostelementtem = calByCostElementMaps.get(costAccountId);
            DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject billentry : entryentitys) {
                Long entryid = billentry.getLong("id");
                entryCostElementMap.put(entryid,calbycostelement);
            }
        }
        //分录id与成本要素明细参数
        Map<Long, Set<CostAdjustDetailParams>> costEntryIdDetailParamMap = new HashMap<>(16);
        //createtype不为W时生成成本要素明细
        if (!getOption().containsVariable(
                "createtype") || !"W".equals(operateOption.getVariableValue("createtype"))) {
            // A CostAdjustDetailParms JSON list takes priority; an empty value falls back to the
            // sub-entries.
            if (getOption().containsVariable("CostAdjustDetailParms")) {
                //优先使用传入的成本要素明细参数
                String params = getOption().getVariableValue("CostAdjustDetailParms");

                if (StringUtils.isNotEmpty(params)) {
                    List<CostAdjustDetailParams> costAdjustDetailParams = SerializationUtils.fromJsonStringToList(
                            params, CostAdjustDetailParams.class);
                    for (CostAdjustDetailParams param : costAdjustDetailParams) {
                        //获取这个分录对应的成本要素、成本子要素集合
                        Set<CostAdjustDetailParams> costAdjustDetailParamsSet = costEntryIdDetailParamMap.get(
                                param.getEntryid());
                        // Params are grouped into one set per entry id, creating the set on the
                        // first param for that entry.
                        if (null != costAdjustDetailParamsSet && costAdjustDetailParamsSet.size() != 0) {
                            costAdjustDetailParamsSet.add(param);
                        } else {
                            costAdjustDetailParamsSet = new HashSet<CostAdjustDetailParams>();
                            costAdjustDetailParamsSet.add(param);
                            costEntryIdDetailParamMap.put(Long.parseLong(String.valueOf(param.getEntryid())),
                                    costAdjustDetailParamsSet);
                        }
                    }
                } else {
                    //成本要素参数为空，按子分录生成核算明细
                    getParamsByMaterial(costAdjustBill, costEntryIdDetailParamMap);
                }
            } else {
                getParamsByMaterial(costAdjustBill, costEntryIdDetailParamMap);
            }
            //获取全部成本要素
            List<Long[]> allElements = CostElementHelper.getAllCostEle4InitBill();
            //补齐分录缺少的成本要素（金额为0）
            for (Map.Entry<Long, Set<CostAdjustDetailParams>> mapEntry : costEntryIdDetailParamMap.entrySet()) {
                Set<CostAdjustDetailParams> valueList = mapEntry.getValue();
                //获取分录拥有的要素
                Set<String> hasElementSet = new HashSet<String>(16);
                for (CostAdjustDetailParams param : valueList) {
                    // The key is costElementId_costSubElementId, for example "5_7".
                    String key = param.getCostElementId() + "_" + param.getCostSubElementId();
                    hasElementSet.add(key);
                }
                //其次只需要把分录没有的要素进行赋值
                for (Long[] element : allElements) {
                    // The flag comes from the entry's own account, or from the fallback when the
                    // entry id is not in the map.
                    boolean calbycostelement = false;
                    if(entryCostElementMap.get(mapEntry.getKey()) != null){
                        calbycostelement = entryCostElementMap.get(mapEntry.getKey());
                    }else{
                        calbycostelement = calbycostelementtem;
                    }
                    if(!calbycostelement){//不按成本要素核算时不补齐
                        continue;
                    }
                    // element[1] is compared as the cost element and element[0] as the
                    // sub-element, so an array {7,5} yields "5_7" and is skipped for an entry that
                    // already has it.
                    String elementKey = element[1] + "_" + element[0];
                    if (hasElementSet.contains(elementKey)) {
                        continue;
                    }
                    // A new param for the missing element, with every amount at zero.
                    CostAdjustDetailParams param = new CostAdjustDetailParams(mapEntry.getKey(),element[1],
                            element[0], BigDecimal.ZERO,BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
                    valueList.add(param);
                }
            }
            //删除等于0的行
            if (costAdjustBill != null && costAdjustBill.length > 0) {
                DiffSubelementsHelper.removeZeroSubEntry4EntryId2CostAdjustDetailParamsMap(costEntryIdDetailParamMap);
                //生成明细
                CostElementHelper.insertDiffbillCostElements(costAdjustBill, costEntryIdDetailParamMap);
            }
        }

        //开启参数isgroupdiffbill时生成差异分组单
        String isGroupDiffBill = CalDbParamServiceHelper.getString("isgroupdiffbill", null);
        if ("true".equals(isGroupDiffBill)) {
            Map<String, Set<Long>> diffBillIdMap = new HashMap<>(16);
            // The service receives all audited bill ids under the key diffbillid, in one map
            // argument.
            diffBillIdMap.put("diffbillid", allBillIds);
            //调用单据分组服务
            DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupDiffBillService",
                    "createDiffGroupBill", new Object[] {diffBillIdMap});
        }
        // Records the entry ids of end-balance bills, keyed by bill id; only the key set is used
        // below.
        Map<Long, Set<Long>> endAdjIdEntryIdsMap = new HashMap<>(16);
        if (costAdjustBill != null && costAdjustBill.length > 0) {
            //记录期末结转生成的单据及其分录
            for (int i = 0; i < costAdjustBill.length; i++) {
                DynamicObject info = costAdjustBill[i];
                String createType = info.getString("createtype");
                boolean isEndBalBill = CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue().equals(createType);
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    if (isEndBalBill) {
                        Set<Long> endBalAdjEntryIds = endAdjIdEntryIdsMap.computeIfAbsent(info.getLong("id"),
                                k -> new HashSet<>(16));
                        endBalAdjEntryIds.add((Long)entry.getPkValue());
                    }
                }
            }
        }
        //1.有ignoreop参数时直接更新余额
        if (getOption().containsVariable("ignoreop")) {
            updateBal(allBillIds);
            return;
        }
        //2.即时核算开启，则将单据放进缓冲池
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
            IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(costAdjustBill, "cal_stdcostdiffbill",
                    ActionEnum.AUDIT.getValue(), false);
            //插入到缓冲池
            handle.insertIntoPool();
            Map<Long, Set<Long>> noInPoolBillIdEntryIdMap = handle.getNoInPoolBillEntryIdMap();
            Set<Long> billids = handle.getBillids();
            // Keeps only end-balance bills whose ids are in the handle's getBillids result.
            endAdjIdEntryIdsMap.keySet().retainAll(billids);
            Set<Long> notInPoolBillIds = new HashSet<>(16);
            //未进入缓冲池的单据
            for (Map.Entry<Long, Set<Long>> noInPoolBillIdEntryIdEnt : noInPoolBillIdEntryIdMap.entrySet()) {
                notInPoolBillIds.add(noInPoolBillIdEntryIdEnt.getKey());
            }
            // The set for updating is the bills reported as not in the pool plus the end-balance
            // bills kept above.
            notInPoolBillIds.addAll(endAdjIdEntryIdsMap.keySet());
            //在新事务中更新余额
            try (TXHandle handler = TX.requiresNew()) {
                updateBal(notInPoolBillIds);
            }
        } else {
            // Without in-time calculation, balances of all bills are updated directly.
            updateBal(allBillIds);
        }
        //即时核算开启时，期末结转生成的单据反向更新余额
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
            updateBalDel(endAdjIdEntryIdsMap.keySet());
        }
    }

    /**
     * Runs the balance operation of cal_stdcostdiffbill for the given bill ids.
     */
    private void updateBal(Set<Long> notInPoolBillIds) {
        BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
        balanceOpInvoker.setEntity("cal_stdcostdiffbill");
        balanceOpInvoker.invokeBalOp(notInPoolBillIds, null);
    }

    /**
     * Runs the reverse balance operation of cal_stdcostdiffbill for the given bill ids.
     */
    private void updateBalDel(Set<Long> billIds) {
        BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
        balanceOpInvoker.setEntity("cal_stdcostdiffbill");
        balanceOpInvoker.invokeBalReverseOp(billIds, null);
    }

    /**
     * 从子分录获取成本要素明细参数
     *
     * @param infos
     * @param costEntryIdDetailParamMap
     */
    private void getParamsByMaterial(DynamicObject[] infos, Map<Long, Set<CostAdjustDetailParams>> costEntryIdDetailParamMap) {

        // Builds one param per sub-entry row and groups them by entry id; an entry with no
        // sub-entries adds no key and so gets no padding later.
        for (DynamicObject info : infos) {

            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                //分录id
                long entryId = entry.getLong("id");
                //获取其子分录，子分录要素、子要素可能有多条记录，为每一条子分录生成一条分摊明细
                DynamicObjectCollection inEntryDetails = entry.getDynamicObjectCollection("subentryentity");

                for (DynamicObject inEntryDetail : inEntryDetails) {
                    CostAdjustDetailParams adjustDetailParams = new CostAdjustDetailParams();
                    adjustDetailParams.setEntryid(entryId);
                    adjustDetailParams.setCostElementId(inEntryDetail.getLong("costelement.id"));
                    adjustDetailParams.setCostSubElementId(inEntryDetail.getLong("costsubelement.id"));
                    //子分录调整金额
                    BigDecimal sub_adjustamt = inEntryDetail.getBigDecimal("sub_adjustamt");
                    adjustDetailParams.setAdjustAmt(sub_adjustamt);
                    BigDecimal diff_g = inEntryDetail.getBigDecimal("ddiff_g");
                    adjustDetailParams.setDdiff_g(diff_g);
                    BigDecimal diff_h = inEntryDetail.getBigDecimal("ddiff_h");
                    adjustDetailParams.setDdiff_h(diff_h);
                    BigDecimal diff_k = inEntryDetail.getBigDecimal("ddiff_k");
                    adjustDetailParams.setDdiff_k(diff_k);
                    BigDecimal diff_p = inEntryDetail.getBigDecimal("ddiff_p");
                    adjustDetailParams.setDdiff_p(diff_p);
                    BigDecimal diff_q = inEntryDetail.getBigDecimal("ddiff_q");
                    adjustDetailParams.setDdiff_q(diff_q);
                    BigDecimal diff_r = inEntryDetail.getBigDecimal("ddiff_r");
                    adjustDetailParams.setDdiff_r(diff_r);
                    BigDecimal diff_m = inEntryDetail.getBigDecimal("ddiff_m");
                    adjustDetailParams.setDdiff_m(diff_m);
                    BigDecimal diff_s = inEntryDetail.getBigDecimal("ddiff_s");
                    adjustDetailParams.setDdiff_s(diff_s);
                    BigDecimal diff_t = inEntryDetail.getBigDecimal("ddiff_t");
                    adjustDetailParams.setDdiff_t(diff_t);
                    BigDecimal diff_c = inEntryDetail.getBigDecimal("ddiff_c");
                    adjustDetailParams.setDdiff_c(diff_c);
                    BigDecimal diff_x = inEntryDetail.getBigDecimal("ddiff_x");
                    adjustDetailParams.setDdiff_x(diff_x);
                    BigDecimal diff_w = inEntryDetail.getBigDecimal("ddiff_w");
                    adjustDetailParams.setDdiff_w(diff_w);
                    BigDecimal diff_y = inEntryDetail.getBigDecimal("ddiff_y");
                    adjustDetailParams.setDdiff_y(diff_y);

                    //获取这个分录对应的成本要素、成本子要素集合
                    Set<CostAdjustDetailParams> costAdjustDetailParamsSet = costEntryIdDetailParamMap.get(
                            entryId);
                    // Adds to the entry's set when one exists, otherwise starts a new set under
                    // that entry id.
                    if (null != costAdjustDetailParamsSet && costAdjustDetailParamsSet.size() != 0) {
                        costAdjustDetailParamsSet.add(adjustDetailParams);
                    } else {
                        costAdjustDetailParamsSet = new HashSet<CostAdjustDetailParams>();
                        costAdjustDetailParamsSet.add(adjustDetailParams);
                        costEntryIdDetailParamMap.put(entryId, costAdjustDetailParamsSet);
                    }
                }
            }
        }
    }

    //核算范围为空时禁止审核
    private void checkNullCalRange(DynamicObject[] costAdjustBill) {
        // Gathers row numbers with no calculation range for every bill, then throws one exception
        // covering all bills.
        StringBuilder msg = new StringBuilder();
        for (DynamicObject info : costAdjustBill) {
            String billnum = info.getString("billno");
            Set<String> seqs = new HashSet<String>(16);
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject entryRow = entry.get(i);
                int rowNum = i + 1;
                Object calrangeid = entryRow.get("calrange");
                // As a side effect, renumbers seq from 1 in entry order.
                entryRow.set("seq", rowNum);
                // A null range or an id of "0" both count as missing.
                if (calrangeid == null || "0".equals(calrangeid.toString())) {
                    seqs.add(rowNum + "");
                }
            }
            if (!seqs.isEmpty()) {
                String msgShow = "单据“%1$s”第%2$s行分录未找到核算范围。";
                String s = ResManager.loadKDString(
                        msgShow, "CostAdjustBillSubmitOp_23", "fi-cal-opplugin", new Object[0]);
                String errorMsg = String.format(s + "\r\n", billnum,
                        String.join(",", seqs.stream().limit(10L).collect(Collectors.toSet())));
                msg.append(errorMsg);
            }
        }
        // Throws only after every bill is checked, so one message lists all failing bills.
        if (msg.length() > 0) {
            throw new KDBizException(msg.toString());
        }
    }
}
