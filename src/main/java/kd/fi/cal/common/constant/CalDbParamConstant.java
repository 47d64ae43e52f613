/*
 * Holds the string keys of the module parameters. Each value is its constant's name in lower case,
 * and the constants are sorted alphabetically, so a new key should follow both patterns.
 * AcctGroupModelHelper, for example, reads BIZGROUP_MODEL as a boolean through
 * CalDbParamServiceHelper.
 */
package kd.fi.cal.common.constant;

/**
 * 核算模块参数的键（cal_dbparam 记录的编码）
 */
public final class CalDbParamConstant {
    public static final String ACCOUNTRANGE_ENABLE = "accountrange_enable";
    public static final String ACCOUNTRANGE_NEWUSER = "accountrange_newuser";
    public static final String ALLOW_CURRENT_PERIOD_PRICE_REV = "allow_current_period_price_rev";
    /**
     * Read as a boolean to tell whether the new bill group model is on.
     */
    public static final String BIZGROUP_MODEL = "bizgroup_model";
    public static final String CAL_BAL_DATA_COMPRESSION = "cal_bal_data_compression";
    public static final String CAL_SUBELEMENT_OPENABLE = "cal_subelement_openable";
    public static final String CAL_TASK_TYPE = "cal_task_type";
    public static final String ENABLE_CALUNIT = "enable_calunit";
    public static final String ENTRY_SPLIT_INTIME_CAL = "entry_split_intime_cal";
    public static final String EXCECOST_QUERY_ASYNC = "excecost_query_async";
    public static final String EXCECOST_QUERY_RETRYSECOND = "excecost_query_retrysecond";
    public static final String EXCECOST_QUERY_RETRYTIME = "excecost_query_retrytime";
    public static final String HISPERI_TOCURENTPERI_VOUCHER = "hisperi_tocurentperi_voucher";
    public static final String PRICE_PROVBIL_CHECK_DIMENSION = "price_provbil_check_dimension";
    public static final String PRICE_REVBIL_CHECK_DIMENSION = "price_revbil_check_dimension";
    public static final String PURWRITEOFF_UPDATE_HISDATA = "purwriteoff_update_hisdata";
    public static final String QUERY_IN_SPRITSIZE = "query_in_spritsize";
    public static final String QUERY_PUR_BOOKDATE_MODEL = "query_pur_bookdate_model";
    public static final String SYNC_SUBELEMENT_CHECKFLAG = "sync_subelement_checkflag";
    public static final String VOUCHER_INV_BILLSTATUS = "voucher_inv_billstatus";
    public static final String VOUCHER_MODIFYTIME = "voucher_modifytime";

    /**
     * The private constructor blocks instances; the class only holds constants.
     */
    private CalDbParamConstant() {
    }
}
