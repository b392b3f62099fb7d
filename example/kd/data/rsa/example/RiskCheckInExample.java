/*
 * Runs the checkin operation of rsa_risk end to end. As user 1001 it builds two new risks in
 * status A, stores them and checks them in together. It then reloads each one from the store by
 * its key and prints its number, status, check-in date and auditor.
 */
package kd.data.rsa.example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 示例：登记两条新建的风险（rsa_risk 的 checkin 操作），打印登记后的风险
 */
public class RiskCheckInExample {
    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1001L);
        DynamicObject[] risks = new DynamicObject[2];
        for (int i = 0; i < risks.length; i++) {
            risks[i] = BusinessDataServiceHelper.newDynamicObject("rsa_risk");
            risks[i].set("billno", "RISK-00" + (i + 1));
            risks[i].set("billstatus", "A");
        }
        // Saving first gives each risk the primary key that the reload below needs.
        SaveServiceHelper.save(risks);

        OperationRunner.run("rsa_risk", "checkin", risks);

        for (DynamicObject risk : risks) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(risk.getPkValue(), "rsa_risk");
            System.out.printf("%s billstatus=%s checkindate=%s auditor=%s%n", stored.getString("billno"),
                    stored.getString("billstatus"), stored.get("checkindate"), stored.get("auditor"));
        }
    }
}
