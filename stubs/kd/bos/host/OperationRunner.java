// Stand-in for the host platform's operation service: runs an operation on records the way the platform
// does, with the plug-ins that src/main/resources/rsa-metadata.json binds to it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class OperationRunner {
    private OperationRunner() {
    }

    /**
     * Runs the operation on the records: the validators first (a flagged record drops out), then the
     * events, the built-in action inside one transaction that any exception undoes before it is thrown on.
     *
     * @return the validators' messages; none when every record went through
     */
    public static List<String> run(String entityName, String operationKey, DynamicObject... records) {
        JsonNode operation = Metadata.operation(entityName, operationKey);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        operation.get("plugins").forEach(name -> plugIns.add(newPlugIn(name.asText())));
        AddValidatorsEventArgs addValidatorsArgs = new AddValidatorsEventArgs();
        // The platform raises onPreparePropertys before onAddValidators; this stub skips it, and
        // loaded records are not narrowed to declared fields in any case.
        plugIns.forEach(plugIn -> plugIn.onAddValidators(addValidatorsArgs));

        List<String> messages = new ArrayList<>();
        List<ExtendedDataEntity> left = Arrays.stream(records).map(ExtendedDataEntity::new).collect(Collectors.toList());
        for (AbstractValidator validator : addValidatorsArgs.getValidators()) {
            if (left.isEmpty()) {
                break;
            }
            validator.setDataEntities(left.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            Map<ExtendedDataEntity, List<String>> errors = validator.getErrors();
            errors.values().forEach(messages::addAll);
            left.removeAll(errors.keySet());
        }
        if (left.isEmpty()) {
            return messages;
        }

        DynamicObject[] dataEntities = left.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, dataEntities)));
        Map<String, Map<Long, DynamicObject>> snapshot = MemoryStore.snapshot();
        try {
            plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities)));
            runAction(entityName, operation.get("action").asText(), dataEntities);
        } catch (RuntimeException | Error e) {
            MemoryStore.restore(snapshot);
            throw e;
        }
        // No endOperationTransaction event comes between the action and this one in this stub,
        // unlike the platform, which raises it inside the transaction.
        plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, dataEntities)));
        return messages;
    }

    private static AbstractOperationServicePlugIn newPlugIn(String className) {
        try {
            return (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + className, e);
        }
    }

    private static void runAction(String entityName, String action, DynamicObject[] dataEntities) {
        switch (action) {
            case "save":
                SaveServiceHelper.save(dataEntities);
                break;
            case "delete":
                Object[] ids = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray();
                DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("id", QCP.in, ids)});
                break;
            case "submit":
            case "unsubmit":
                for (DynamicObject dataEntity : dataEntities) {
                    dataEntity.set("billstatus", "submit".equals(action) ? "B" : "A");
                }
                SaveServiceHelper.save(dataEntities);
                break;
            case "none":
                break;
            default:
                throw new IllegalArgumentException("built-in action " + action);
        }
    }
}
