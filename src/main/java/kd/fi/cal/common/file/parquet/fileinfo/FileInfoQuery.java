/*
 * Query object built through its nested Builder, which collects the record id and copies it into
 * an immutable instance. FileInfoHelper uses getId for both lookups and deletes, and an id that
 * was never set stays null.
 */
package kd.fi.cal.common.file.parquet.fileinfo;

/**
 * 文件信息查询条件
 */
public class FileInfoQuery {

    private final Long id;

    private FileInfoQuery(Builder builder) {
        this.id = builder.id;
    }

    public Long getId() {
        return id;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Long id;

        public Builder id(Long id) {
            this.id = id;
            return this;
        }

        public FileInfoQuery build() {
            return new FileInfoQuery(this);
        }
    }
}
