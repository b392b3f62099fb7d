/*
 * Runs the confirm, delete, submitresult and revokeresult operations of rsa_evalwith as user 7 on
 * a store reset before each test, and checks what each one writes. Evaluation bills
 * (rsa_riskeval_BT_S) and acknowledgements (rsa_evalack_BT_S) share the entity and differ only by
 * bill type. Each test builds them with bill and evalRow, on top of one level criteria row made
 * before each test.
 */
package kd.data.rsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Jobs on rsa_evalwith: confirm, delete, submit result, revoke result.
 */
class EvalWithTest extends OperationTestBase {
    private DynamicObject level;

    /** Scores 0-5 of likelihood and impact give the level 高. */
    @BeforeEach
    void criteria() {
        // Both standards cover (0, 5], so a likelihood score of 3 can find a level while 6 finds
        // none.
        DynamicObject occ = stored("rsa_occurpossibility", "scorefrom", 0, "scoreto", 5, "status", "C", "enable", "1");
        DynamicObject result = stored("rsa_resulteffect", "scorefrom", 0, "scoreto", 5, "status", "C", "enable", "1");
        level = stored("rsa_risklevel", "name", "高", "status", "C");
        // One criteria row pairs the two standards with the level 高, which is therefore the only
        // level any row here can get.
        save(row(record("rsa_levelevacriteria"), "entryentity",
                "occurpossibility", occ, "resulteffect", result, "risklevelid", level));
    }

    private static DynamicObject bill(String billType, String status, String evalNo) {
        return record("rsa_evalwith", "billtype", billType(billType), "billstatus", status, "evalno", evalNo);
    }

    /**
     * Every row carries result score 4 and total 12, so only the likelihood score varies; the bill
     * is returned so calls can nest to add several rows.
     */
    private static DynamicObject evalRow(DynamicObject bill, DynamicObject risk, int occScore) {
        return row(bill, "entryentity", "e_risk", risk, "e_occscore", occScore, "e_occdesc", "较可能",
                "e_resultscore", 4, "e_resultdesc", "较大", "e_score", 12);
    }

    @Test
    void confirmWritesLevelAndAnalysisBackToRisks() {
        DynamicObject audited = stored("rsa_risk", "billstatus", "C");
        DynamicObject fresh = stored("rsa_risk", "billstatus", "A");
        // One acknowledgement with two rows: one on a risk already in status C and one on a risk
        // still in A.
        DynamicObject ack = save(evalRow(evalRow(bill("rsa_evalack_BT_S", "A", "EV-1"), audited, 3), fresh, 3));

        // An empty message list means the operation refused nothing.
        assertEquals(Collections.emptyList(), OperationRunner.run("rsa_evalwith", "confirm", ack));

        for (DynamicObject risk : new DynamicObject[]{audited, fresh}) {
            DynamicObject stored = load("rsa_risk", risk);
            assertEquals(level.getPkValue(), stored.get("risklevel.id"));
            assertEquals(12, stored.getInt("riskscore"));
            DynamicObject analysis = stored.getDynamicObjectCollection("anaentryentity").get(0);
            // The analysis row's a_name ends up "1" for the risk in C and "0" for the one in A.
            assertEquals(risk == audited ? "1" : "0", analysis.getString("a_name"));
            assertEquals("3 较可能 4 较大 高 12 EV-1", analysis.getString("a_occscore") + " " + analysis.getString("a_occdesc") + " "
                    + analysis.getString("a_resultscore") + " " + analysis.getString("a_resultdesc") + " "
                    + analysis.getString("a_level.name") + " " + analysis.getString("a_score") + " " + analysis.getString("a_evalbillno"));
        }
        DynamicObject confirmed = load("rsa_evalwith", ack);
        assertEquals("C", confirmed.getString("billstatus"));
        // 7 is the user the test base sets before each test.
        assertEquals(7L, confirmed.getLong("ackuser"));
        confirmed.getDynamicObjectCollection("entryentity").forEach(row -> assertEquals("高", row.getString("e_level.name")));
        Map<Object, DynamicObject> logs = BusinessDataServiceHelper.loadFromCache("rsa_riskanalysislog", (QFilter[]) null);
        // Only the risk in status C gets a log entry; the one in A gets none.
        assertEquals(1, logs.size());
        DynamicObject log = logs.values().iterator().next();
        assertEquals(audited.getPkValue(), log.get("risk.id"));
        assertEquals("高", log.getString("leveldesc"));
    }

