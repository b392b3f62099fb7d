/*
 * Blocks deleting evaluation bills whose results are already confirmed. It finds the selected
 * bills with billstatus C and groups their ids by evalno. It then looks for rsa_evalack_BT_S bills
 * in status C that share any of those evalno values. Every selected bill in such a group gets the
 * error, while selected bills in any other status are never flagged.
 */
package kd.data.rsa.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 删除校验
 */
public class EvalWithDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Loaded once and reused for every flagged bill.
        String errorMessage = ResManager.loadKDString("所选单据：单据编号的评估结果已被确认，不允许删除。",
                "EvalWithDeleteValidator_0", "data-rsa-opplugin");
        // Filled in dataEntities order so that ids.indexOf later maps an id back to its entity.
        List<Long> ids = new ArrayList<>(10);
        for (ExtendedDataEntity extendedData : this.dataEntities) {
            ids.add(extendedData.getDataEntity().getLong("id"));
        }

        // 查询所选单据中已审核的单据
        Map<Object, DynamicObject> evalnoMap = BusinessDataServiceHelper.loadFromCache("rsa_evalwith","id, evalno", new QFilter[]{
                new QFilter("id", "in", ids)
                        .and("billstatus","=","C")
        });
        // 不存在已审核的单据不需要校验
        if (evalnoMap != null && !evalnoMap.isEmpty()) {
            // Maps each evalno to the ids of the selected audited bills carrying it; several
            // selected bills may share one number, and they are flagged together.
            Map<String,List<Long>> evalNoIdsMap=new HashMap<>(ids.size());
            for (DynamicObject evalWith : evalnoMap.values()) {
                String evalNo = evalWith.getString("evalno");
                if (evalNoIdsMap.get(evalNo)==null) {
                    evalNoIdsMap.put(evalNo, new ArrayList<>(Collections.singletonList(evalWith.getLong("id"))));
                }else {
                    evalNoIdsMap.get(evalNo).add(evalWith.getLong("id"));
                }
            }
            // 评估编号集合
            Set<String> evalnoSet = evalnoMap.values().stream().map(v -> v.getString("evalno")).collect(Collectors.toSet());

            // 确认单
            Map<Object, DynamicObject> evaAckMap = BusinessDataServiceHelper.loadFromCache("rsa_evalwith","evalno", new QFilter[]{
                    new QFilter("evalno", "in", evalnoSet)
                            .and("billstatus", "=", "C")
                            .and("billtype.number", "=", "rsa_evalack_BT_S")
            });
            // 存在确认单不能被删除
            if (evaAckMap != null && !evaAckMap.isEmpty()) {
                for (DynamicObject value : evaAckMap.values()) {
                    String evalNo = value.getString("evalno");
                    // Only evalno values that belong to selected audited bills map to ids; other
                    // values are passed over.
                    if (evalNoIdsMap.get(evalNo)!=null) {
                        for (Long id : evalNoIdsMap.get(evalNo)) {
                            // The position in ids equals the position in dataEntities because both
                            // were walked in the same order.
                            this.addErrorMessage(this.dataEntities[ids.indexOf(id)], errorMessage);
                        }
                    }

                }
            }
        }
    }
}
