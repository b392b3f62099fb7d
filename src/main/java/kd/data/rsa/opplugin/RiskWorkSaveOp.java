/*
 * Handles saving a risk work order in three stages. First it registers RiskWorkSaveValidator.
 * Before the transaction, it normalises the bill status from entry progress and copies the bill
 * numbers of the linked risk and risk event into text fields. After the transaction, it adds a
 * CLOSE remark naming the order's bill number to the linked risk event. processRemark and
 * isProcessRemark define that remark's text and match test, and RiskWorkDeleteOp uses them so
 * deletion removes what saving added.
 */
package kd.data.rsa.opplugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.rsa.enums.RiskEventStatusEnum;
import kd.data.rsa.validate.RiskWorkSaveValidator;

public class RiskWorkSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RiskWorkSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null) {
            return;
        }

        for (DynamicObject dataEntity : dataEntities) {
            // 获取当前是否完成状态
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            // Only orders already in C or D are re-evaluated; any other status is left as it is.
            if ("C".equals(dataEntity.getString("billstatus"))
                    || "D".equals(dataEntity.getString("billstatus"))) {
                // The status becomes D only if there is at least one entry and every entry's plan
                // is exactly 100. For example, plans 100 and 80 give C, and an order in D whose
                // entry drops back to 80 returns to C.
                boolean changeStatus = true;
                if (entryentity.isEmpty()) {
                    // 如果没有条目，还是暂存状态
                    changeStatus = false;
                } else {
                    // 如果有条目，判断是否一进度都100
                    for (DynamicObject entry : entryentity) {
                        // A null plan counts as not finished, the same as any value other than
                        // 100.
                        if (entry.get("plan") == null || entry.getInt("plan") != 100) {
                            changeStatus = false;
                        }
                    }
                }
                if (changeStatus) {
                    dataEntity.set("billstatus", "D");
                } else {
                    dataEntity.set("billstatus", "C");
                }
            }

            // The linked risk's bill number is copied into risknumber; with no linked risk the
            // field keeps what it held.
            if (dataEntity.getDynamicObject("riskid") != null) {
                dataEntity.set("risknumber", dataEntity.getDynamicObject("riskid").getString("billno"));
            }
            // Same copy for the risk event's bill number into riskeventnumber.
            if (dataEntity.getDynamicObject("riskeventid") != null) {
                dataEntity.set("riskeventnumber", dataEntity.getDynamicObject("riskeventid").getString("billno"));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only a single-entity save adds the remark; a batch save of several orders adds none.
        if (dataEntities.length == 1) {
            DynamicObject dataEntity = dataEntities[0];
            // A non-empty riskeventid string is used as the test that an event is linked; its id
            // is then read through riskeventid.id.
            if (StringUtils.isNotEmpty(dataEntity.getString("riskeventid"))) {
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle(dataEntity.getLong("riskeventid.id"), MetadataServiceHelper.getDataEntityType("rsa_riskevent"));
                DynamicObjectCollection remarkEntryEntity = dyn.getDynamicObjectCollection("remarkentryentity");
                String processRemark = processRemark(dataEntity.get("billno"));
                // Skips the add if a CLOSE remark for this bill number already exists, so re-saving
                // does not duplicate it. RiskWorkDeleteOp removes the remark with the same test.
                for (DynamicObject remark : remarkEntryEntity) {
                    if (isProcessRemark(remark, processRemark)) {
                        // Returning ends the hook, so nothing is saved when a matching remark is
                        // already present.
                        return;
                    }
                }

                // The new row is built from the collection's own row type before its fields are
                // filled.
                DynamicObject entry = new DynamicObject(remarkEntryEntity.getDynamicObjectType());
                entry.set("remarkstatus", RiskEventStatusEnum.CLOSE.getCode());
                entry.set("processremark", processRemark);
                entry.set("remarkdate", new Date());
                entry.set("remarkuser", RequestContext.get().getCurrUserId());
                remarkEntryEntity.add(entry);
                // Only the risk event is saved here, as a separate save after the order's
                // transaction has run.
                SaveServiceHelper.save(new DynamicObject[]{dyn});
            }
        }
    }

    /**
     * 工单在风险事件上的关闭备注，RiskWorkDeleteOp 按同一文本移除
     */
    static String processRemark(Object billNo) {
        // The bill number fills the %s slot of the loaded template. Saving and deleting both build
        // the text here, so their strings compare equal for the same bill number.
        return String.format(ResManager.loadKDString("已生成风险事件：%s", "RiskWorkSaveOp_0", "data-rsa-opplugin"), billNo);
    }

    /**
     * 是否为该关闭备注：保存时据此不重复添加，RiskWorkDeleteOp 据此移除
     */
    static boolean isProcessRemark(DynamicObject remark, String processRemark) {
        // Both the CLOSE status and the exact text must match; the null check keeps equals from
        // being called on a missing remark text.
        return RiskEventStatusEnum.CLOSE.getCode().equals(remark.getString("remarkstatus"))
                && remark.get("processremark") != null
                && remark.getString("processremark").equals(processRemark);
    }
}
