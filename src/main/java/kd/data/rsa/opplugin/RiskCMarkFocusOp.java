/*
 * Clears the key-risk flag on the risks chosen by the operation. The hook collects the primary
 * keys of the incoming entities and reloads the rsa_risk records for them. It sets iskeyrisk to
 * "0", stamps modifier and modify time, and saves all of them in one batch. RiskMarkFocusOp does
 * the same with "1".
 */
package kd.data.rsa.opplugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @DESC: 取消关注风险
 */
public class RiskCMarkFocusOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(RiskCMarkFocusOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty selection is logged as an error and returns before anything is loaded or
        // saved.
        if (dataEntities == null || dataEntities.length == 0) {
            logger.error("[DATA-RSA] RiskCMarkFocusOp dataEntities is empty");
            return;
        }

        //获取当前操作单据ids
        Object[] pkIds = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pkIds[i] = dataEntities[i].getPkValue();
        }
        // The time and user are read once, so every record in this batch gets the same modify time
        // and modifier.
        Date modifyDate = new Date();
        long userId = RequestContext.get().getCurrUserId();

        // Only the records returned by this load are changed and saved; the operation's own
        // entities are used just for their keys.
        DynamicObject[] dys = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("rsa_risk"));
        for (DynamicObject dy : dys) {
            //取消勾选
            dy.set("iskeyrisk", "0");
            dy.set("modifytime", modifyDate);
            dy.set("modifier", userId);
        }
        SaveServiceHelper.save(dys);
        logger.info("[DATA-RSA] RiskCMarkFocusOp save success");
    }
}
