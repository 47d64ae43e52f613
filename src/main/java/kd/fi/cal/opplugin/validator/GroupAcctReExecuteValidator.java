/*
 * Checks a batch of records, each pairing a legal cost account with a group cost account, before
 * they are executed again; all lookups are made once for the whole batch. The legal account must
 * have finished initialization, and its current period must begin after the book date. The group
 * account must have a current period that does not begin after the book date.
 */
package kd.fi.cal.opplugin.validator;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cal.business.groupacct.GroupAcctGenChecker;
import kd.fi.cal.common.helper.PeriodHelper;

public class GroupAcctReExecuteValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Only legal accounts are tested for initialization, but both kinds need names and current
        // periods, so they share one id set.
        Set<Long> mainAcctIds = new HashSet<>(16);
        Set<Long> allAcctIds = new HashSet<>(16);

        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject logDyc = entity.getDataEntity();
            mainAcctIds.add(logDyc.getLong("legalcostaccount_id"));
            allAcctIds.add(logDyc.getLong("legalcostaccount_id"));
            allAcctIds.add(logDyc.getLong("groupcostacctount_id"));
        }

        GroupAcctGenChecker groupAcctGenChecker = new GroupAcctGenChecker();
        Set<Long> unInitAcctIds = groupAcctGenChecker.checkIsInit(mainAcctIds);
        Map<Long, DynamicObject> costAcctIdDycMap = groupAcctGenChecker.getCostAcctIdDycMap(allAcctIds);
        Map<Long, DynamicObject> acctIdPeriodDycMap = PeriodHelper.getCurrentPeriods(allAcctIds);

        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject logDyc = entity.getDataEntity();
            long mainAcctId = logDyc.getLong("legalcostaccount_id");
            long groupAcctId = logDyc.getLong("groupcostacctount_id");
            DynamicObject mainAcctDyc = costAcctIdDycMap.get(mainAcctId);
            DynamicObject groupAcctDyc = costAcctIdDycMap.get(groupAcctId);
            Date bookDate = logDyc.getDate("bookdate");

            if (unInitAcctIds.contains(mainAcctId)) {
                this.addErrorMessage(entity, groupAcctGenChecker.getUnInitMsg(mainAcctDyc.getString("name")));
            } else {
                DynamicObject periodDyc = acctIdPeriodDycMap.get(mainAcctId);
                Date mainAcctBeginDate = periodDyc.getDate("begindate");
                // The book date counts as settled only when the legal account's current period
                // begins later than it; a period that begins on the book date itself fails.
                boolean isSettle = mainAcctBeginDate.after(bookDate);
                if (!isSettle) {
                    this.addErrorMessage(entity, groupAcctGenChecker.getUnSettleMsg(mainAcctDyc.getString("name")));
                } else {
                    DynamicObject groupPeriodDyc = acctIdPeriodDycMap.get(groupAcctId);
                    // A group account with no current period is reported with the not-initialized
                    // message.
                    if (groupPeriodDyc == null) {
                        this.addErrorMessage(entity, groupAcctGenChecker.getUnInitMsg(groupAcctDyc.getString("name")));
                    } else {
                        Date groupAcctBeginDate = groupPeriodDyc.getDate("begindate");
                        // A book date earlier than the start of the group account's current period
                        // is reported with the settled message.
                        if (bookDate.before(groupAcctBeginDate)) {
                            this.addErrorMessage(entity, groupAcctGenChecker.getSettleMsg(groupAcctDyc.getString("name")));
                        }
                    }
                }
            }
        }
    }
}
