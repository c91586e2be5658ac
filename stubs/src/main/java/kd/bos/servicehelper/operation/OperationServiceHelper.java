// Stand-in for the host platform: runs an operation with the plug-ins that the metadata registers on it.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import standin.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        try {
            for (String name : EntityMetadataCache.getDataEntityType(entity).operations.getOrDefault(operationKey, Collections.emptyList())) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setOption(option);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            plugins.forEach(p -> p.onAddValidators(validators));
            ExtendedDataEntity[] extended = Arrays.stream(data).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            List<String> errors = new ArrayList<>();
            for (AbstractValidator validator : validators.getValidators()) {
                validator.setDataEntities(extended);
                validator.validate();
                errors.addAll(validator.getErrors());
            }
            if (!errors.isEmpty()) {
                result.fail(errors);
                return result;
            }
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(data)));
        } catch (ReflectiveOperationException | RuntimeException ex) {
            result.fail(Collections.singletonList(message(ex)));
            return result;
        }
        Map<String, Map<Long, DynamicObject>> snapshot = Store.snapshot();
        try {
            plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(data)));
            // Any operation key other than delete saves the data here, whereas the platform
            // carries out whatever the operation is defined to do, such as submit or audit.
            if ("delete".equals(operationKey)) {
                DeleteServiceHelper.delete(entity, Arrays.stream(data).map(DynamicObject::getPkValue).toArray());
            } else {
                SaveServiceHelper.save(data);
            }
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(data)));
        } catch (RuntimeException ex) {
            Store.restore(snapshot);
            result.fail(Collections.singletonList(message(ex)));
            return result;
        }
        try {
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(data)));
        } catch (RuntimeException ex) {
            result.fail(Collections.singletonList(message(ex)));
        }
        return result;
    }

    private static String message(Exception ex) {
        return ex instanceof KDBizException ? ex.getMessage() : String.valueOf(ex);
    }
}
