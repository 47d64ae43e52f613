/*
 * Operation plugin for auditing cost update apply bills. It loads the header and entry fields used
 * during the audit, including extra entry fields from CommonSettingHelper, and registers
 * CostUpdateApplyBillAuditValidator. Inside the transaction it calls
 * CostUpdateApplyBillAuditHelper.exeAudit and then fills bookdate and the last-update fields where
 * they are empty. After the transaction it groups entry materials by accounting org id and calls
 * StopSyncSettingModifyHelper.modifySetting once per org, with the stop flag set to false.
 */
package kd.fi.cal.opplugin.bill;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostUpdateApplyBillAuditHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;
import kd.fi.cal.opplugin.validator.CostUpdateApplyBillAuditValidator;

public class CostUpdateApplyBillAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CostUpdateApplyBillAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("srcsys");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("remark");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("lastupdateuser");
        e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("storageorgunit");
        e.getFieldKeys().add("ownertype");
        e.getFieldKeys().add("owner");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("mversion");
        e.getFieldKeys().add("assist");
        e.getFieldKeys().add("lot");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("invtype");
        e.getFieldKeys().add("invstatus");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("baseunit");
        e.getFieldKeys().add("adminorg");
        e.getFieldKeys().add("costdiff");
        e.getFieldKeys().add("costelement");
        e.getFieldKeys().add("costsubelement");
        e.getFieldKeys().add("costsubelement");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("baldetailid");
        e.getFieldKeys().add("tracknumber");
        e.getFieldKeys().add("wbs");
        e.getFieldKeys().add("profitcenter");
        e.getFieldKeys().add("configuredcode");
        // Each extra field from the common settings is loaded under the entry entity, so its value
        // is present on every entry row.
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        for (String entryField : exFieldSet) {
            e.getFieldKeys().add("entryentity." + entryField);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous subclass has an empty body and adds no behaviour to the validator.
        e.addValidator(new CostUpdateApplyBillAuditValidator() {});
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 执行调成本申请单审核
        DynamicObject[] applybills = e.getDataEntities();
        // exeAudit runs before the defaults below are filled, so during the audit bookdate and
        // lastupdateuser still hold their loaded values.
        new CostUpdateApplyBillAuditHelper().exeAudit(applybills);
        // The current user is loaded once and shared by every bill that needs it.
        DynamicObject userDyc = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user");

        for (DynamicObject applybill : applybills) {
            // 如果记账日期字段值为空，则记账日期取值业务日期
            if (applybill.get("bookdate") == null) {
                applybill.set("bookdate", applybill.get("bizdate"));
            }
            // 最后更新用户
            if (null == applybill.get("lastupdateuser")) {
                applybill.set("lastupdateuser", userDyc);
                applybill.set("lastupdatetime", new Date());
            }

        }

        super.beginOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] applybills = e.getDataEntities();
        try {
            // Runs after the operation transaction, so the sync setting changes follow the audit
            // rather than running inside it.
            this.startSyncBizBill(applybills);
        } catch (Exception ex) {
            // The exception is logged and then rethrown, so the caller still sees the failure.
            logger.error(ex);
            throw ex;
        }
        super.afterExecuteOperationTransaction(e);
    }

    private void startSyncBizBill(DynamicObject[] applybills) {
        // Maps an accounting org id to the materials on the entries of that org's bills.
        Map<Long, Set<Long>> calOrgMaterialMap = new HashMap<>(16);
        for (DynamicObject applyBill : applybills) {
            // calorg and each entry's material must be set, because getLong is called on them
            // directly.
            Long calorg = applyBill.getDynamicObject("calorg").getLong("id");
            Set<Long> materials = new HashSet<>(16);
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entry) {
                Long material = dynamicObject.getDynamicObject("material").getLong("id");
                materials.add(material);
            }
            // Bills with org id 0 or no entries add nothing. Bills with the same org merge their
            // sets; for example, org 10 with {1,2} and {2,3} gives {1,2,3}.
            if (calorg != null && !calorg.equals(0L) && !materials.isEmpty()) {
                Set<Long> materialids = calOrgMaterialMap.get(calorg);
                if (materialids == null) {
                    calOrgMaterialMap.put(calorg, materials);
                } else {
                    materialids.addAll(materials);
                }
            }
        }
        // The set is reused and cleared after each call, so every modifySetting call receives
        // exactly one org together with that org's materials.
        Set<Long> calOrgSet = new HashSet<>(32);
        // false is passed as the stop flag on every call in the loop.
        boolean isstopsync = false;
        for (Map.Entry<Long, Set<Long>> entry : calOrgMaterialMap.entrySet()) {
            calOrgSet.add(entry.getKey());
            new StopSyncSettingModifyHelper().modifySetting(calOrgSet,
                    null, "", null, entry.getValue(), isstopsync, TimeServiceHelper.now());
            calOrgSet.clear();
        }
    }
}
