/*
 * Guards saving a risk work sheet linked to a risk event. For each bill it takes a distributed
 * lock keyed by the event id. While holding the lock it refuses a sheet that is not yet stored
 * when the event already references a work sheet or has the closed status. Failing to get the lock
 * also refuses the save. Any exception during the check is logged and rethrown as KDBizException.
 */
package kd.data.rsa.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.rsa.enums.RiskEventStatusEnum;

/**
 * 风险工作表保存校验
 */
public class RiskWorkSaveValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(RiskWorkSaveValidator.class);
    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            // Bills without a linked event skip the lock and every check.
            if (dataEntity.getDynamicObject("riskeventid") != null) {
                long riskEventId = dataEntity.getLong("riskeventid.id");
                // The key includes the event id, so saves for the same event take turns;
                // try-with-resources closes the lock after the explicit unlock below.
                try (DLock dLock = DLock.create("macc/rsa/" + riskEventId)) {
                    // tryLock waits up to the given 1000 before returning false.
                    if (dLock.tryLock(1000)) {
                        try {
                            long riskWorkId = dataEntity.getLong("id");
                            // A null result means no stored sheet has this id, so the bill being
                            // saved is new.
                            DynamicObject riskWork = BusinessDataServiceHelper.loadSingleFromCache(riskWorkId, "rsa_riskwork");
                            DynamicObject riskEvent = BusinessDataServiceHelper.loadSingleFromCache("rsa_riskevent",
                                    "riskwork, status", new QFilter[] {
                                            new QFilter("id", "=", riskEventId)
                                    });
                            // Stored sheets always pass; a new sheet is refused only when the
                            // event already names a work sheet or its status equals the CLOSE
                            // code.
                            if (riskWork == null && (StringUtils.isNotEmpty(riskEvent.getString("riskwork"))
                                    || RiskEventStatusEnum.CLOSE.getCode().equals(riskEvent.getString("status")))) {
                                logger.info("[DATA-RSA] Exist BOTP create riskWork ： " + riskEvent.getString("riskwork"));
                                this.addErrorMessage(data, ResManager.loadKDString("该风险事件关联的风险预警单的状态已为关闭状态，无法保存新的风险事件。",
                                        "RiskWorkSaveValidator_0", "data-rsa-opplugin"));
                            }
                        } catch (Exception e) {
                            logger.error("[DATA-RSA] Validate RiskWorkSaveError" + e.getMessage());
                            // Rethrowing aborts the whole validation instead of adding a per-bill
                            // message.
                            throw new KDBizException(e.getMessage());
                        } finally {
                            // Runs after success, a refusal or an exception, so the lock is
                            // released before the next bill is checked.
                            dLock.unlock();
                        }
                    } else {
                        logger.info("[DATA-RSA] Get riskEvent dLock error " + riskEventId);
                        this.addErrorMessage(data, ResManager.loadKDString("该风险事件关联的风险预警单的状态已为关闭状态，无法保存新的风险事件。",
                                "RiskWorkSaveValidator_0", "data-rsa-opplugin"));
                    }
                }
            }

        }
    }
}
