/*
 * Checks that the score ranges in each entity's entry rows join end to start with no gap or
 * overlap. Rows are sorted by start score, and each row's end score must equal the next row's
 * start score. An entity gets at most one error.
 */
package kd.data.rsa.validate.base;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 验证评分范围连续性
 *
 */
public class RangeIsContinuousValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Each entity is checked on its own, batches of several included.
        if (dataEntities == null) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entryDyCol = (DynamicObjectCollection) dataEntity.getValue("entryentity");
            // Rows missing either bound are dropped before sorting, so they never break the chain.
            // For example, 0–60, 60–80, 80–100 passes, but 0–60, 70–100 fails because 60 differs
            // from 70.
            List<DynamicObject> dyList = entryDyCol.stream()
                    .filter(dy -> dy.get("e_scorefrom") != null && dy.get("e_scoreto") != null)
                    .sorted(Comparator.comparing(dy -> dy.getInt("e_scorefrom")))
                    .collect(Collectors.toList());
            // With zero or one usable row the loop does not run, so no error is added.
            for (int i = 0; i < dyList.size() - 1; i++) {
                DynamicObject curDy = dyList.get(i);
                DynamicObject nextDy = dyList.get(i + 1);
                int curScoreTo = curDy.getInt("e_scoreto");
                int nextScoreFrom = nextDy.getInt("e_scorefrom");
                if (curScoreTo != nextScoreFrom) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("分录行间的分数范围不连续，请调整分录行的分数范围。",
                            "RangeIsContinuousValidator_1", "data-rsa-opplugin"));
                    // Stopping at the first gap keeps the message to one per entity.
                    break;
                }
            }
        }

    }

}
