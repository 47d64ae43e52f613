// Stand-in for the platform type: an error of an operation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {
    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String message) {
        setPkValue(pkValue);
        setMessage(message);
    }
}
