/*
 * After work orders are submitted or unsubmitted, refreshes statistics for the risks they belong
 * to. It reloads the orders' riskid by id through the cache and keeps each non-zero risk id. It
 * passes that list to RiskHelper.batchUpdateStatistics and rethrows any failure as KDBizException.
 */
package kd.data.rsa.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.rsa.helper.RiskHelper;

/**
 *  @DESC 工单提交或反提交时 更新风险工单数
 */
public class RiskWorkSubmitOrUnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> riskWorkIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            riskWorkIds.add(dataEntity.getLong("id"));
        }
        // Loads just the riskid field for the orders whose ids are in the list.
        Map<Object, DynamicObject> riskWorkMap = BusinessDataServiceHelper.loadFromCache("rsa_riskwork", "riskid",
                new QFilter[]{new QFilter("id", "in", riskWorkIds.toArray())});
        List<Long> updateList = new ArrayList<>(riskWorkMap.size());
        for (DynamicObject riskWork : riskWorkMap.values()) {
            // A null or 0 risk id means the order has no linked risk, so it adds nothing to the
            // list.
            if (riskWork.get("riskid.id") == null || riskWork.getLong("riskid.id") == 0L) {
                continue;
            }
            // Ids are not de-duplicated; two orders on the same risk add that risk's id twice.
            updateList.add(riskWork.getLong("riskid.id"));
        }
        if (!updateList.isEmpty()) {
            try {
                RiskHelper.batchUpdateStatistics(updateList);
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }
        }
    }
}
