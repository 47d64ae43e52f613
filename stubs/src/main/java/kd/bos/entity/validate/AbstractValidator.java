// Stand-in for the platform type: a validator of an operation. The operation stand-in fills it, runs validate()
// and takes the entities with an error out of the batch.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperateOption option;
    private MainEntityType entityType;
    private String entityKey;
    private String operationName;
    private String operateKey;
    private String operateType;
    private final List<Object[]> messages = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        messages.add(new Object[]{entity, message});
    }

    public void addMessage(ExtendedDataEntity entity, String message) {
        messages.add(new Object[]{entity, message});
    }

    /**
     * The level argument is ignored here and the message is stored the same way as addErrorMessage
     * stores one; the platform's validator keeps the ErrorLevel with each message.
     */
    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        messages.add(new Object[]{entity, message});
    }

    /** The messages added, each {ExtendedDataEntity, String}. */
    public List<Object[]> getMessages() {
        return messages;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }
}
