/*
 * Creates the acknowledgement bill for one evaluation number once every evaluation bill under that
 * number has been reported. Both kinds of bill live in rsa_evalwith and differ only by bill type
 * number. The acknowledgement gathers the entry rows of all the evaluation bills, and a second
 * call after one exists does nothing.
 */
package kd.data.rsa.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 风险评估帮助类
 */
public class EvalWithHelper {

    private static final Log logger = LogFactory.getLog(EvalWithHelper.class);

    /**
     * 复制到评估确认书的分录字段
     */
    private static final String[] ENTRY_FIELDS = {"e_risk", "e_occscore", "e_occdesc", "e_resultscore", "e_resultdesc", "e_score", "e_level"};

    /**
     * 判断是否需要新建评估确认书：同一评估编号的风险评估单均已上报（C），且尚无评估确认书时，
     * 新建一张暂存（A）的评估确认书，分录为各风险评估单的分录
     * @param evalNo 评估编号
     */
    public static void judgeCreateEvalAck(String evalNo) {
        Map<Object, DynamicObject> evalMap = BusinessDataServiceHelper.loadFromCache("rsa_evalwith", new QFilter[]{
                new QFilter("evalno", QCP.equals, evalNo).and("billtype.number", QCP.equals, "rsa_riskeval_BT_S")
        });
        // 存在未上报的风险评估单
        if (evalMap.isEmpty() || evalMap.values().stream().anyMatch(v -> !"C".equals(v.getString("billstatus")))) {
            return;
        }
        // 已存在评估确认书
        List<Object> ackIds = QueryServiceHelper.queryPrimaryKeys("rsa_evalwith", new QFilter[]{
                new QFilter("evalno", QCP.equals, evalNo).and("billtype.number", QCP.equals, "rsa_evalack_BT_S")
        }, null, 1);
        if (!ackIds.isEmpty()) {
            return;
        }
        DynamicObject evalAck = BusinessDataServiceHelper.newDynamicObject("rsa_evalwith");
        // The bill type is looked up by its number, so the new record is marked as an
        // acknowledgement rather than an evaluation.
        evalAck.set("billtype", BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", "id, number",
                new QFilter[]{new QFilter("number", QCP.equals, "rsa_evalack_BT_S")}));
        evalAck.set("billstatus", "A");
        evalAck.set("evalno", evalNo);
        DynamicObjectCollection ackEntryEntity = evalAck.getDynamicObjectCollection("entryentity");
        for (DynamicObject evalWith : evalMap.values()) {
            for (DynamicObject entry : evalWith.getDynamicObjectCollection("entryentity")) {
                // Each row is built from the acknowledgement entry's own row type instead of
                // reusing the source row, which belongs to another bill's collection.
                DynamicObject ackEntry = new DynamicObject(ackEntryEntity.getDynamicObjectType());
                for (String field : ENTRY_FIELDS) {
                    ackEntry.set(field, entry.get(field));
                }
                ackEntryEntity.add(ackEntry);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{evalAck});
        logger.info("[DATA-RSA] EvalWithHelper create evalAck success, evalNo:" + evalNo);
    }
}
