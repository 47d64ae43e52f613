/*
 * Writes stop or resume sync flags to cal_stopsyncsetting as one record per combination of
 * accounting org, cost account, bill entity, storage org and material, with 0 or an empty string
 * where a dimension is left open. modifySetting loads the existing records of the given orgs and
 * keys them with getKey, then walks the cross product of the inputs, updating a matching record or
 * creating a new one, and saves them all in one call.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务单据停止同步设置：按核算组织（及账簿、单据、库存组织、物料）记录停止或恢复同步
 */
public class StopSyncSettingModifyHelper {

    private static final String ENTITY = "cal_stopsyncsetting";

    private static final String FIELDS = "calorg,costaccount,bizbillentity,storageorgunit,material,isstopsync,modifytime";

    /**
     * 修改停止同步设置。账簿、库存组织、物料为空时表示全部；单据为空时表示全部业务单据。
     *
     * @param calOrgIds 核算组织
     * @param costAccountIds 成本账簿
     * @param bizBillEntity 业务单据实体
     * @param storageOrgIds 库存组织
     * @param materialIds 物料
     * @param isStopSync true 停止同步，false 恢复同步
     * @param time 修改时间
     */
    public void modifySetting(Set<Long> calOrgIds, Set<Long> costAccountIds, String bizBillEntity,
                              Set<Long> storageOrgIds, Set<Long> materialIds, boolean isStopSync, Date time) {
        // No org means nothing to write, so the method returns without saving.
        if (calOrgIds == null || calOrgIds.isEmpty()) {
            return;
        }
        // A null entity becomes an empty string, which getKey also uses for a null stored value,
        // so both meet on the same key.
        String billEntity = bizBillEntity == null ? "" : bizBillEntity;
        Map<String, DynamicObject> settingMap = new HashMap<>(16);
        QFilter filter = new QFilter("calorg", "in", calOrgIds);
        // Every record under these orgs is keyed, whatever its account, entity, storage org or
        // material, so an existing combination is updated rather than created twice.
        for (DynamicObject setting : BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray())) {
            String key = getKey(setting.getLong("calorg_id"), setting.getLong("costaccount_id"),
                    setting.getString("bizbillentity"), setting.getLong("storageorgunit_id"), setting.getLong("material_id"));
            settingMap.put(key, setting);
        }
        List<DynamicObject> saveSettings = new ArrayList<>(16);
        for (Long calOrgId : calOrgIds) {
            // The loops make one record per combination; for example 2 orgs, no accounts, 3
            // storage orgs and no materials give 2 × 1 × 3 × 1 = 6 records, each with 0 for
            // account and material.
            for (Long costAccountId : allIfEmpty(costAccountIds)) {
                for (Long storageOrgId : allIfEmpty(storageOrgIds)) {
                    for (Long materialId : allIfEmpty(materialIds)) {
                        String key = getKey(calOrgId, costAccountId, billEntity, storageOrgId, materialId);
                        DynamicObject setting = settingMap.get(key);
                        if (setting == null) {
                            setting = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                            setting.set("calorg_id", calOrgId);
                            setting.set("costaccount_id", costAccountId);
                            setting.set("bizbillentity", billEntity);
                            setting.set("storageorgunit_id", storageOrgId);
                            setting.set("material_id", materialId);
                            settingMap.put(key, setting);
                        }
                        // Open dimensions are not expanded, so setting with no materials writes
                        // only the material-0 record and leaves any record for a specific material
                        // unchanged.
                        setting.set("isstopsync", isStopSync);
                        setting.set("modifytime", time);
                        saveSettings.add(setting);
                    }
                }
            }
        }
        // All touched records are saved in one call, including those whose flag did not change,
        // each with the new modify time.
        SaveServiceHelper.save(saveSettings.toArray(new DynamicObject[0]));
    }

    /**
     * 空集合表示全部，记为0
     */
    private static Set<Long> allIfEmpty(Set<Long> ids) {
        // 0L is the value an empty id field reads as in loaded records, so open dimensions match
        // stored records on key.
        return ids == null || ids.isEmpty() ? Collections.singleton(0L) : ids;
    }

    private static String getKey(long calOrgId, long costAccountId, String billEntity, long storageOrgId, long materialId) {
        // Fields are joined with '#'; for example org 1, account 0, no entity, storage org 5 and
        // material 0 give '1#0##5#0'.
        return calOrgId + "#" + costAccountId + "#" + (billEntity == null ? "" : billEntity) + "#" + storageOrgId + "#" + materialId;
    }
}
