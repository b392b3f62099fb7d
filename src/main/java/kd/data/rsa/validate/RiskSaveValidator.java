/*
 * Checks the residual risk analysis row before a risk is saved. That row is the last entry in
 * anaentryentity whose a_name equals "1", and risks without such a row are skipped. When residual
 * risk is off and both scores are zero, nothing is checked. Otherwise both scores must be non-zero
 * and the row must carry an a_level.
 */
package kd.data.rsa.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 风险保存校验插件
 */
public class RiskSaveValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(RiskSaveValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            // 查找剩余风险的分析分录
            DynamicObjectCollection anaEntryEntity = dataEntity.getDynamicObjectCollection("anaentryentity");
            DynamicObject residueEntryDy = null;
            // The loop does not stop at a match, so a later row named "1" replaces an earlier one.
            for (DynamicObject entryDy : anaEntryEntity) {
                String name = entryDy.getString("a_name");
                if (StringUtils.equals("1", name)) {
                    residueEntryDy = entryDy;
                }
            }
            if (residueEntryDy == null) {
                continue;
            }
            BigDecimal resultScore = residueEntryDy.getBigDecimal("a_resultscore");
            BigDecimal occScore = residueEntryDy.getBigDecimal("a_occscore");
            boolean isResidue = dataEntity.getBoolean("isresidue");
            // 不开启剩余风险且不录入剩余风险结果，不做校验
            if (!isResidue && resultScore.compareTo(BigDecimal.ZERO) == 0
                    && occScore.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // Reached when residual risk is on or either score is set; for example, occurrence 3
            // with result 0 is reported as incomplete, and the level check is then skipped.
            if (resultScore.compareTo(BigDecimal.ZERO) == 0 || occScore.compareTo(BigDecimal.ZERO) == 0) {
                this.addErrorMessage(data, ResManager.loadKDString("请输入完整的风险评估结果。", "RiskSaveValidator_0", "data-rsa-opplugin"));
                continue;
            }
            DynamicObject riskLevelDy = residueEntryDy.getDynamicObject("a_level");
            // The level must already be on the row; it is not derived from the scores here.
            if (riskLevelDy == null) {
                this.addErrorMessage(data, ResManager.loadKDString("输入的风险评估结果匹配不到风险等级，请调整风险等级评估标准。", "RiskSaveValidator_1", "data-rsa-opplugin"));
            }

        }
    }
}
