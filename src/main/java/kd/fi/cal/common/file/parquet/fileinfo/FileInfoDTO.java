/*
 * Immutable holder for a data file's directory and name, as FileInfoHelper builds it from a file
 * info row; both values are set once.
 */
package kd.fi.cal.common.file.parquet.fileinfo;

/**
 * 文件信息：数据文件所在目录（以分隔符结尾）及文件名。
 */
public class FileInfoDTO {

    private final String filepath;
    private final String fileName;

    public FileInfoDTO(String filepath, String fileName) {
        this.filepath = filepath;
        this.fileName = fileName;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getFileName() {
        return fileName;
    }
}
