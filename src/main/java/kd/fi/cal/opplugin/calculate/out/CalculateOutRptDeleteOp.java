/*
 * Deletes the data files and their file info records for calculation report records that are being
 * deleted. onPreparePropertys loads the storage type and file id fields. At the end of the delete
 * transaction, the plugin collects the file ids of records whose storage type marks file-held
 * data. It then handles each file on its own: it looks up the file info, removes the server file,
 * and deletes the record. A failure for one file is only logged, so the other files are still
 * processed and the delete itself is not failed.
 */
package kd.fi.cal.opplugin.calculate.out;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.common.file.FileUtils;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoQuery;
import kd.fi.cal.common.file.parquet.helper.FileInfoHelper;

/**
 * 删除插件
 * 删除时清理数据文件及其文件信息记录
 * 判断逻辑：storagetype为2或O就做删除
 */
public class CalculateOutRptDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CalculateOutRptDeleteOp.class);

    /**
     * Only these two exact codes count as file-backed storage; any other value, including null,
     * leaves the record's data untouched.
     */
    private static final String STORAGE_TYPE_FILE = "2";
    private static final String STORAGE_TYPE_PARQUET = "O";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both keys must be added here, otherwise the entities seen in endOperationTransaction
        // would not carry these fields.
        e.getFieldKeys().add("storagetype");
        e.getFieldKeys().add("datafileid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        List<Long> fileIdsToDelete = new ArrayList<>();
        for (DynamicObject rpt : dataEntities) {
            String storageType = rpt.getString("storagetype");
            if (!isObjectStorage(storageType)) {
                continue;
            }

            Long datafileId = rpt.getLong("datafileid");
            // Null and zero ids mean no file is linked, so they are skipped. Duplicate ids are not
            // merged, so a file id shared by two records is handled twice.
            if (datafileId != null && datafileId != 0) {
                fileIdsToDelete.add(datafileId);
            }
        }

        if (fileIdsToDelete.isEmpty()) {
            return;
        }
        deleteDataFiles(fileIdsToDelete);
    }

    /**
     * 判断是否为存储在文件中的数据
     */
    private boolean isObjectStorage(String storageType) {
        // The constant is the receiver, so a null storage type simply yields false.
        return STORAGE_TYPE_FILE.equals(storageType) || STORAGE_TYPE_PARQUET.equals(storageType);
    }

    private void deleteDataFiles(List<Long> fileIds) {
        for (Long fileId : fileIds) {
            // Each file gets its own try block, so one bad file cannot stop the cleanup of the
            // rest.
            try {
                FileInfoDTO fileInfo = FileInfoHelper.getFileInfo(
                        FileInfoQuery.builder().id(fileId).build());
                if (fileInfo == null) {
                    logger.info("CalculateOutRptDeleteOp: 文件信息记录不存在, datafileId={}", fileId);
                    continue;
                }
                String filePath = fileInfo.getFilepath();
                String fileName = fileInfo.getFileName();
                if (filePath != null && !filePath.isEmpty()) {
                    // The path and name are joined with no separator, so filepath must already end
                    // with one: "/data/cal/" plus "a.parquet" gives "/data/cal/a.parquet". A null
                    // name deletes at the bare path.
                    String fullPath = filePath + (fileName != null ? fileName : "");
                    FileUtils.deleteServerFile(fullPath);
                    logger.info("CalculateOutRptDeleteOp: 已删除数据文件, datafileId={}, path={}", fileId, fullPath);
                }
                // The info record is removed even when no path was stored, so a record with
                // nothing on disk is still cleared.
                FileInfoHelper.deleteFileInfo(FileInfoQuery.builder().id(fileId).build());
                logger.info("CalculateOutRptDeleteOp: 已删除文件信息记录, datafileId={}", fileId);

            } catch (Exception ex) {
                logger.error("CalculateOutRptDeleteOp: 清理数据文件失败, datafileId={}", fileId, ex);
            }
        }
    }
}
