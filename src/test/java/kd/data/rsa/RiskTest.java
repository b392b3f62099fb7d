/*
 * Runs rsa_risk save, checkin, markfocus and cancelmarkfocus, and rsa_riskitem save, as user 7 on
 * a fresh store. Checks the stored fields and the exact refusal messages.
 */
package kd.data.rsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationRunner;

/**
 * Jobs on rsa_risk and on the risk item.
 */
class RiskTest extends OperationTestBase {

    /**
     * A residual risk (isresidue "1") with one analysis row named "1" that holds the given scores
     * and level; a null level leaves the row without one.
     */
    private static DynamicObject residualRisk(int occScore, int resultScore, DynamicObject level) {
        return row(record("rsa_risk", "billno", "R-1", "isresidue", "1"), "anaentryentity",
                "a_name", "1", "a_occscore", occScore, "a_resultscore", resultScore, "a_level", level);
    }

    @Test
    void riskSaveTakesACompleteLevelledResidualRow() {
        DynamicObject risk = residualRisk(3, 4, stored("rsa_risklevel", "name", "高"));

        assertEquals(Collections.emptyList(), OperationRunner.run("rsa_risk", "save", risk));
        assertEquals("高", load("rsa_risk", risk).getDynamicObjectCollection("anaentryentity").get(0).getString("a_level.name"));
    }

    @Test
    void riskSaveRefusals() {
        // An impact score of 0 counts as an incomplete result.
        assertEquals(Collections.singletonList("请输入完整的风险评估结果。"),
                OperationRunner.run("rsa_risk", "save", residualRisk(3, 0, null)));
        // Both scores are given but there is no level, so it is refused with a different message.
        assertEquals(Collections.singletonList("输入的风险评估结果匹配不到风险等级，请调整风险等级评估标准。"),
                OperationRunner.run("rsa_risk", "save", residualRisk(3, 4, null)));
        // Neither refused risk was stored.
        assertEquals(0, count("rsa_risk"));
    }

    @Test
    void checkInAuditsRisks() {
        DynamicObject risk = stored("rsa_risk", "billstatus", "A");

        OperationRunner.run("rsa_risk", "checkin", risk);

        DynamicObject checkedIn = load("rsa_risk", risk);
        assertEquals("C", checkedIn.getString("billstatus"));
        assertEquals(7L, checkedIn.getLong("auditor"));
        // Check-in stamps the check-in date and the audit date with the same value.
        assertEquals(checkedIn.get("checkindate"), checkedIn.get("auditdate"));
    }

    @Test
    void markAndUnmarkKeyRisks() {
        DynamicObject first = stored("rsa_risk");
        DynamicObject second = stored("rsa_risk");

        OperationRunner.run("rsa_risk", "markfocus", first, second);
        // Both flags are read into one string: "11" means both are marked, and after unmarking the
        // second it reads "10".
        assertEquals("11", load("rsa_risk", first).getString("iskeyrisk") + load("rsa_risk", second).getString("iskeyrisk"));

        OperationRunner.run("rsa_risk", "cancelmarkfocus", second);
        assertEquals("10", load("rsa_risk", first).getString("iskeyrisk") + load("rsa_risk", second).getString("iskeyrisk"));
    }

    /**
     * Adds one default-dimension row per index, counting from 0, and one range row per pair of
     * start and end strings.
     */
    private static DynamicObject riskItem(int dimensions, String... ranges) {
        DynamicObject item = record("rsa_riskitem", "number", "I-1");
        for (int i = 0; i < dimensions; i++) {
            row(item, "defaultdimension", "dimension", i);
        }
        for (int i = 0; i < ranges.length; i += 2) {
            row(item, "entryentity", "start", ranges[i], "end", ranges[i + 1]);
        }
        return item;
    }

    @Test
    void riskItemSaveChecksDimensionsAndRanges() {
        // Ranges that share an endpoint, such as 0–10.5 and 10.5–+∞, are accepted as not crossing.
        DynamicObject item = riskItem(2, "-∞", "0", "0", "10.5", "10.5", "+∞");
        assertEquals(Collections.emptyList(), OperationRunner.run("rsa_riskitem", "save", item));
        assertEquals(3, load("rsa_riskitem", item).getDynamicObjectCollection("entryentity").size());

        // One item with five faults. All are reported in one run, in this order, and rows 4 (0–10)
        // and 5 (5–+∞) are the only pair reported as crossing.
        DynamicObject refused = riskItem(1, "1.", "5", "0", "5x", "5", "5", "0", "10", "5", "+∞");
        assertEquals(Arrays.asList("默认统计维度缺少组织或期间的维度，请重新选择指标",
                "第1行，指标起始值不正确，请录入不超过4位小数的数字或-∞",
                "第2行，指标终止值不正确，请录入不超过4位小数的数字或+∞",
                "第3行，指标起始值大于等于终止值，请修改",
                "风险触发条件的值范围存在交叉，请修改：第4行和第5行"), OperationRunner.run("rsa_riskitem", "save", refused));
        // No primary key means the refused item was not stored.
        assertNull(refused.getPkValue());
    }
}
