/*
 * Requires that at least one entry row of each entity has a start score of exactly 0, adding an
 * error to any entity that does not.
 */
package kd.data.rsa.validate.base;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 验证评分范围从0开始
 *
 */
public class RangeStartZeroValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entryDyCol = (DynamicObjectCollection) dataEntity.getValue("entryentity");
            // Rows without a start score are skipped, and the zero row may sit anywhere in the
            // list. If no rows are left, anyMatch returns false, so the error is added.
            boolean result = entryDyCol.stream()
                    .filter(dy -> dy.get("e_scorefrom") != null)
                    .map(dy -> dy.getInt("e_scorefrom"))
                    .anyMatch(v -> v == 0);
            if (!result) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("分数范围需要从0开始。", "RangeStartZeroValidator_1",
                        "data-rsa-opplugin"));
            }
        }

    }

}
