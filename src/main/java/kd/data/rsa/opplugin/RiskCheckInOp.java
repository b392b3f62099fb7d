/*
 * Checks in the selected risks. It reloads the rsa_risk records by the operation's primary keys
 * and sets billstatus to "C". It writes one shared timestamp into the check-in, modify and audit
 * dates, with the current user as both modifier and auditor, then saves the batch. The work runs
 * in beginOperationTransaction, at the start of the operation's transaction.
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

public class RiskCheckInOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(RiskCheckInOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            // An empty or null selection is only logged; the hook returns without touching any
            // record.
            logger.error("[DATA-RSA] RiskCheckInOp dataEntities is empty");
            return;
        }
        //获取当前操作单据ids
        Object[] pkIds = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pkIds[i] = dataEntities[i].getPkValue();
        }
        // A single Date is reused, so checkindate, modifytime and auditdate are identical on each
        // record and across the batch.
        Date date = new Date();
        long userId = RequestContext.get().getCurrUserId();

        DynamicObject[] dys = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("rsa_risk"));
        for (DynamicObject dy : dys) {
            //更新单据状态，记录登记、修改、审核信息
            dy.set("billstatus", "C");
            dy.set("checkindate", date);
            dy.set("modifytime", date);
            dy.set("modifier", userId);
            dy.set("auditdate", date);
            dy.set("auditor", userId);
        }
        SaveServiceHelper.save(dys);
        logger.info("[DATA-RSA] RiskCheckInOp save success");
    }
}
