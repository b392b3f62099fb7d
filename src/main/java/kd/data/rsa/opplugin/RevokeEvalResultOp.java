/*
 * Revokes a confirmed risk evaluation. The first selected bill is reloaded from rsa_evalwith, set
 * back to status A with the current user as operator and modifier, given a new modify time,
 * stripped of its processing date, and saved. Only the evaluation bill changes; the risks and
 * history rows written by the confirm operation are left as they are.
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

public class RevokeEvalResultOp extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(RevokeEvalResultOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first bill is handled; any others in the same call stay unchanged.
        if (dataEntities == null || dataEntities.length == 0){
            logger.error("[DATA-RSA] RevokeEvalResultOp dataEntities is empty");
            return;
        }
        Object pkId = dataEntities[0].getPkValue();
        Date date = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, MetadataServiceHelper.getDataEntityType("rsa_evalwith"));
        dy.set("billstatus","A");
        dy.set("operator",userId);

        dy.set("modifytime",date);
        dy.set("modifier",userId);

        // Clearing processdate removes the date that the confirm step set on the bill.
        dy.set("processdate",null);

        SaveServiceHelper.save(new DynamicObject[]{dy});
        logger.info("[DATA-RSA] RevokeEvalResultOp save success");
    }
}
