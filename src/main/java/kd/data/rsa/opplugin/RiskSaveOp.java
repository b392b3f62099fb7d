/*
 * Plugs RiskSaveValidator into the operation service through onAddValidators, so its checks run on
 * the operation this plugin is bound to.
 */
package kd.data.rsa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.data.rsa.validate.RiskSaveValidator;

/**
 * @DESC: 风险保存校验器
 */
public class RiskSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RiskSaveValidator());
    }
}
