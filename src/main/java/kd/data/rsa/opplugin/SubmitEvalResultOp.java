/*
 * Reports evaluation results. It reloads the rsa_evalwith records by the operation's keys and sets
 * billstatus to "C". It stamps processing and modify times, with the current user as operator and
 * modifier, and saves the batch. After that save, it calls EvalWithHelper.judgeCreateEvalAck once
 * for each distinct evalno among the saved records.
 */
package kd.data.rsa.opplugin;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.helper.EvalWithHelper;

/**
 * @DESC: 上报评估结果
 */
public class SubmitEvalResultOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(SubmitEvalResultOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            // A null or empty selection is logged and the hook stops, so no helper call is made
            // either.
            logger.error("[DATA-RSA] SubmitEvalResultOp dataEntities is empty");
            return;
        }
        //获取当前操作单据ids
        Object[] pkIds = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pkIds[i] = dataEntities[i].getPkValue();
        }
        // One Date and user id serve every record, so processdate and modifytime match across the
        // batch.
        Date date = new Date();
        long userId = RequestContext.get().getCurrUserId();

        DynamicObject[] dys = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("rsa_evalwith"));
        for (DynamicObject dy : dys) {
            //更新状态为已上报、处理时间、操作人（上报人）
            dy.set("billstatus", "C");
            dy.set("processdate", date);
            dy.set("operator", userId);
            dy.set("modifytime", date);
            dy.set("modifier", userId);
        }
        SaveServiceHelper.save(dys);
        logger.info("[DATA-RSA] SubmitEvalResultOp save success");

        //判断是否需要新建评估确认书
        Set<String> evalNoSet = Stream.of(dys).map(dy -> dy.getString("evalno")).collect(Collectors.toSet());
        for (String evalNo : evalNoSet) {
            // The helper runs only after the save above, one number at a time.
            EvalWithHelper.judgeCreateEvalAck(evalNo);
        }
        logger.info("[DATA-RSA] SubmitEvalResultOp judgeCreateEvalAck success");
    }
}
