/*
 * Runs before risk evaluation bills are confirmed. It collects the selected bill ids and flags
 * every selected bill whose bill type number is rsa_riskeval_BT_S. It then loads every selected
 * bill. For each entry row with no level, RiskLevelEvalCriteriaHelper.getSingle must resolve a
 * level from the row's occurrence and result scores. Errors are attached through the id's position
 * in pkIds, so pkIds must keep the order of dataEntities.
 */
package kd.data.rsa.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.rsa.helper.RiskLevelEvalCriteriaHelper;

/**
 * 风险评估确认单确认校验插件
 */
public class EvalWithConfirmValidator extends AbstractValidator {

    /**
     * Refuses each selected bill of bill type rsa_riskeval_BT_S, then requires
     * every entry row without a level to resolve to exactly one risk level from its two scores.
     */
    @Override
    public void validate() {
        // Ids are added in dataEntities order, so an id's index in this list is also its entity's
        // index; both error paths below rely on that.
        List<Long> pkIds = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            pkIds.add(dataEntity.getDataEntity().getLong("id"));
        }
        // 校验所选单据中是否存在风险评估单
        List<Object> evalWithIds = QueryServiceHelper.queryPrimaryKeys("rsa_evalwith", new QFilter[]{new QFilter("id", "in", pkIds).and("billtype.number", "=", "rsa_riskeval_BT_S")}, null, pkIds.size());
        for (Object evalWithId : evalWithIds) {
            this.addErrorMessage(this.dataEntities[pkIds.indexOf(evalWithId)], ResManager.loadKDString("所选单据中存在单据类型不是风险评估确认单的单据，不允许确认。", "EvalWithConfirmValidator_0", "data-rsa-opplugin"));
        }

        // 校验风险结果等级能否唯一确认
        Map<Object, DynamicObject> evalWithMap = BusinessDataServiceHelper
                .loadFromCache(pkIds.toArray(), "rsa_evalwith");

        // Bills are checked here whether or not they got a type error above, so one bill can carry
        // both messages.
        for (DynamicObject evalWith : evalWithMap.values()) {
            // 判断是否有风险结果无法匹配到风险等级
            boolean ifError = false;
            DynamicObjectCollection entryEntity = evalWith.getDynamicObjectCollection("entryentity");
            List<String> errorIndex = new ArrayList<>(entryEntity.size());
            // Row numbers start at 1 for the message, and i advances for every row, including rows
            // that already have a level, so numbers match the grid.
            int i = 1;
            for (DynamicObject entry : entryEntity) {
                // A level counts as missing when the reference is null or its id is 0; rows that
                // already carry a level are not re-evaluated.
                if (entry.get("e_level") == null || entry.getLong("e_level.id") == 0) {
                    DynamicObject riskLevelEvaDy = RiskLevelEvalCriteriaHelper.getSingle(entry.getBigDecimal("e_occscore"), entry.getBigDecimal("e_resultscore"));
                    // No match means a null result, a null risklevelid, or a Long risklevelid of
                    // 0; any of these adds the current row number to errorIndex.
                    if (riskLevelEvaDy == null
                            || riskLevelEvaDy.get("risklevelid") == null
                            || (riskLevelEvaDy.get("risklevelid") instanceof Long && riskLevelEvaDy.getLong("risklevelid") == 0)) {
                        ifError = true;
                        errorIndex.add(String.valueOf(i));
                    }
                }
                i++;
            }
            if (ifError) {
                // All failing rows of one bill go into a single message; for example, rows 2 and 5
                // give "2,5".
                this.addErrorMessage(this.dataEntities[pkIds.indexOf(evalWith.getLong("id"))], String.format(ResManager.loadKDString("第%s行风险的评估结果在风险等级评估标准中没有对应的风险等级，请维护风险等级评估标准。", "EvalWithConfirmValidator_1", "data-rsa-opplugin"), String.join(",", errorIndex)));
            }
        }
    }
}
