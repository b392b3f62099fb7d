/*
 * Registers RiskItemSaveValidator on the save operation, so the entities being saved are checked
 * by it.
 */
package kd.data.rsa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.data.rsa.validate.RiskItemSaveValidator;

/**
 * @DESC: 条目定义保存校验器
 */
public class RiskItemSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RiskItemSaveValidator());
    }
}
