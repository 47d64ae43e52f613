/*
 * Holds the property keys, status codes, entity key and operation keys used by the reference cost
 * bill's operation plugins and submit validator, so that field lists, queries and filters in this
 * package all use the same names. Callers join the entry and sub-entry keys with "." to build
 * property paths such as "entryentity.material". The two status codes select submitted or audited
 * bills when the validator searches other bills for conflicts. The class is final, package-private
 * and has a private constructor, so it serves only as a namespace inside this package.
 */
package kd.fi.cal.opplugin.referencecost;

/**
 * 参考成本单常量类
 * 统一管理参考成本单相关的字段名称、状态值、操作类型等常量
 */
final class ReferenceCostConstants {

    /**
     * Private so that this constant holder is never instantiated.
     */
    private ReferenceCostConstants() {
    }

    // ==================== 表头字段 ====================

    /** 单据编码 */
    static final String FIELD_CODE = "number";

    /** 单据名称 */
    static final String FIELD_NAME = "name";

    /** 核算组织 */
    static final String FIELD_CAL_ORG = "calorg";

    /** 成本账户 */
    static final String FIELD_COST_ACCOUNT = "costaccount";

    /** 单据状态 */
    static final String FIELD_DATA_STATUS = "status";

    // ==================== 分录字段 ====================

    /** 分录实体 */
    static final String ENTRY_ENTITY = "entryentity";

    /** 物料 */
    static final String ENTRY_MATERIAL = "material";

    /** 单价 */
    static final String ENTRY_UNIT_PRICE = "unitprice";

    /** 单价生效日期 */
    static final String ENTRY_EFFECT_DATE = "effectdate";

    // ==================== 子分录字段 ====================

    /** 子分录实体（成本要素明细） */
    static final String SUB_ENTRY_ENTITY = "subentryentity";

    /** 成本子要素 */
    static final String SUB_ENTRY_COST_SUB_ELEMENT = "costsubelement";

    /** 子要素明细单价 */
    static final String SUB_ENTRY_UNIT_PRICE = "e_unitprice";

    // ==================== 数据状态值 ====================

    /** 已提交 */
    static final String STATUS_SUBMITTED = "B";

    /** 已审核 */
    static final String STATUS_AUDITED = "C";

    // ==================== 实体标识 ====================

    /** 参考成本单实体标识 */
    static final String ENTITY_REFERENCE_COST = "cal_referencecost";

    // ==================== 操作标识 ====================

    /** 保存操作 */
    static final String OP_SAVE = "save";

    /** 提交操作 */
    static final String OP_SUBMIT = "submit";
}
