/*
 * Blocks saving material or material-group rows of an accounting range when those materials
 * already have business data in that range. It runs only when CalDbParamServiceHelper returns no
 * org values for ischeckexistdata. A first pass expands each record's rows into material ids per
 * calrange. Each material group becomes the group, its descendants found by long-number prefix,
 * and then the materials in those groups. A second pass makes one BizDataExistHelper query per
 * calrange. It adds one message to each record of that calrange, listing the materials and the
 * groups that have data.
 */
package kd.fi.cal.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.BizDataExistHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * description: 校验核算范围下的物料/物料分类是否已发生业务数据
 **/
public class MatAccountAndDimValidator extends AbstractValidator {

    @Override
    public void validate() {

        // A non-empty map returns at once, so the existence check runs only when no org has an
        // ischeckexistdata value.
        Map<String, String> keyOrgValueMap = CalDbParamServiceHelper.getKeyOrgValueMap("ischeckexistdata");
        boolean nocheckexistdata = keyOrgValueMap.isEmpty();
        if (!nocheckexistdata) {
            return;
        }
        List<ExtendedDataEntity> entityList= new ArrayList<>(16);
        // calrangeAndMatsMap and matGroupandMatMap build up across all records. matGroupSonMap is
        // cleared for each record, so each record queries only its own groups.
        Map<Long,Set<Long>> calrangeAndMatsMap=new HashMap<>(16);
        Map<Long,Set<Long>> matGroupSonMap=new HashMap<>(16);
        Map<Long,Set<Long>> matGroupandMatMap=new HashMap<>(16);;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            entityList.add(dataEntity);
            matGroupSonMap.clear();

            DynamicObject entityDym = dataEntity.getDataEntity();
            // Every record is expected to carry a calrange, because it is read without a null
            // check.
            Long calrangId = entityDym.getDynamicObject("calrange").getLong("id");

            // Records with the same calrange share one set. A calrange enters the map only once at
            // least one material id is added to it.
            Set<Long> calrangeMatSet=calrangeAndMatsMap.get(calrangId);
            if (calrangeMatSet==null)
                calrangeMatSet=new HashSet<>(16);
            DynamicObjectCollection entrys = entityDym.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject materialgroup = entry.getDynamicObject("materialgroup");

                if(material!=null){
                    Long matId = material.getLong("id");
                    calrangeMatSet.add(matId);
                    calrangeAndMatsMap.put(calrangId,calrangeMatSet);

                }else if(materialgroup!=null){
                    String matGroupLongNum = materialgroup.getString("longnumber");
                    Long matGroupId = materialgroup.getLong("id");

                    // The long-number delimiter comes from the parent property of
                    // bd_materialgroup. It stays an empty string when that property is not a
                    // ParentBasedataProp.
                    DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
                    GroupProp group = (GroupProp) property;
                    String longNumberDLM="";
                    if (group instanceof ParentBasedataProp) {
                        ParentBasedataProp basedataProp = (ParentBasedataProp) group;

                        longNumberDLM = basedataProp.getLongNumberDLM();//长编码分隔符 .

                    }
                    // 查询当前物料分类的所有下级分类
                    QFilter groupFilter=new QFilter("longnumber", "like", matGroupLongNum+longNumberDLM+"%");
                    // With longnumber "01" and delimiter ".", the pattern "01.%" matches "01.02"
                    // and "01.02.05" but not "01" itself. That is why the selected group is added
                    // to the set on its own below.
                    Set<Long> matGroupIdSet=new HashSet<>(16);
                    try (DataSet matGroups= QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "bd_materialgroup","id,name",groupFilter.toArray(),null)) {
                        for (Row row : matGroups) {
                            matGroupIdSet.add(row.getLong("id"));
                        }
                    }
                    matGroupIdSet.add(matGroupId);

                    // Within one record, a second row with the same group replaces the earlier
                    // entry. The descendant set is the same either way.
                    matGroupSonMap.put(matGroupId,matGroupIdSet);
                }
            }

            List<OrmInput> allMatGroupIOs =new ArrayList<>(16);
            for (Map.Entry<Long, Set<Long>> matGroupEntry : matGroupSonMap.entrySet()) {
                Long matGroupId = matGroupEntry.getKey();
                // The selected group id is written as a constant column, so every detail row from
                // a descendant group is tagged with the top group the user chose. The materials
                // then roll up to that group.
                OrmInput matGroupIO = new OrmInput(this.getClass().getName(),"bd_materialgroupdetail", matGroupId+" as matGroupId,material", new QFilter("group","in",matGroupEntry.getValue()).toArray());
                allMatGroupIOs.add(matGroupIO);
            }
            if(!allMatGroupIOs.isEmpty()){
                Algo algo = Algo.create(this.getClass().getName());
                // Algo runs all group inputs as one data set. Each material is recorded both under
                // its tagged group and in the record's calrange set.
                try (DataSet matGroupDataSet = algo.createDataSet(allMatGroupIOs.toArray(new OrmInput[allMatGroupIOs.size()]))) {
                    for (Row row : matGroupDataSet) {
                        Long matGroupId = row.getLong("matGroupId");
                        Long matId = row.getLong("material");
                        Set<Long> matIdS = matGroupandMatMap.get(matGroupId);
                        if (matIdS == null) {
                            matIdS = new HashSet<>(16);
                        }
                        matIdS.add(matId);
                        calrangeMatSet.add(matId);
                        calrangeAndMatsMap.put(calrangId, calrangeMatSet);
                        matGroupandMatMap.put(matGroupId, matIdS);
                    }
                }
            }

        }

        for (Map.Entry<Long, Set<Long>> calrangeMapEntry : calrangeAndMatsMap.entrySet()) {
            Long calrangeId = calrangeMapEntry.getKey();
            QFilter q = new QFilter("calrange", "=", calrangeId);
            Set<Long> matsSet = calrangeMapEntry.getValue();
            // A calrange with no collected materials needs no query.
            if (matsSet==null||matsSet.isEmpty())continue;
            q.and("material", "in", matsSet);
            // The filter limits the lookup to this calrange and its collected materials. Only the
            // "material" entry of the result is used.
            Map<String, Set<Object>> bizDataMap = BizDataExistHelper.getBizData(new String[]{
//                    核算范围
                    "calrange.id",
//                    物料
                    "material"}, q);
            if (bizDataMap == null || bizDataMap.isEmpty())continue;
            Set<Object> existMatIdSet = bizDataMap.get("material");

            for (ExtendedDataEntity entity:entityList){
                DynamicObject dataEntity = entity.getDataEntity();

                // Only records of the current calrange are reported, and each gets its own
                // message.
                if(calrangeId.compareTo(dataEntity.getLong("calrange.id"))!=0)continue;

                StringBuilder errorMsgBuilder = null;
                // 错误物料信息
                StringBuilder errorMatBuilder = null;
                // 物料
                String matFormat = ResManager.loadKDString("物料:%s",
                        "MatAccountAndDimValidator_1", "fi-cal-opplugin", new Object[0]);
                // 错误物料分类信息
                StringBuilder errorMatGroupBuilder = null;
                // 物料分类
                String matGroupformat = ResManager.loadKDString("物料分类：%s",
                        "MatAccountAndDimValidator_2", "fi-cal-opplugin", new Object[0]);

                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    DynamicObject material = entry.getDynamicObject("material");
                    DynamicObject materialgroup = entry.getDynamicObject("materialgroup");
                    // Each matching material name is appended once per row, separated by commas.
                    if (material != null) {
                        Long matId = material.getLong("id");
                        if (existMatIdSet.contains(matId)) {
                            if (errorMatBuilder == null) {
                                errorMatBuilder = new StringBuilder();
                            } else {
                                errorMatBuilder.append(',');
                            }
                            errorMatBuilder.append(material.getLocaleString("name"));
                        }
                    } else if (materialgroup != null) {
                        Long matGroupId = materialgroup.getLong("id");
                        // The group's material set may also include materials collected from
                        // another record that chose the same group.
                        Set<Long> matIdSet = matGroupandMatMap.get(matGroupId);
                        if(matIdSet==null||matIdSet.isEmpty())continue;
                        for (Long matId : matIdSet) {
                            // The break below names the group once, as soon as any one of its
                            // materials has data.
                            if(!existMatIdSet.contains(matId))continue;
                            if (errorMatGroupBuilder == null) {
                                errorMatGroupBuilder = new StringBuilder();
                            } else {
                                errorMatGroupBuilder.append(',');
                            }
                            errorMatGroupBuilder.append(materialgroup.getLocaleString("name"));
                            break;
                        }
                    }
                }
                // A record whose rows hit nothing gets no message.
                if (errorMatBuilder==null&&errorMatGroupBuilder==null)continue;
                errorMsgBuilder=new StringBuilder();
                //物料/物料分类已发生业务数据。
                errorMsgBuilder.append(ResManager.loadKDString("物料/物料分类已发生业务数据。",
                        "MatAccountAndDimValidator_3", "fi-cal-opplugin", new Object[0]));
                if (errorMatBuilder != null) {
                    // With materials A and B and group G, the message reads "物料/物料分类已发生业务数据。物料:A,B
                    // 物料分类：G".
                    errorMsgBuilder.append(String.format(matFormat,errorMatBuilder)); // NON-NLS
                    errorMsgBuilder.append(' ');
                }
                if(errorMatGroupBuilder!=null){
                    errorMsgBuilder.append(String.format(matGroupformat,errorMatGroupBuilder));
                }
                this.addErrorMessage(entity,errorMsgBuilder.toString());
            }
        }

    }

}