    @Test
    void confirmRefusals() {
        DynamicObject risk = stored("rsa_risk", "billstatus", "C");
        // Row 2's likelihood of 6 lies outside (0, 5], so no level is found. Row 1 is valid and
        // names the same risk, yet nothing is written.
        DynamicObject noLevel = save(evalRow(evalRow(bill("rsa_evalack_BT_S", "A", "EV-1"), risk, 3), risk, 6));
        assertEquals(Collections.singletonList("第2行风险的评估结果在风险等级评估标准中没有对应的风险等级，请维护风险等级评估标准。"),
                OperationRunner.run("rsa_evalwith", "confirm", noLevel));
        assertEquals("A", load("rsa_evalwith", noLevel).getString("billstatus"));
        // A level id of 0 means the risk got no level.
        assertEquals(0, load("rsa_risk", risk).getLong("risklevel.id"));

        DynamicObject evaluation = save(evalRow(bill("rsa_riskeval_BT_S", "C", "EV-2"), risk, 3));
        assertEquals(Collections.singletonList("所选单据中存在单据类型不是风险评估确认单的单据，不允许确认。"),
                OperationRunner.run("rsa_evalwith", "confirm", evaluation));
        // Neither refusal leaves an analysis log.
        assertEquals(0, count("rsa_riskanalysislog"));

        // A mixed selection, in either order: each evaluation bill is refused, the acknowledgement is confirmed.
        for (boolean ackFirst : new boolean[]{true, false}) {
            DynamicObject evalRisk = stored("rsa_risk", "billstatus", "A");
            DynamicObject pending = save(evalRow(bill("rsa_riskeval_BT_S", "A", "EV-3"), evalRisk, 3));
            DynamicObject ack = save(evalRow(bill("rsa_evalack_BT_S", "A", "EV-3"), stored("rsa_risk", "billstatus", "A"), 3));
            assertEquals(Collections.singletonList("所选单据中存在单据类型不是风险评估确认单的单据，不允许确认。"),
                    ackFirst ? OperationRunner.run("rsa_evalwith", "confirm", ack, pending)
                            : OperationRunner.run("rsa_evalwith", "confirm", pending, ack));
            assertEquals("A C", load("rsa_evalwith", pending).getString("billstatus") + " " + load("rsa_evalwith", ack).getString("billstatus"));
            // The risk on the refused evaluation bill gets no level.
            assertEquals(0, load("rsa_risk", evalRisk).getLong("risklevel.id"));
        }
    }

    @Test
    void deleteRefusedWhereAcknowledgementConfirmed() {
        // save returns its first record, so acknowledged is the EV-1 evaluation bill, whose
        // acknowledgement is already in C; EV-2 has no acknowledgement.
        DynamicObject acknowledged = save(bill("rsa_riskeval_BT_S", "C", "EV-1"), bill("rsa_evalack_BT_S", "C", "EV-1"));
        DynamicObject open = save(bill("rsa_riskeval_BT_S", "C", "EV-2"));

        List<String> messages = OperationRunner.run("rsa_evalwith", "delete", acknowledged, open);

        // Deleting both yields one refusal: the EV-1 bill stays and the EV-2 bill is gone, so
        // refusals apply bill by bill.
        assertEquals(Collections.singletonList("所选单据：单据编号的评估结果已被确认，不允许删除。"), messages);
        assertEquals("EV-1", load("rsa_evalwith", acknowledged).getString("evalno"));
        assertNull(load("rsa_evalwith", open));
    }

    @Test
    void submitResultBringsAcknowledgementWithTheLastBill() {
        // Two evaluation bills under EV-1; stored("rsa_risk") makes a risk with no values set.
        DynamicObject first = evalRow(bill("rsa_riskeval_BT_S", "A", "EV-1"), stored("rsa_risk"), 3);
        DynamicObject second = evalRow(bill("rsa_riskeval_BT_S", "A", "EV-1"), stored("rsa_risk"), 2);
        save(first, second);
        QFilter[] ackFilter = {new QFilter("billtype.number", "=", "rsa_evalack_BT_S")};

        OperationRunner.run("rsa_evalwith", "submitresult", first);
        assertEquals("C", load("rsa_evalwith", first).getString("billstatus"));
        // While the second bill is still in A, no acknowledgement exists yet.
        assertEquals(0, BusinessDataServiceHelper.loadFromCache("rsa_evalwith", ackFilter).size());

        OperationRunner.run("rsa_evalwith", "submitresult", second);
        // Submitting again must not add a second acknowledgement.
        OperationRunner.run("rsa_evalwith", "submitresult", second);
        Map<Object, DynamicObject> acks = BusinessDataServiceHelper.loadFromCache("rsa_evalwith", ackFilter);
        assertEquals(1, acks.size());
        DynamicObject ack = acks.values().iterator().next();
        assertEquals("A EV-1", ack.getString("billstatus") + " " + ack.getString("evalno"));
        // There is one row per evaluation bill, and the second bill's row (likelihood 2) sits at
        // index 1.
        assertEquals(2, ack.getDynamicObjectCollection("entryentity").size());
        assertEquals(2, ack.getDynamicObjectCollection("entryentity").get(1).getInt("e_occscore"));
    }

    @Test
    void revokeResultPutsBillBackToA() {
        DynamicObject evaluation = bill("rsa_riskeval_BT_S", "C", "EV-1");
        evaluation.set("processdate", new Date());
        save(evaluation);

        OperationRunner.run("rsa_evalwith", "revokeresult", evaluation);

        DynamicObject revoked = load("rsa_evalwith", evaluation);
        // Revoking puts the bill back to A, clears processdate and records user 7 as operator.
        assertEquals("A", revoked.getString("billstatus"));
        assertNull(revoked.get("processdate"));
        assertEquals(7L, revoked.getLong("operator"));
    }
}
