package kd.fi.cal.business.datacheck.item;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 检查项插件：检查项（巡检）的检查逻辑。实现类需有公共无参构造。
 */
public interface IDataCheck {

    /**
     * 执行检查项的检查，返回异常数据行：每行含业务单据 id 及检查项的异常内容描述字段（expmsgfields）。
     */
    DynamicObjectCollection check(DynamicObject checkItem);
}
