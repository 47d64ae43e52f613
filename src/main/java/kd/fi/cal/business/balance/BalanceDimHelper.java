/*
 * Shared helpers read balance dimension values off bill entry rows and turn them into a dimension
 * key string used to group and find records that are kept per dimension. queryEntryRows builds its
 * select list from the configured dimension fields that the bill entity actually has. getKeyCol
 * joins the same configured fields in the same order, and setDims copies them onto a target
 * record. Because all three walk the same dimension list, the keys built by the balance,
 * moving-average and posting code from these rows match the dimension values written onto new
 * records.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 余额维度：从成本调整单、标准成本差异单等核算单据（分录 entryentity、明细 subentryentity）取分录的余额维度值，
 * 拼成维度键（keycol），写到余额、移动平均等按维度记账的记录上
 */
public class BalanceDimHelper {

    public static final String ENTRY = "entryentity";

    /**
     * 单据分录（含维度）查询：每个分录一行，withDetail 时每个明细一行（无明细的分录仍有一行，detailid 为空）。
     * 列：billid, billno, period, entryid, adjustamt, accounttype, 各余额维度 [, detailid, detailamt]
     */
    public static DynamicObjectCollection queryEntryRows(String entity, QFilter filter, boolean withDetail) {
        // Dimensions that the entity lacks are skipped, so the select never names a missing field.
        // Entry-level dimensions are aliased back to the bare name, so callers read every
        // dimension by the same key whether it sits on the header or the entry.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        StringBuilder select = new StringBuilder("id as billid,billno,period,");
        select.append(ENTRY).append(".id as entryid,");
        select.append(ENTRY).append(".adjustamt as adjustamt,");
        select.append(ENTRY).append(".accounttype as accounttype");
        for (String dim : CalBalanceModelHelper.getDimField()) {
            IDataEntityProperty property = type.findProperty(dim);
            if (property == null) {
                continue;
            }
            select.append(',');
            if (property.getParent() instanceof EntryType) {
                select.append(ENTRY).append('.').append(dim).append(" as ");
            }
            select.append(dim);
        }
        // Joining the details gives one row per detail, so callers tell detail rows from
        // detail-less entries by whether detailid is zero.
        if (withDetail) {
            select.append(',').append(ENTRY).append(".subentryentity.id as detailid");
            select.append(',').append(ENTRY).append(".subentryentity.sub_adjustamt as detailamt");
        }
        return QueryServiceHelper.query(entity, select.toString(), new QFilter[] {filter});
    }

    /**
     * 维度键：各余额维度值以 | 连接，空值、0 记为空串
     */
    public static String getKeyCol(DynamicObject row) {
        // Example: with dimensions org, material and lot holding 101, 0 and " A1 ", the key is
        // "101||A1"; a dimension missing from the row also yields an empty segment, so the
        // separator count follows the configured dimension count.
        StringBuilder key = new StringBuilder();
        for (String dim : CalBalanceModelHelper.getDimField()) {
            if (key.length() > 0) {
                key.append('|');
            }
            key.append(valueOf(row, dim));
        }
        return key.toString();
    }

    /**
     * 把分录行的维度值写到按维度记账的记录上（基础资料按主键）
     */
    public static void setDims(DynamicObject target, DynamicObject row) {
        for (String dim : CalBalanceModelHelper.getDimField()) {
            // Only dimensions present on the row are copied; the rest stay unset on the target.
            if (row.containsProperty(dim)) {
                target.set(dim, row.get(dim));
            }
        }
    }

    public static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Each id is converted through its string form, so Long, Integer and numeric String ids give
     * the same Long; nulls are skipped and duplicates collapse, and a non-numeric string throws
     * NumberFormatException.
     */
    public static Set<Long> toLongSet(Collection<?> ids) {
        Set<Long> set = new HashSet<>(ids.size());
        for (Object id : ids) {
            if (id != null) {
                set.add(Long.valueOf(String.valueOf(id)));
            }
        }
        return set;
    }

    private static String valueOf(DynamicObject row, String dim) {
        if (!row.containsProperty(dim)) {
            return "";
        }
        Object value = row.get(dim);
        // Reference values are reduced to their primary key, so the key text does not depend on
        // the loaded object.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Zero is treated like null, so an unset reference id and a missing value produce the same
        // empty segment.
        if (value == null || (value instanceof Number && ((Number) value).longValue() == 0L)) {
            return "";
        }
        // Numbers are rendered through longValue, so an Integer 5 and a Long 5 give the same text.
        return value instanceof Number ? String.valueOf(((Number) value).longValue()) : value.toString().trim();
    }
}
