/*
 * Rejects saving a risk level evaluation criteria bill when two or more entry rows share the same
 * pair of occurrence possibility id and result effect id. Rows are grouped by a key built from
 * both ids. The row numbers of every group with more than one member go into a single message per
 * bill.
 */
package kd.data.rsa.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 风险等级评估标准保存校验
 */
public class RiskLevelEvaCriteriaSaveValidator extends AbstractValidator {
    /**
     * Checks each bill on its own, batches of several included.
     */
    @Override
    public void validate() {
        if (this.dataEntities==null) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            List<String> duplicateIndex=new ArrayList<>(10);
            DynamicObjectCollection entryEntity = (DynamicObjectCollection) dataEntity.getValue("entryentity");
            // LinkedHashMap keeps groups in first-appearance order, which decides the order of row
            // numbers in the message.
            Map<String,List<String>> combinationRowsMap=new LinkedHashMap<>(entryEntity.size());
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dyn = entryEntity.get(i);
                long occurPossibilityId = dyn.getLong("occurpossibility.id");
                long resultEffectId = dyn.getLong("resulteffect.id");
                // For example, ids 11 and 22 give the key "11_22"; the underscore keeps 1 and 12
                // apart from 11 and 2.
                String key = occurPossibilityId + "_" + resultEffectId;
                if (combinationRowsMap.get(key)!=null) {
                    combinationRowsMap.get(key).add(String.valueOf(i + 1));
                }else {
                    // Row numbers are stored 1-based as shown in the grid.
                    combinationRowsMap.put(key, new ArrayList<>(Collections.singletonList(String.valueOf(i + 1))));
                }
            }
            for (List<String> value : combinationRowsMap.values()) {
                if (value.size()>1) {
                    duplicateIndex.addAll(value);
                }
            }
            if (duplicateIndex.size()!=0) {
                // If rows 1 and 3 duplicate each other and rows 2 and 4 duplicate each other, the
                // message lists 1、3、2、4.
                this.addErrorMessage(dataEntity,String.format(
                        ResManager.loadKDString("第%s行的发生可能性标准+后果影响程度标准的组合重复，请修改后再保存。",
                                "RiskLevelEvaCriteriaSaveValidator_1", "data-rsa-opplugin")
                        ,String.join("、",duplicateIndex)));
            }
        }
    }
}
