/*
 * Rejects a bill entry when a bill stored in cal_price_provbill or cal_price_revbill, in the same
 * period, already holds an entry with the same material and setting dimensions. validate collects
 * the periods, organizations and cost accounts of the batch. It takes the dimension fields from
 * the combo items of the setdimension field on cal_fallprice_setting, and finds which cost
 * accounts have accountcosttype C. getPeriodDimensionMap loads the stored entries into a map from
 * period to dimension key to bill ids. validateUnqueDimension then builds the same key for each
 * batch entry and reports a clash when another bill owns that key.
 */
package kd.fi.cal.opplugin.validator;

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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 跌价冲回单校验维度
 *
 */
public class FallPriceRevBillDimValidator extends AbstractValidator {
    private static final String entry = "entry";
    private static final String set_dimension = "setdimension";

    @Override
    public void validate() {
        // These sets act as query filters in getPeriodDimensionMap, so a batch that spans several
        // periods, organizations or cost accounts is checked in one pass.
        Set<Long> periodSet = new HashSet<>(dataEntities.length);
        Set<Long> orgSet = new HashSet<>(dataEntities.length);
        Set<Long> costAccountSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity billInfo : dataEntities) {
            DynamicObject bill = billInfo.getDataEntity();
            periodSet.add(bill.getLong("periodid.id"));
            orgSet.add(bill.getLong("org_id"));
            costAccountSet.add(bill.getLong("costaccount_id"));
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cal_fallprice_setting");
        // Each combo item value names an entry field of the bills; the cast expects setdimension
        // to be a multi-select combo on that entity.
        List<ValueMapItem> setDimensions = ((MulComboProp) dataEntityType.getAllFields().get(set_dimension)).getComboItems();
        Set<String> dims = new HashSet<>(setDimensions.size());
        Set<String> entryDims = new HashSet<>(setDimensions.size());
        String fieldValue = "";
        for (ValueMapItem dim : setDimensions) {
            fieldValue = dim.getValue();
            // An item with the value x is not a dimension, so it is left out of both the query and
            // the key.
            if ("x".equals(fieldValue)) {
                continue;
            }
            dims.add(fieldValue);
            // The select text aliases each entry field to its bare name: a value v gives "entry.v
            // as v", so rows are read back by the same names that dims holds.
            entryDims.add(entry.concat(".") + fieldValue + " as " + fieldValue);
        }

        //按利润中心核算的成本账簿集合
        Set<Object> profitCenterAcctIds = new HashSet<>(4);
        Set<Object> acctIds = new HashSet<>(4);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject acctDyc = bill.getDynamicObject("costaccount");
            if (acctDyc == null) {
                continue;
            }
            acctIds.add(acctDyc.getPkValue());
        }
        if (!acctIds.isEmpty()) {
            // Only accounts whose accountcosttype is C come back; for those accounts the profit
            // center is added to the key, both in the query and in the in-memory check.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id",
                new QFilter[]{
                    new QFilter("id", "in", acctIds)
                    , new QFilter("accountcosttype", "=", "C")},
                null)) {
                for (Row row : ds) {
                    profitCenterAcctIds.add(row.getLong("id"));
                }
            }
        }
        //<期间ID，字段组:字段Set<id>>
        Map<Long, Map<String, Set<Object>>> periodDimensionMap = getPeriodDimensionMap(periodSet, dims, entryDims, orgSet, costAccountSet, profitCenterAcctIds);
        // The map is filled from stored bills first, and the batch entries are then added to it,
        // so these two calls must run in this order.
        validateUnqueDimension(periodDimensionMap, dims, profitCenterAcctIds);
    }

    //<期间ID，字段组:字段Set<id>>
    private Map<Long, Map<String, Set<Object>>> getPeriodDimensionMap(Set<Long> periodSet, Set<String> dims, Set<String> entryDims
        , Set<Long> orgSet, Set<Long> costAccountSet, Set<Object> profitCenterAcctIds) {
        // A copy, so that adding the profit center column leaves the caller's entryDims unchanged.
        Set<String> queryEntryDims = new HashSet<>(entryDims);
        if (!profitCenterAcctIds.isEmpty()) {
            queryEntryDims.add("entry.profitcenter as profitcenter");
        }
        String entryDimSelects = StringUtils.join(queryEntryDims.toArray(new String[0]), ",");
        Map<Long, Map<String, Set<Object>>> periodDimensionMap = new HashMap<>(periodSet.size());
        //查询当前期间下计提单和冲回单的物料/物料分类+设置维度
        QFilter qFilter = new QFilter("periodid", "in", periodSet);
        // The filter sets mix values from every batch bill, but each key still carries its own
        // row's org and cost account, so the looser filter does not merge bills.
        if (!orgSet.isEmpty()) {
            qFilter.and("org", "in", orgSet);
        }
        if (!costAccountSet.isEmpty()) {
            qFilter.and("costaccount", "in", costAccountSet);
        }
        String field
            = "id,org,costaccount,periodid.id as periodid,entry.materialgroup.id as materialgroup,entry.invagefrom as invagefrom,entry.invageto as invageto,entry.expirydatefrom expirydatefrom,entry.expirydateto expirydateto,entry.material.id as material,"
            + entryDimSelects;
        // Both bill types are read with the same columns and the same filter, so union can stack
        // them into one row stream.
        try (
            DataSet provDataSet = QueryServiceHelper.queryDataSet(this.getClass() + "getPeriodDimensionMap(A)", "cal_price_provbill", field, qFilter.toArray(), null);
            DataSet revDataSet = QueryServiceHelper.queryDataSet(this.getClass() + "getPeriodDimensionMap(B)", "cal_price_revbill", field, qFilter.toArray(), null);
            DataSet allDataSet = provDataSet.union(revDataSet);
        ) {
            //组装自己的维度
            StringBuilder valueBuilder = new StringBuilder();
            long org = 0L;
            long costAccount = 0L;
            long periodid = 0L;
            long material = 0L;
            int invagefrom = 0;
            int invageto = 0;
            for (Row row : allDataSet) {
                // A stored bill whose entries were all dropped gives one row with empty entry columns.
                if (row.getInteger("invagefrom") == null) {
                    continue;
                }
                valueBuilder.setLength(0);
                org = row.getLong("org");
                costAccount = row.getLong("costaccount");
                periodid = row.getLong("periodid");
                material = row.getLong("material");
                invagefrom = row.getInteger("invagefrom");
                invageto = row.getInteger("invageto");
                final int expiryDateFrom = row.getInteger("expirydatefrom");
                final int expiryDateTo = row.getInteger("expirydateto");

                // Key layout: org, cost account, material, invagefrom, invageto, expirydatefrom
                // and expirydateto, then each dimension value, then the profit center for C
                // accounts, each followed by a comma. For example, 100, 200, 300, 0, 30, 0, 0 and
                // one dimension value 5 give "100,200,300,0,30,0,0,5,".
                valueBuilder.append(org).append(',').append(costAccount).append(',').append(material).append(',').append(invagefrom)
                    .append(',').append(invageto).append(',').append(expiryDateFrom).append(',').append(expiryDateTo).append(',');
                // dims is one unmodified HashSet, and validateUnqueDimension walks the same
                // instance, so both keys list the dimensions in the same order.
                for (String dim : dims) {
                    valueBuilder.append(row.get(dim));
                    valueBuilder.append(',');
                }

                if (profitCenterAcctIds.contains(costAccount)) {
                    valueBuilder.append(row.get("profitcenter"));
                    valueBuilder.append(',');
                }
                periodDimensionMap.putIfAbsent(periodid, new HashMap<>(16));
                Map<String, Set<Object>> stringSetMap = periodDimensionMap.get(periodid);
                Set<Object> ids = stringSetMap.computeIfAbsent(valueBuilder.toString(), k -> new HashSet<>(16));
                ids.add(row.getLong("id"));
            }
        }
        return periodDimensionMap;
    }

    /**
     * Gives the text used in the key: null becomes 0, a referenced object becomes its primary key,
     * and any other value its toString; so an empty field and a field holding 0 both give "0".
     */
    private String getFieldValue(DynamicObject o, String field) {
        Object value = null;
        value = o.get(field);
        if (value == null) {
            return "0";
        }
        if (value instanceof DynamicObject) {
            o = (DynamicObject) value;
            return o.getPkValue().toString();
        } else {
            return value.toString();
        }
    }

    /**
     * Builds each batch entry's key the same way as getPeriodDimensionMap and looks it up under
     * the bill's period.
     */
    private void validateUnqueDimension(Map<Long, Map<String, Set<Object>>> periodDimensionMap, Set<String> dims, Set<Object> profitCenterAcctIds) {
        long org = 0L;
        long costAccount = 0L;
        long periodid = 0L;
        long material = 0L;
        int invagefrom = 0;
        int invageto = 0;
        StringBuilder sBuilder = new StringBuilder();
        String sbString = "";
        for (ExtendedDataEntity billInfo : dataEntities) {
            DynamicObject bill = billInfo.getDataEntity();
            periodid = bill.getLong("periodid.id");
            org = bill.getLong("org_id");
            costAccount = bill.getLong("costaccount_id");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entry);
            // A stored bill is identified by its primary key, so when it is saved again it finds
            // its own earlier rows and is not reported against itself.
            Object id = bill.getPkValue();
            for (DynamicObject entryInfo : entrys) {
                sBuilder.setLength(0);
                material = entryInfo.getLong("material.id");
                invagefrom = entryInfo.getInt("invagefrom");
                invageto = entryInfo.getInt("invageto");
                final int expiryDateFrom = entryInfo.getInt("expirydatefrom");
                final int expiryDateTo = entryInfo.getInt("expirydateto");

                sBuilder.append(org).append(',').append(costAccount).append(',').append(material).append(',').append(invagefrom)
                    .append(',').append(invageto).append(',').append(expiryDateFrom).append(',').append(expiryDateTo).append(',');

                for (String dim : dims) {
                    sBuilder.append(getFieldValue(entryInfo, dim));
                    sBuilder.append(',');
                }
                if (profitCenterAcctIds.contains(costAccount)) {
                    sBuilder.append(getFieldValue(entryInfo, "profitcenter"));
                    sBuilder.append(',');
                }

                sbString = sBuilder.toString();
                periodDimensionMap.putIfAbsent(periodid, new HashMap<>(16));
                Map<String, Set<Object>> stringSetMap = periodDimensionMap.get(periodid);
                Set<Object> existIds = stringSetMap.computeIfAbsent(sbString, k -> new HashSet<>(16));
                // A bill that was not loaded from the database is tracked by its index in the
                // batch instead of its primary key.
                if (!bill.getDataEntityState().getFromDatabase()) {
                    id = billInfo.getDataEntityIndex();
                }
                // A key owned only by this bill passes, so a key repeated inside one bill is
                // accepted. Any other owner, whether stored or earlier in the batch, counts as a
                // clash.
                boolean onlySelf = existIds.size() == 1 && existIds.contains(id);
                if (!onlySelf && !existIds.isEmpty()) {
                    // The message is added once for each clashing entry, and the id is not
                    // recorded in that case.
                    addErrorMessage(billInfo, ResManager.loadKDString("当期的计提单和冲回单中存在相同的物料/物料分类+设置维度。", "FallPriceRevBillDimValidator_0", "fi-cal-opplugin"));
                } else {
                    existIds.add(id);
                }
            }
        }
    }

}
