/*
 * Attaches the delete validator to the risk evaluation delete operation; the plugin adds no other
 * logic, so every delete check comes from that validator.
 */
package kd.data.rsa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.data.rsa.validate.EvalWithDeleteValidator;

/**
 * 风险评估-删除
 */
public class EvalWithDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new EvalWithDeleteValidator());
    }
}
