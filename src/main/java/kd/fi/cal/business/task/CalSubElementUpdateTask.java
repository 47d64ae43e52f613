/*
 * Scheduled task that loads cost sub-elements whose syncflag is false. It appends a sub-entry for
 * each one to every entry of the opening bills whose cost account policy calculates by cost
 * element, filling in the parent cost element where element detail maps it. The cal app cache
 * holds the lock key from the start of the run. The balance model read at the start decides
 * whether this task saves syncflag true itself and how the cache keys are left afterwards.
 */
package kd.fi.cal.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 新增子要素更新存货核算数据：把未同步的成本子要素补到按成本要素核算的账簿的期初核算数据中。
 * 运行期间占用锁 lock_calelementupdate；旧余额模式下任务自己标记子要素已同步并释放锁，
 * 新余额模式下留下锁并放入 calelementupdate_isend，由结束子要素同步操作标记并释放。
 */
public class CalSubElementUpdateTask extends AbstractTask {

    /**
     * Put as "1" at the start of execute; it is removed on a runtime exception, or at the end in
     * the old balance model.
     */
    private static final String LOCK_KEY = "lock_calelementupdate";

    /**
     * Put only after a run that completes in the new balance model.
     */
    private static final String END_KEY = "calelementupdate_isend";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        IAppCache appCache = AppCache.get("cal");
        // The lock is taken before the model is read and before any loading, so it covers the
        // whole run.
        appCache.put(LOCK_KEY, "1");
        // Read once, so the same model decides both the flag save and the final cache step.
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        try {
            DynamicObject[] subElements = BusinessDataServiceHelper.load("cad_subelement", "id,syncflag",
                    new QFilter[]{new QFilter("syncflag", "=", Boolean.FALSE)});
            // With no unsynced sub-elements nothing is saved, but the cache steps after the try
            // block still run.
            if (subElements.length > 0) {
                addSubElements2InitBill(subElements);
                // In the new balance model the flags are left false here.
                if (!isNewBalance) {
                    for (DynamicObject subElement : subElements) {
                        subElement.set("syncflag", Boolean.TRUE);
                    }
                    SaveServiceHelper.save(subElements);
                }
            }
        } catch (RuntimeException ex) {
            appCache.remove(LOCK_KEY);
            throw ex;
        }
        if (isNewBalance) {
            appCache.put(END_KEY, "1");
        } else {
            appCache.remove(LOCK_KEY);
        }
    }

    /**
     * 按成本要素核算的账簿：期初核算单每条分录补上缺少的子要素行（金额为0）
     */
    private void addSubElements2InitBill(DynamicObject[] subElements) {
        // Each opening bill entry is compared against this whole set of ids.
        Set<Long> subElementIds = new HashSet<>(16);
        for (DynamicObject subElement : subElements) {
            subElementIds.add(subElement.getLong("id"));
        }
        // 子要素 -> 所属成本要素
        Map<Long, Long> subElement2ElementMap = new HashMap<>(16);
        // If a sub-element has several detail rows, the last row read decides its element.
        for (DynamicObject detail : QueryServiceHelper.query("cad_elementdetail", "element,subelement",
                new QFilter[]{new QFilter("subelement", "in", subElementIds)})) {
            subElement2ElementMap.put(detail.getLong("subelement"), detail.getLong("element"));
        }
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject costAccount : QueryServiceHelper.query("cal_bd_costaccount", "id",
                new QFilter[]{new QFilter("calpolicy.calbycostelement", "=", Boolean.TRUE)})) {
            costAccountIds.add(costAccount.getLong("id"));
        }
        // With no cost-element accounts, no opening bill is loaded or saved.
        if (costAccountIds.isEmpty()) {
            return;
        }
        // Only the opening bills of those accounts are loaded, with just the sub-entry fields
        // needed for the comparison.
        DynamicObject[] initBills = BusinessDataServiceHelper.load("cal_initbill",
                "costaccount,entryentity.subentryentity.costelement,entryentity.subentryentity.costsubelement",
                new QFilter[]{new QFilter("costaccount", "in", costAccountIds)});
        List<DynamicObject> changedBills = new ArrayList<>(16);
        for (DynamicObject initBill : initBills) {
            boolean changed = false;
            for (DynamicObject entry : initBill.getDynamicObjectCollection("entryentity")) {
                DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
                // Presence is checked per entry, so one entry may get a row that another entry
                // already has.
                Set<Long> existSubElementIds = new HashSet<>(16);
                for (DynamicObject subEntry : subEntries) {
                    existSubElementIds.add(subEntry.getLong("costsubelement_id"));
                }
                // Example: an entry holding sub-elements 5 and 7, with the unsynced set {5, 9},
                // gets a new row for 9 only.
                for (Long subElementId : subElementIds) {
                    if (existSubElementIds.contains(subElementId)) {
                        continue;
                    }
                    DynamicObject subEntry = subEntries.addNew();
                    subEntry.set("costsubelement_id", subElementId);
                    Long elementId = subElement2ElementMap.get(subElementId);
                    // A sub-element with no element detail row gets a row without a cost element.
                    if (elementId != null) {
                        subEntry.set("costelement_id", elementId);
                    }
                    changed = true;
                }
            }
            // Only bills that gained at least one row are saved.
            if (changed) {
                changedBills.add(initBill);
            }
        }
        // An empty list still reaches save, as an empty array.
        SaveServiceHelper.save(changedBills.toArray(new DynamicObject[0]));
    }
}
