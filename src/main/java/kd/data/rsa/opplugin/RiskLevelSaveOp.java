/*
 * Forces status to "C" on a risk level just before its save transaction runs, but only when
 * exactly one entity is being saved.
 */
package kd.data.rsa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class RiskLevelSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // A null array or a batch of two or more leaves every status untouched; for example,
        // saving three levels at once sets none of them to "C".
        if (e.getDataEntities() == null || e.getDataEntities().length != 1) {
            return;
        }

        DynamicObject riskLevel = e.getDataEntities()[0];
        riskLevel.set("status", "C");
    }
}
