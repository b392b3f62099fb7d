/*
 * Recounts, for each given risk, how many rsa_riskwork orders point to it with a status other than
 * A, and stores that number on the risk.
 */
package kd.data.rsa.helper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 风险帮助类
 */
public class RiskHelper {

    /**
     * 批量更新风险工单数：已提交及之后（单据状态不为A）的工单数
     * @param riskIds 风险id，可重复
     */
    public static void batchUpdateStatistics(List<Long> riskIds) {
        // The LinkedHashSet drops repeated ids, so each risk is loaded, counted and saved once.
        DynamicObject[] risks = BusinessDataServiceHelper.load(new LinkedHashSet<>(riskIds).toArray(), EntityMetadataCache.getDataEntityType("rsa_risk"));
        for (DynamicObject risk : risks) {
            // The count is read again from the store rather than adjusted, so calling twice gives
            // the same value; the Integer.MAX_VALUE limit lets every matching key come back.
            List<Object> riskWorkIds = QueryServiceHelper.queryPrimaryKeys("rsa_riskwork", new QFilter[]{
                    new QFilter("riskid.id", QCP.equals, risk.getLong("id"))
                            .and("billstatus", QCP.not_in, Collections.singletonList("A"))
            }, null, Integer.MAX_VALUE);
            // 风险工单数
            risk.set("riskworkcount", riskWorkIds.size());
        }
        SaveServiceHelper.save(risks);
    }
}
