/*
 * Marks the selected risks as key risks. It reloads the rsa_risk records by the operation's
 * primary keys, sets iskeyrisk to "1", stamps modifier and modify time, and saves them in one
 * batch at the start of the operation's transaction. RiskCMarkFocusOp is the reverse and writes
 * "0".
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

public class RiskMarkFocusOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(RiskMarkFocusOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // With nothing selected the hook only logs an error, so no record is saved.
        if (dataEntities == null || dataEntities.length == 0) {
            logger.error("[DATA-RSA] RiskMarkFocusOp dataEntities is empty");
            return;
        }

        //获取当前操作单据ids
        Object[] pkIds = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pkIds[i] = dataEntities[i].getPkValue();
        }
        // A shared timestamp and user id make the modify details identical for every risk marked
        // in this call.
        Date modifyDate = new Date();
        long userId = RequestContext.get().getCurrUserId();

        DynamicObject[] dys = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("rsa_risk"));
        for (DynamicObject dy : dys) {
            //勾选
            dy.set("iskeyrisk", "1");
            dy.set("modifytime", modifyDate);
            dy.set("modifier", userId);
        }
        SaveServiceHelper.save(dys);
        logger.info("[DATA-RSA] RiskMarkFocusOp save success");
    }
}
