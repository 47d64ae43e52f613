/*
 * Refuses a cost-accounting setting whose calgroupcols list leaves out a division-basis field used
 * by an enabled cost account. One query reads the division-basis strings of all enabled
 * cal_bd_costaccount rows. For each setting, those comma-separated fields, excluding material, are
 * compared with the setting's comma-separated calgroupcols, and all absent fields are reported
 * together in one message.
 */
package kd.fi.cal.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>成本核算设置划分依据校验：启用的成本账簿的划分依据字段（物料除外）必须都在核算维度（calgroupcols）中</p>
 */
public class CalSettingDividebasisValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The query runs once, outside the loop; the same account list is checked against every
        // setting in the batch.
        DynamicObjectCollection accounts = QueryServiceHelper.query("cal_bd_costaccount", "dividebasis.dividebasis",
                new QFilter("enable", "=", Boolean.TRUE).toArray());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String calgroupcols = dataEntity.getDataEntity().getString("calgroupcols");
            // A null calgroupcols counts as empty, so every non-material field of the enabled
            // accounts is reported.
            List<String> groupCols = Arrays.asList(calgroupcols == null ? new String[0] : calgroupcols.split(","));
            List<String> missing = new ArrayList<>();
            for (DynamicObject acct : accounts) {
                String dividebasis = acct.getString("dividebasis.dividebasis");
                if (StringUtils.isEmpty(dividebasis)) {
                    continue;
                }
                // Fields are compared exactly as written, without trimming. For example,
                // dividebasis "material,warehouse,lot" with calgroupcols "warehouse" reports lot
                // only, and the missing.contains check lists a field once even when several
                // accounts use it.
                for (String field : dividebasis.split(",")) {
                    if (!StringUtils.isEmpty(field) && !"material".equals(field) && !groupCols.contains(field)
                            && !missing.contains(field)) {
                        missing.add(field);
                    }
                }
            }
            if (!missing.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算维度必须包含已启用成本账簿划分依据的字段：%1$s。",
                        "CalSettingDividebasisValidator_0", "fi-cal-opplugin", new Object[0]), String.join(",", missing)));
            }
        }
    }
}
