/*
 * When work orders are deleted, removes from each linked risk event the CLOSE remark that
 * RiskWorkSaveOp added for that order's bill number. Orders are loaded from cache, and each risk
 * event is loaded once and edited cumulatively. Each changed event is saved once. A failure in
 * that save is rethrown as KDBizException, so the delete fails with the save's message.
 */
package kd.data.rsa.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单删除时移除风险事件中对应的处理备注
 */
public class RiskWorkDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> riskWorkIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            riskWorkIds.add(dataEntity.get("id"));
        }
        Map<Object, DynamicObject> riskWorkMap = BusinessDataServiceHelper.loadFromCache(riskWorkIds.toArray(), "rsa_riskwork");
        List<DynamicObject> updateList = new ArrayList<>(riskWorkMap.size());
        // 同一风险事件只加载一次，批量删除时各工单的备注都从同一份数据中移除
        Map<Object, DynamicObject> riskEventMap = new HashMap<>(riskWorkMap.size());
        for (DynamicObject riskWork : riskWorkMap.values()) {
            Object riskEventId = riskWork.get("riskeventid.id");
            // An order with no linked risk event has no remark to clean up.
            if (riskEventId == null) {
                continue;
            }
            // Events are cached by id. If two deleted orders point to the same event, the second
            // removal edits the object the first one already changed, and both removals go out in
            // a single save.
            DynamicObject riskEvent = riskEventMap.computeIfAbsent(riskEventId, id -> BusinessDataServiceHelper.loadSingle(id, "rsa_riskevent"));
            DynamicObjectCollection collection = riskEvent.getDynamicObjectCollection("remarkentryentity");
            DynamicObject deleteEntry = null;
            String processRemark = RiskWorkSaveOp.processRemark(riskWork.get("billno"));
            // The same test RiskWorkSaveOp uses when adding the remark: a CLOSE remark
            // whose text is the one written for this bill number. If several match, only the last
            // is removed.
            for (DynamicObject entry : collection) {
                if (RiskWorkSaveOp.isProcessRemark(entry, processRemark)) {
                    deleteEntry = entry;
                }
            }
            if (deleteEntry != null) {
                collection.remove(deleteEntry);
                // The contains check keeps an event that lost remarks for several orders from
                // appearing twice in the save array.
                if (!updateList.contains(riskEvent)) {
                    updateList.add(riskEvent);
                }
            }
        }
        if (!updateList.isEmpty()) {
            try {
                // Only events that actually lost an entry are saved; any failure is rewrapped,
                // keeping just its message.
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }
        }
    }
}
