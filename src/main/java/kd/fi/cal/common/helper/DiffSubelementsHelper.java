package kd.fi.cal.common.helper;

/**
 * 差异子要素
 */
public class DiffSubelementsHelper {

    /** 参数：启用差异子要素 */
    private static final String ENABLE_DIFF_SUBELEMENT = "enable_diffsubelement";

    public static boolean isEnableDiffSubParam() {
        return CalDbParamServiceHelper.getBoolean(ENABLE_DIFF_SUBELEMENT);
    }
}
