// Stand-in for the platform type: one message of an operation, with the pk it is about.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private Object pkValue;
    private String message;

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        // pks are Long; a JSON reader gives Integer for small numbers
        this.pkValue = pkValue instanceof Integer ? Long.valueOf((Integer) pkValue) : pkValue;
    }
}
