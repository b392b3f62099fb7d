/*
 * Runs save, delete, submit and unsubmit on rsa_riskwork against a risk R-1 and an open risk event
 * EV-1, both created before each test. Checks the order's status, the remark it leaves on the
 * event and the order count kept on the risk.
 */
package kd.data.rsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.OperationRunner;

/**
 * Jobs on rsa_riskwork: save, delete, submit and unsubmit.
 */
class RiskWorkTest extends OperationTestBase {
    private DynamicObject risk;
    private DynamicObject event;

    @BeforeEach
    void riskAndEvent() {
        risk = stored("rsa_risk", "billno", "R-1");
        event = stored("rsa_riskevent", "billno", "EV-1", "status", "A");
    }

    /**
     * Each plan value becomes one entry row, and the order starts in status C.
     */
    private DynamicObject workOrder(DynamicObject riskEvent, int... plans) {
        DynamicObject order = record("rsa_riskwork", "billno", "WO-1", "billstatus", "C", "riskid", risk, "riskeventid", riskEvent);
        for (int plan : plans) {
            row(order, "entryentity", "plan", plan);
        }
        return order;
    }

    /**
     * Reloads the event on each call, so the remarks reflect the store rather than an earlier
     * copy.
     */
    private DynamicObjectCollection remarks() {
        return load("rsa_riskevent", event).getDynamicObjectCollection("remarkentryentity");
    }

    @Test
    void saveSetsStatusFromPlansAndRemarksTheEvent() {
        DynamicObject order = workOrder(event, 100, 90);
        assertEquals(Collections.emptyList(), OperationRunner.run("rsa_riskwork", "save", order));
        DynamicObject saved = load("rsa_riskwork", order);
        // With plans 100 and 90 the status stays C, and the risk and event numbers are copied onto
        // the order.
        assertEquals("C R-1 EV-1", saved.getString("billstatus") + " " + saved.getString("risknumber") + " " + saved.getString("riskeventnumber"));

        order.getDynamicObjectCollection("entryentity").get(1).set("plan", 100);
        OperationRunner.run("rsa_riskwork", "save", order);
        // Once both plans are 100 the status becomes D, and after both saves the event holds
        // exactly one remark, naming WO-1.
        assertEquals("D", load("rsa_riskwork", order).getString("billstatus"));
        assertEquals(1, remarks().size());
        assertEquals("C 已生成风险事件：WO-1", remarks().get(0).getString("remarkstatus") + " " + remarks().get(0).getString("processremark"));
    }

    @Test
    void saveRefusesANewOrderForAClosedOrTakenEvent() {
        // The same refusal covers an event already closed (C) and one whose riskwork is already
        // filled; neither order is stored.
        String refusal = "该风险事件关联的风险预警单的状态已为关闭状态，无法保存新的风险事件。";
        DynamicObject closed = stored("rsa_riskevent", "billno", "EV-2", "status", "C");
        assertEquals(Collections.singletonList(refusal), OperationRunner.run("rsa_riskwork", "save", workOrder(closed, 100)));
        DynamicObject taken = stored("rsa_riskevent", "billno", "EV-3", "status", "A", "riskwork", "WO-0");
        assertEquals(Collections.singletonList(refusal), OperationRunner.run("rsa_riskwork", "save", workOrder(taken, 100)));
        assertEquals(0, count("rsa_riskwork"));
    }

    @Test
    void deleteTakesTheRemarkOffTheEvent() {
        DynamicObject order = workOrder(event, 100);
        OperationRunner.run("rsa_riskwork", "save", order);

        OperationRunner.run("rsa_riskwork", "delete", order);

        assertNull(load("rsa_riskwork", order));
        // Deleting the order also removes the remark it left on the event.
        assertEquals(0, remarks().size());
    }

    @Test
    void submitAndUnsubmitCountTheRiskWorkOrders() {
        DynamicObject first = stored("rsa_riskwork", "billstatus", "A", "riskid", risk);
        DynamicObject second = stored("rsa_riskwork", "billstatus", "A", "riskid", risk);
        // A third order stays in A and is not counted.
        stored("rsa_riskwork", "billstatus", "A", "riskid", risk);

        OperationRunner.run("rsa_riskwork", "submit", first, second);
        // Only orders out of status A count: submitting two of the three gives 2, and unsubmitting
        // one gives 1.
        assertEquals(2, load("rsa_risk", risk).getInt("riskworkcount"));

        OperationRunner.run("rsa_riskwork", "unsubmit", first);
        assertEquals(1, load("rsa_risk", risk).getInt("riskworkcount"));

        OperationRunner.run("rsa_riskwork", "submit", stored("rsa_riskwork", "billstatus", "A"));
        // Submitting an order with no risk leaves this risk's count unchanged.
        assertEquals(1, load("rsa_risk", risk).getInt("riskworkcount"));
    }
}
