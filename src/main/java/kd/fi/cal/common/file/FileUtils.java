/*
 * Deletes one file by path through Files.delete, which reports a missing or undeletable file by
 * throwing an IOException.
 */
package kd.fi.cal.common.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 服务器数据文件工具
 */
public class FileUtils {

    /**
     * 删除服务器上的数据文件；文件不存在或删除失败时抛出异常。
     */
    public static void deleteServerFile(String fullPath) throws IOException {
        Files.delete(Paths.get(fullPath));
    }
}
