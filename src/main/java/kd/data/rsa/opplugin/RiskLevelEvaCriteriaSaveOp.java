/*
 * Registers RiskLevelEvaCriteriaSaveValidator on the save operation, so its checks are applied to
 * the entities being saved.
 */
package kd.data.rsa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.data.rsa.validate.RiskLevelEvaCriteriaSaveValidator;

/**
 * @DESC: 风险等级评估标准定义保存校验器
 */
public class RiskLevelEvaCriteriaSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RiskLevelEvaCriteriaSaveValidator());
    }
}
