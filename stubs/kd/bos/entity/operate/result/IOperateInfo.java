package kd.bos.entity.operate.result;

/**
 * Stand-in of the host platform's message about one record of an operation.
 */
public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
