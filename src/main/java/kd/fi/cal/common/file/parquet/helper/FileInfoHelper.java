/*
 * Reads a file record's path and name by id into a FileInfoDTO, or deletes the record by id with
 * direct SQL on the cal database route.
 */
package kd.fi.cal.common.file.parquet.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoQuery;

/**
 * 文件信息记录（cal_fileinfo）的读取与删除
 */
public class FileInfoHelper {

    private static final String FILEINFO = "cal_fileinfo";

    public static FileInfoDTO getFileInfo(FileInfoQuery query) {
        // When no row matches, the method returns null, so callers must check the result.
        DynamicObject info = QueryServiceHelper.queryOne(FILEINFO, "filepath,filename", new QFilter("id", "=", query.getId()).toArray());
        if (info == null) {
            return null;
        }
        return new FileInfoDTO(info.getString("filepath"), info.getString("filename"));
    }

    public static void deleteFileInfo(FileInfoQuery query) {
        SqlBuilder sql = new SqlBuilder();
        // The id is bound as a parameter, and only the table row is removed; the file on disk is
        // not touched here.
        sql.append("delete from t_cal_fileinfo where fid = ?", query.getId());
        DB.execute(new DBRoute("cal"), sql);
    }
}
