// Stand-in for the platform type: what an operation returns.
package kd.bos.entity.operate;

import java.util.List;

public interface IOperationResult {
    List<Object> getSuccessPkIds();
}
