/*
 * Save-operation plugin for data check items. Its validator checks each item according to its
 * check mode. Mode A is a rule built from a business object, a serialized filter and message
 * fields; it is test-run as a query that returns no rows. Mode B names a plugin class, which is
 * loaded and instantiated to prove it exists and is an IDataCheck. Inside the transaction, mode A
 * items are then pointed at the shared custom check class unless they are preset with their own
 * plugin. getCustomQfilter and getCustomSelectFields turn the stored filter and field list into
 * the query that the mode A test uses.
 */
package kd.fi.cal.opplugin.datacheck;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.datacheck.item.IDataCheck;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * desc: 检查项保存插件
 */
public class DataCheckItemSavePlugin extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(DataCheckItemSavePlugin.class);
    private static final String CHECKMODE = "checkmode";
    private static final String BIZOBJECT = "bizobject";
    private static final String CUSTOMFILTERTEXT = "customfiltertext";
    private static final String CUSTOMFILTER = "customfilter_tag";
    private static final String PLUGIN = "plugin";
    private static final String EXPMSGFIELDS = "expmsgfields";
    /**
     * Class written into the plugin field of mode A items by beginOperationTransaction, so every
     * such item is run through one generic checker.
     */
    private static final String CUSTOMPLUGIN = "kd.fi.cal.business.datacheck.item.CustomDataCheck";

    /**
     * These fields are loaded for both the validator and beginOperationTransaction; the validator
     * reads all of them except the filter text.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add(CHECKMODE);
        e.getFieldKeys().add(BIZOBJECT);
        e.getFieldKeys().add(CUSTOMFILTERTEXT);
        e.getFieldKeys().add(CUSTOMFILTER);
        e.getFieldKeys().add(PLUGIN);
        e.getFieldKeys().add(EXPMSGFIELDS);
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] checkItems = this.getDataEntities();

                // Errors are added per item and do not stop the loop, so one item can collect
                // several messages and the other items are still checked.
                for (ExtendedDataEntity checkItem : checkItems) {
                    DynamicObject item = checkItem.getDataEntity();
                    String checkMode = item.getString(DataCheckItemSavePlugin.CHECKMODE);

                    String expMsgFields;
                    MainEntityType entityType;
                    String selectFields;
                    QFilter q;
                    DataSet dataSet;
                    // Modes other than A and B are saved without any check.
                    switch (checkMode) {
                        case "A":
                            DynamicObject bizObject = item.getDynamicObject(DataCheckItemSavePlugin.BIZOBJECT);
                            if (bizObject == null) {
                                this.addErrorMessage(checkItem, ResManager.loadKDString("请输入业务对象。", "DataCheckItemSavePlugin_0", "fi-cal-opplugin", new Object[0]));
                            }

                            // The filter is read from the tag field, which holds the CRCondition
                            // JSON that getCustomQfilter parses, not from the display text.
                            String filterText = item.getString(DataCheckItemSavePlugin.CUSTOMFILTER);
                            if (filterText == null || "".equals(filterText)) {
                                this.addErrorMessage(checkItem, ResManager.loadKDString("请输入过滤条件。", "DataCheckItemSavePlugin_1", "fi-cal-opplugin", new Object[0]));
                            }

                            expMsgFields = item.getString(DataCheckItemSavePlugin.EXPMSGFIELDS);
                            if (expMsgFields == null || "".equals(expMsgFields)) {
                                this.addErrorMessage(checkItem, ResManager.loadKDString("请输入异常内容描述。", "DataCheckItemSavePlugin_2", "fi-cal-opplugin", new Object[0]));
                            }

                            // The limit applies to the raw comma-separated string, commas
                            // included, not to the number of fields.
                            if (expMsgFields != null && expMsgFields.length() > 250) {
                                this.addErrorMessage(checkItem, ResManager.loadKDString("异常内容描述选择过多，请按需勾选。", "DataCheckItemSavePlugin_6", "fi-cal-opplugin", new Object[0]));
                            }

                            try {
                                // 用恒假条件试执行一次查询，校验过滤条件与字段配置是否有效
                                if (filterText != null && !"".equals(filterText)) {
                                    entityType = MetadataServiceHelper.getDataEntityType(item.getDynamicObject(DataCheckItemSavePlugin.BIZOBJECT).getString("number"));
                                    // Building the select list here also tests the message fields:
                                    // a field key that does not resolve makes the query fail, and
                                    // that is reported below.
                                    selectFields = DataCheckItemSavePlugin.this.getCustomSelectFields(item, entityType);
                                    q = QFilter.of("1 != 1", new Object[0]);
                                    q.and(DataCheckItemSavePlugin.this.getCustomQfilter(item, entityType));
                                    dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityType.getName(), selectFields, q.toArray(), null);
                                    // The data set is closed at once; it exists only to prove the
                                    // query could be built and run.
                                    dataSet.close();
                                }
                            } catch (Exception ex) {
                                // Any failure, whether JSON parsing, filter building or the query,
                                // produces the same generic message; the cause goes only to the
                                // log.
                                this.addErrorMessage(checkItem, ResManager.loadKDString("过滤条件配置有误，请检查后重新输入。", "DataCheckItemSavePlugin_5", "fi-cal-opplugin", new Object[0]));
                                WriteLogHelper.writeErrorLog(DataCheckItemSavePlugin.logger, "DataCheckItemSavePlugin-onAddValidators1", ex);
                            }
                            break;
                        case "B":
                            String plugin = item.getString("plugin");
                            if (plugin == null || "".equals(plugin)) {
                                this.addErrorMessage(checkItem, ResManager.loadKDString("插件不能为空", "DataCheckItemSavePlugin_3", "fi-cal-opplugin", new Object[0]));
                                // With no class name there is nothing to load, so the item skips
                                // straight to the next one.
                                continue;
                            }

                            try {
                                Class<?> clazz = Class.forName(plugin);
                                // The instance is discarded. A class that does not implement
                                // IDataCheck fails this cast with a ClassCastException, which the
                                // Throwable branch reports using the exception's own message.
                                IDataCheck check = (IDataCheck)clazz.newInstance();
                            } catch (ClassNotFoundException ex) {
                                this.addErrorMessage(checkItem, ResManager.loadKDString("您配置的插件不存在,请检查后重新输入。", "DataCheckItemSavePlugin_4", "fi-cal-opplugin", new Object[0]));
                                WriteLogHelper.writeErrorLog(DataCheckItemSavePlugin.logger, "DataCheckItemSavePlugin-onAddValidators2", ex);
                            } catch (Throwable ex) {
                                this.addErrorMessage(checkItem, ex.getMessage());
                                WriteLogHelper.writeErrorLog(DataCheckItemSavePlugin.logger, "DataCheckItemSavePlugin-onAddValidators3", ex);
                            }
                            break;
                        default:
                            break;
                    }
                }

            }
        });
    }

    /**
     * Runs before the entities are written, so the plugin value set here is saved with the item.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject item : e.getDataEntities()) {
            String checkMode = item.getString(CHECKMODE);
            Boolean isPreset = item.getBoolean("ispreset");
            String pluginName = item.getString(PLUGIN);
            boolean isPresetAndHasPlugin = isPreset && StringUtils.isNotEmpty(pluginName);
            // Mode A, preset, plugin "x.Y": kept. Mode A, not preset: overwritten with
            // CUSTOMPLUGIN even if a plugin was entered. Mode B: never changed.
            if ("A".equals(checkMode) && !isPresetAndHasPlugin) {
                item.set(PLUGIN, CUSTOMPLUGIN);
            }
        }

    }

    /**
     * Parses the stored CRCondition, builds a QFilter from its structured filter rows, and ANDs on
     * its free-text expression after qualifying any entry fields in it.
     */
    private QFilter getCustomQfilter(DynamicObject item, MainEntityType entityType) {
        String filterStr = item.getString(CUSTOMFILTER);
        CRCondition condition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        FilterCondition filterCondition = condition.getFilterCondition();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType.getName());
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
        filterBuilder.buildFilter();
        QFilter baseQ = filterBuilder.getQFilter();
        String experss = condition.getExpression();
        // An empty expression leaves only the structured filter, which may itself be null.
        if (!"".equals(experss)) {
            // The expression is split on single spaces, and each token's part before the first dot
            // is looked up as a property. If qty lives in entry billentry, "qty > 0" becomes
            // "billentry.qty > 0"; tokens such as ">" or "0" are not properties and pass through
            // unchanged.
            String[] subExpressArray = experss.split(" ");
            StringBuilder newExperss = new StringBuilder();

            // 分录字段需补上分录标识前缀
            for (String subExpress : subExpressArray) {
                String nameHead = subExpress.split("\\.")[0];
                IDataEntityProperty fieldProperty = mainEntityType.findProperty(nameHead);
                if (fieldProperty != null && fieldProperty.getParent() instanceof EntryType) {
                    EntryType entry = (EntryType)fieldProperty.getParent();
                    String entryName = entry.getName();
                    subExpress = entryName + "." + subExpress;
                }

                newExperss.append(subExpress);
                newExperss.append(' ');
            }

            // Trimming removes the trailing space added after the last token; the rebuilt text is
            // parsed with no parameters.
            QFilter expressFilter = QFilter.of(newExperss.toString().trim(), new Object[0]);
            // The expression is ANDed onto the structured filter when there is one; otherwise it
            // becomes the whole filter.
            if (baseQ != null) {
                baseQ.and(expressFilter);
            } else {
                baseQ = expressFilter;
            }
        }

        return baseQ;
    }

    /**
     * Turns the comma-separated message fields into a select list. Flex fields are dropped, and
     * basedata fields select their name property under the field's own alias. Given "org,qty",
     * where org is basedata with name property "name", the loop builds "org.name as org,qty,"
     * before trimming.
     */
    private String getCustomSelectFields(DynamicObject item, MainEntityType entityType) {
        String[] fields = item.getString(EXPMSGFIELDS).split(",");
        StringBuilder selectBuilder = new StringBuilder();

        for (String field : fields) {
            // An unknown key gives null, which matches neither branch, so it is appended as a
            // plain name.
            DynamicProperty property = entityType.getProperty(field);
            if (!(property instanceof FlexProp)) {
                if (property instanceof BasedataProp) {
                    String nameProperty = ((BasedataProp)property).getDynamicComplexPropertyType().getNameProperty();
                    selectBuilder.append(field).append(".").append(nameProperty).append(" as ").append(field).append(',');
                } else {
                    selectBuilder.append(field).append(",");
                }
            }
        }

        // id always leads the list, and the trailing comma left by the loop is passed to
        // CommonUtils.trimComma.
        return "id," + CommonUtils.trimComma(selectBuilder.toString());
    }
}
