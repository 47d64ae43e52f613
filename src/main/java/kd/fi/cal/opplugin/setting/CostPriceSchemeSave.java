/*
 * Save plugin for cost price schemes. Two validators run first; then, on the save key only, each
 * entry row of each scheme is checked and rewritten inside the transaction. Two lookups are loaded
 * beforehand, from a fixed price library record and a fixed cost price record, mapping each price
 * number to a name and a business object. Each row's source and target price lists are trimmed of
 * edge commas, checked against these maps, and written back with display names built from them.
 * The first failing row throws a business exception, which stops the save. The maps are instance
 * fields filled by doBefore, so both create methods must run before the row loop.
 */
package kd.fi.cal.opplugin.setting;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.opplugin.validator.CostPriceRangeSaveValidator;
import kd.fi.cal.opplugin.validator.CostPriceSchemeSaveValidator;

/**
 * 计算取成本/调整参考成本方案插件
 */
public class CostPriceSchemeSave extends AbstractOperationServicePlugIn {
    /**
     * 单价类别库数据ID
     */
    private static final long PRICELIB_PAGEID = 747819409392815104L;
    /**
     * 成本价类别数据ID
     */
    private static final long COSTPRICE_PAGEID = 752057291171328000L;

    /**
     * Price number to name and price number to business object from the price library; filled by
     * createPriceLibMap.
     */
    private Map<String, String> priceNameMap = new HashMap<>(64);
    private Map<String, String> priceEntityMap = new HashMap<>(64);
    /**
     * Same two mappings for cost price categories; filled by createCostPriceMap.
     */
    private Map<String, String> costPriceNameMap = new HashMap<>(16);
    private Map<String, String> costPriceEntityMap = new HashMap<>(16);
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostPriceSchemeSaveValidator());
        e.addValidator(new CostPriceRangeSaveValidator());
    }
    /**
     *保存时的处理逻辑
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);
        String key= e.getOperationKey();
        // Other operation keys skip the row checks and rewriting.
        if("save".equals(key)){
            doBefore(e);
        }

    }
    private void doBefore(BeginOperationTransactionArgs e){
        DynamicObject[] dynamicObjects = e.getDataEntities();
        DynamicObject dynamicObject = null;
        createPriceLibMap();
        createCostPriceMap();
        for(int i=0;i<dynamicObjects.length;i++){
            dynamicObject = dynamicObjects[i];
            String priceobject = dynamicObject.getString("priceobject");
            // entityobject must be set; its number selects the manual-entry rule below.
            String entityobject =  dynamicObject.getDynamicObject("entityobject").getString("number");
            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
            // One-based row number shown in error messages.
            int rowIndex = 0;
            for(DynamicObject entryrow :entrys){
                //校验时填充名称
                rowIndex++;
                String srcprice = entryrow.getString("srcprice");
                String destprice = entryrow.getString("destprice");
                String costprice = entryrow.getString("costprice");
                srcprice = trimComma(srcprice);
                destprice = trimComma(destprice);
                // The manual-entry cost price is not allowed when the scheme applies to the
                // inbound summary calculation object.
                if ("cal_in_calculate".equals(entityobject) && "YS-SGLR-001".equals(costprice)) {
                    String msg = String.format(ResManager.loadKDString("适用对象是入库汇总核算时，分录第%1$s行所选择成本价类别不能选择手工录入。", "CostPriceSchemeSave_6", "fi-cal-opplugin", new Object[0]), rowIndex);
                    throw new KDBizException(msg);
                }
                //校验适用单据单价类别，和成本价类别的业务单据是否相同
                String entityObject = costPriceEntityMap.get(costprice);
                // A cost price with no business object in the map, or an empty source list, skips
                // all source checks.
                if(StringUtils.isNotEmpty(entityObject)&&StringUtils.isNotEmpty(srcprice)){
                    String[] srcPrices =srcprice.split(",");
                    for(String s:srcPrices){
                        // Each source price must map to the cost price's business object; a number
                        // missing from the map gives null and fails.
                        if(!entityObject.equals(priceEntityMap.get(s))){
                            String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行所选择单价类别的业务对象需要和对应成本价类别的业务对象相同。", "CostPriceSchemeSave_7", "fi-cal-opplugin", new Object[0]), rowIndex);
                            throw new KDBizException(errorMsg);
                        }
                    }
                    //校验单价类别个数：不能超过10个
                    if(srcPrices.length>10){
                        String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行所选择单价类别的个数不能超过10个。", "CostPriceSchemeSave_4", "fi-cal-opplugin", new Object[0]), rowIndex);
                        throw new KDBizException(errorMsg);
                    }
                    //组织间交易/外部单据取成本价时，适用单据单价类别只能选一个
                    if((srcPrices.length!=1) && ("G".equals(priceobject)||"J".equals(priceobject))){
                        String errorMsg = String.format(ResManager.loadKDString("取价对象是组织间交易/外部单据取成本价时，分录第%1$s行所选择单价类别只能单选。", "CostPriceSchemeSave_8", "fi-cal-opplugin", new Object[0]), rowIndex);
                        throw new KDBizException(errorMsg);
                    }

                }

                if(StringUtils.isNotEmpty(destprice)){
                    String[] destprices =destprice.split(",");
                    // The first target price sets the business object that every other target must
                    // share.
                    String priceEntity = priceEntityMap.get(destprices[0]);
                    for(String s:destprices){
                        if(!priceEntity.equals(priceEntityMap.get(s))){
                            String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行所选择的多个目标单价类别的业务对象必须相同。", "CostPriceSchemeSave_9", "fi-cal-opplugin", new Object[0]), rowIndex);
                            throw new KDBizException(errorMsg);
                        }
                    }
                    //校验单价类别个数：不能超过10个
                    if(destprices.length>10){
                        String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行所选择目标单价类别的个数不能超过10个。", "CostPriceSchemeSave_10", "fi-cal-opplugin", new Object[0]), rowIndex);
                        throw new KDBizException(errorMsg);
                    }
                }
                // 组织间交易/外部单据取成本价时，目标单价存默认值
                if ("G".equals(priceobject) || "J".equals(priceobject)) {
                    destprice = "ys-cal-018";
                }
                // 保存去掉两边多余逗号后的值及显示名称
                entryrow.set("srcprice",srcprice);
                entryrow.set("srcdisplay",getDisplayName(srcprice));
                entryrow.set("destprice",destprice);
                entryrow.set("destdisplay",getDisplayName(destprice));
                entryrow.set("costprice",costprice);
                entryrow.set("pricedisplay",getCostPriceDisplayName(costprice));
            }
        }
    }
    /**
     * Joins the names of the comma-separated cost price numbers and skips empty parts; "a,,b"
     * gives "nameA,nameB", and a number missing from the map appends the text null.
     */
    private Object getCostPriceDisplayName(String costprice) {
        StringBuilder displayname = new StringBuilder(32);
        String[] pricesArr = costprice.split(",");
        for(String s:pricesArr){
            if(!StringUtils.isEmpty(s)){
                displayname.append(costPriceNameMap.get(s)).append(',');
            }
        }
        if(displayname.length()>0){
            return displayname.substring(0,displayname.length()-1);
        }
        return "";
    }
    /**
     * 生成成本价类别名称映射关系
     */

    private void createCostPriceMap(){
        // Reads every entry row of one fixed cost price record; each row gives a number, a name
        // and a business object.
        QFilter qpricelib =  new QFilter("id","=",COSTPRICE_PAGEID);
        DynamicObjectCollection prices = QueryServiceHelper.query("cal_costprice", "entry.pricenum,entry.pricename,entry.entityobject", qpricelib.toArray());
        for(DynamicObject price:prices){
            costPriceNameMap.put(price.getString("entry.pricenum"),price.getString("entry.pricename"));
            costPriceEntityMap.put(price.getString("entry.pricenum"),price.getString("entry.entityobject"));
        }
    }
    /**
     * 生成单价类别名称映射关系
     */
    private void createPriceLibMap(){
        QFilter qpricelib = new QFilter("id","=",PRICELIB_PAGEID);
        DynamicObjectCollection prices = QueryServiceHelper.query("cal_pricelib", "entry.pricenum,entry.pricename,entry.entityobject", qpricelib.toArray());
        for(DynamicObject price :prices){
            priceNameMap.put(price.getString("entry.pricenum"),price.getString("entry.pricename"));
            priceEntityMap.put(price.getString("entry.pricenum"),price.getString("entry.entityobject"));
        }
    }

    /**
     * Builds names the same way as getCostPriceDisplayName, but from the price library map; an
     * empty input gives an empty string.
     */
    private String getDisplayName(String prices){
        StringBuilder displayname = new StringBuilder(32);
        String[] pricesArr = prices.split(",");
        for(String s:pricesArr){
            if(!StringUtils.isEmpty(s)){
                displayname.append(priceNameMap.get(s)).append(',');
            }
        }
        if(displayname.length()>0){
            return displayname.substring(0,displayname.length()-1);
        }
        return "";
    }
    /**
     * Removes at most one comma from each end: ",a,b," becomes "a,b" but ",,a" becomes ",a"; null
     * or empty input gives an empty string.
     */
    private String trimComma(String prices){
        if(StringUtils.isEmpty(prices)){
            return "";
        }
        if(prices.startsWith(",")){
            prices = prices.substring(1,prices.length());
        }
        if(prices.endsWith(",")){
            prices = prices.substring(0,prices.length()-1);
        }
        return prices;
    }
}
