/*
 * Save validation for the cost accounting setting. For each entity, the validator compares the
 * entity with the stored setting. Group cost mode must be filled when group cost is enabled. The
 * comma-joined allocation standards must fit in 255 characters. Standards dropped from the stored
 * list may not still be used by cost estimate bill expense entries. The validator also sets a
 * default for the calculation group columns when they are empty or hold only commas, which changes
 * the entity being saved. A dividebasis validator is registered after it.
 */
package kd.fi.cal.opplugin.setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.opplugin.validator.CalSettingDividebasisValidator;

public class CalSettingSaveOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				for (ExtendedDataEntity dataEntity : dataEntities) {
					doCheck(dataEntity);
				}
				
			}

			private void doCheck(ExtendedDataEntity dataEntity) {
				// The stored setting supplies the old standards and the entity being saved
				// supplies the new ones.
				DynamicObject setting = CommonSettingHelper.getSettingObj();
				DynamicObject dynamicObject = dataEntity.getDataEntity();
				String newEsstandard = dynamicObject.getString("esstandards");
				String oldEsstandard = setting.getString("esstandards");
				/**成本核算设置修改逻辑
				 * 分摊标准 仍在使用的不可取消
				 */
				Boolean groupcostenable = dynamicObject.getBoolean("groupcostenable");
				String groupcostmodel = dynamicObject.getString("groupcostmodel");
				// The Boolean may be null, so it is checked before unboxing.
				if (groupcostenable!=null&&groupcostenable&&StringUtils.isEmpty(groupcostmodel)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("集团成本核算开启后，集团成本模式不允许为空。", "CalSettingSaveOP_5", "fi-cal-opplugin", new Object[0]));
				}
				if (newEsstandard.length()>255) {
					addErrorMessage(dataEntity, ResManager.loadKDString("分摊标准总长度超长，请取消勾选不必要的分摊标准。", "CalSettingSaveOP_3", "fi-cal-opplugin", new Object[0]));
				}
				if (StringUtils.isNotBlank(oldEsstandard)) {
					String[] oldEsstandards = oldEsstandard.split(",");
					List<String> newEsstandardList = Arrays.asList(newEsstandard.split(","));
					
					// Starts from a condition that is always false so each removed standard can be
					// OR-ed in; with old "a,b" and new "a", the filter matches only b, and with
					// nothing removed it matches no rows.
					QFilter esstandardFilter = QFilter.of("1 <> 1");
					for (String old : oldEsstandards) {
						//找出被取消的老分摊标准，查询是否被成本费用分录使用
						if (!StringUtils.isBlank(old) && !newEsstandardList.contains(old))
							esstandardFilter.or("expenseentity.estimatestandard", "=", old);
					}
					DynamicObjectCollection esstandardCol = QueryServiceHelper.query("cal_costestimatebill", "expenseentity.estimatestandard", new QFilter[] {esstandardFilter}, null);
					if (esstandardCol.size()>0) {
						//修改后的分摊标准不包含原来的分摊标准,判断原来的分摊标准是否已经在成本费用分录使用
						DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costestimatebill", "expenseentity.estimatestandard as estimatestandard", null, null);
						//根据分摊标准去重
						String[] groupByArrs = new String[] {"estimatestandard"};
						List<String> allBillList = new ArrayList<>(32);
						//遍历获取每个分摊标准信息
						try (DataSet groupDataSet = dataSet.groupBy(groupByArrs).finish()) {
							while (groupDataSet.hasNext()) {
								Row row = groupDataSet.next();
								String val = row.getString("estimatestandard");
								allBillList.add(val);
							}
						}
						List<String> loserList = new ArrayList<>();
						//找出已使用但未被选中的分摊标准
						MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costdetail");
						// Only standards that are used and absent from the new list are reported,
						// using the field display names of cal_costdetail; used a, b, c with new a
						// reports the names of b and c.
						for(String s : allBillList) {
							if (!StringUtils.isBlank(s) && !newEsstandardList.contains(s)) {
								String loser = entitytype.getProperty(s).getDisplayName().toString();
								loserList.add(loser);
							}
						}
						if (!loserList.isEmpty()) {
							String loserStr = String.join(",", loserList);
							//不为空 说明这些勾选还在使用不能取消勾选
							String content = String.format(ResManager.loadKDString("分摊标准取消的勾选项仍在使用 ,请保留: %1$s", "CalSettingSaveOP_4", "fi-cal-opplugin", new Object[0]), loserStr);
							addErrorMessage(dataEntity,  content);
						}
					}
				}
				//未设置核算维度时 使用默认核算维度
				String calgroupcols = dataEntity.getDataEntity().get("calgroupcols")==null?"":(String) dataEntity.getDataEntity().get("calgroupcols");
				if(StringUtils.isEmpty(calgroupcols)) {
					// The default keeps the leading-comma form of the stored comma-joined list.
					dynamicObject.set("calgroupcols", ",owner,ownertype,storageorgunit,warehouse");
				}else {
					String[] split = calgroupcols.split(",");
					if(split != null) {
						boolean allEmpty=true;
						for(String s:split) {
							if(!StringUtils.isEmpty(s)) {
								allEmpty=false;
							}
						}
						// A value made only of commas splits into empty or no parts, so allEmpty
						// stays true and the default is applied.
						if(allEmpty) {
							dynamicObject.set("calgroupcols", ",owner,ownertype,storageorgunit,warehouse");
						}else if(",,".equals(calgroupcols)) {
							dynamicObject.set("calgroupcols", ",owner,ownertype,storageorgunit,warehouse");
						}
					}
				}
			}
    		
    	});
        e.addValidator(new CalSettingDividebasisValidator());
    }

}
