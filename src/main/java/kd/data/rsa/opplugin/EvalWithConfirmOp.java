/*
 * Confirms risk evaluation bills. Each selected evaluation is marked status C with processing
 * date, modifier and confirmer, and the scores and level of each of its risk entries are copied
 * onto the matching risk's analysis entry. Evaluations are loaded first and indexed by risk id in
 * riskEvalMap, then the referenced risks are loaded and updated in one pass. The level comes from
 * the entry or, when it is empty, from RiskLevelEvalCriteriaHelper using the two scores. Risks are
 * saved before the evaluations, and history log rows are created only for risks already in status
 * C.
 */
package kd.data.rsa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.helper.RiskLevelEvalCriteriaHelper;
import kd.data.rsa.validate.EvalWithConfirmValidator;

/**
 * 风险评估-确认
 */
public class EvalWithConfirmOp extends AbstractOperationServicePlugIn {
    /**
     * Runs only for the confirm operation key; any other key leaves the data untouched. One
     * timestamp and user id are taken up front, so the evaluations, the risks and every log row of
     * one call carry the same values.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if("confirm".equals(operationKey)){
            Date date = new Date();
            long currUserId = RequestContext.get().getCurrUserId();
            DynamicObject[] dataEntities = e.getDataEntities();
            Object[] ids = Arrays.stream(dataEntities).map(v -> v.get("id")).toArray();
            // Evaluations are reloaded by id rather than used straight from the operation
            // arguments, and the map is keyed by the same id that is later looked up through
            // riskEvalMap.
            Map<Object, DynamicObject> rsaEvalwithMap = BusinessDataServiceHelper.loadFromCache(ids, "rsa_evalwith");
            // 入参为空
            if (rsaEvalwithMap == null || rsaEvalwithMap.isEmpty()){
                return;
            }
            Set<Long> riskIds = new HashSet<>(rsaEvalwithMap.size());
            // Maps each risk id to the evaluation that lists it. If two selected evaluations list
            // the same risk, the one iterated last overwrites the earlier one, so only its entries
            // are written to that risk.
            Map<Long,Long> riskEvalMap = new HashMap<>(rsaEvalwithMap.size());
            List<DynamicObject> updateEvalList = new ArrayList<>(rsaEvalwithMap.size());
            // The capacity is only an initial size; the list grows as needed.
            List<DynamicObject> addRiskAnalysisLogs = new ArrayList<>(rsaEvalwithMap.size()*3);
            for (DynamicObject rsaEval : rsaEvalwithMap.values()) {
                DynamicObjectCollection entryEntity = rsaEval.getDynamicObjectCollection("entryentity");
                // Collected as a set, so a risk repeated in one evaluation yields one map entry
                // and one load.
                Set<Long> riskSet = entryEntity.stream()
                        .map(v -> v.getLong("e_risk.id"))
                        .collect(Collectors.toSet());
                // 不同的风险对应对应评估
                for (Long riskId : riskSet) {
                    riskEvalMap.put(riskId,rsaEval.getLong("id"));
                }
                riskIds.addAll(riskSet);
                rsaEval.set("billstatus","C");
                // 处理日期
                rsaEval.set("processdate",date);
                // 修改人
                rsaEval.set("modifier",currUserId);
                // 修改时间
                rsaEval.set("modifytime",date);
                // 确认人
                rsaEval.set("ackuser",currUserId);
                updateEvalList.add(rsaEval);
            }
            // Loads every risk referenced by the selected evaluations in a single call. These
            // objects are changed in place and saved together at the end.
            DynamicObject[] riskLoad = BusinessDataServiceHelper.load(riskIds.toArray(), EntityMetadataCache.getDataEntityType("rsa_risk"));
            for (DynamicObject riskDyn : riskLoad) {
                DynamicObjectCollection anaEntryEntity = riskDyn.getDynamicObjectCollection("anaentryentity");
                // The analysis entry to fill depends on risk status. Status C uses the entry named
                // "1", created with seq 2 when absent. Status A uses the entry named "0", created
                // with seq 1. If several entries share the name, the last one found is used.
                DynamicObject analysisEntry = null;
                // 已审核的风险
                if ("C".equals(riskDyn.getString("billstatus"))){
                    for (DynamicObject entry : anaEntryEntity) {
                        String aName = entry.getString("a_name");
                        if ("1".equals(aName)){
                            analysisEntry = entry;
                        }
                    }
                    if (analysisEntry == null){
                        analysisEntry = new DynamicObject(anaEntryEntity.getDynamicObjectType());
                        analysisEntry.set("a_name","1");
                        analysisEntry.set("seq","2");
                        anaEntryEntity.add(analysisEntry);
                    }
                } else if ("A".equals(riskDyn.getString("billstatus"))){
                    for (DynamicObject entry : anaEntryEntity) {
                        String aName = entry.getString("a_name");
                        if ("0".equals(aName)){
                            analysisEntry = entry;
                        }
                    }
                    if (analysisEntry == null){
                        analysisEntry = new DynamicObject(anaEntryEntity.getDynamicObjectType());
                        analysisEntry.set("a_name","0");
                        analysisEntry.set("seq","1");
                        anaEntryEntity.add(analysisEntry);
                    }
                }
                // Risks in any other status get no write-back and are skipped here, but they are
                // still passed to the save at the end.
                if (analysisEntry == null){
                    // 如果风险不处于审核或者新建状态则结束本次循环
                    continue;
                }

                Long riskId = riskDyn.getLong("id");
                String billStatus = riskDyn.getString("billstatus");
                Long evalId = riskEvalMap.get(riskId);
                DynamicObject evalWithDyn = rsaEvalwithMap.get(evalId);
                // Only this evaluation's entries for the current risk are applied. If the risk
                // appears in several entries, each match is applied in turn, and the last one with
                // a level decides the risk's fields.
                DynamicObjectCollection entryEntity = evalWithDyn.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryEntity) {
                    if (!riskId.equals(entry.getLong("e_risk.id"))){
                        continue;
                    }
                    // 可能性
                    analysisEntry.set("a_occscore",entry.get("e_occscore"));
                    // 可能性描述
                    analysisEntry.set("a_occdesc",entry.get("e_occdesc"));
                    // 影响性
                    analysisEntry.set("a_resultscore",entry.get("e_resultscore"));
                    // 影响性描述
                    analysisEntry.set("a_resultdesc",entry.get("e_resultdesc"));

                    DynamicObject riskLevel = entry.getDynamicObject("e_level");
                    // Fallback: when the entry has no level, it is looked up from the evaluation
                    // criteria by likelihood and impact scores. If no criterion matches, the entry
                    // stays without a level and the rest of the write-back is skipped.
                    if (riskLevel == null){
                        // 标准评价-风险评级
                        DynamicObject levelEvacriteria = RiskLevelEvalCriteriaHelper.getSingle(entry.getBigDecimal("e_occscore"), entry.getBigDecimal("e_resultscore"));
                        riskLevel = levelEvacriteria == null ? null : levelEvacriteria.getDynamicObject("risklevelid");
                    }
                    if (riskLevel == null){
                        continue;
                    }
                    /**
                     * 将评分、风险级别回写到到评估单
                     */
                    entry.set("e_level",riskLevel);
                    /**
                     * 将评分、风险级别回写到风险评估对应的风险
                     */
                    // 风险级别
                    analysisEntry.set("a_level",riskLevel);
                    // 风险评分
                    riskDyn.set("riskscore",entry.get("e_score"));
                    // 风险评估对应的风险
                    riskDyn.set("risklevel",riskLevel);
                    riskDyn.set("isresidue","1");
                    analysisEntry.set("a_score",entry.get("e_score"));
                    /**
                     * 将评估单号回写至风险关联的风险评估记录中
                     */
                    //评估单号
                    analysisEntry.set("a_evalbillno",evalWithDyn.get("evalno"));

                    // Only an already audited risk gets a history row; a risk in status A is
                    // updated without a log.
                    if(StringUtils.equals("C",billStatus)){
                        BigDecimal occScore = entry.getBigDecimal("e_occscore");
                        BigDecimal resultScore = entry.getBigDecimal("e_resultscore");
                        // A missing or zero likelihood or impact score skips only the log; the
                        // fields set above stay on the risk. For example, scores 3 and 0 update
                        // the risk but write no history row.
                        if (occScore == null || resultScore == null ||
                                occScore.compareTo(BigDecimal.ZERO) == 0 || resultScore.compareTo(BigDecimal.ZERO) == 0){
                            continue;
                        }
                        // 将风险评估记录回写到风险分析历史中
                        addRiskAnalysisLogs.add(createRiskAnalysisLog(evalWithDyn, entry,date,currUserId));
                    }
                }
            }
            // Risks are saved first, then the evaluations with status C and written-back levels,
            // then the logs. All three run within this transaction callback.
            SaveServiceHelper.save(riskLoad);
            SaveServiceHelper.update(updateEvalList.toArray(new DynamicObject[0]));
            if (!addRiskAnalysisLogs.isEmpty()){
                SaveServiceHelper.save(addRiskAnalysisLogs.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Builds an unsaved history row from one evaluation entry; the caller collects the rows and
     * saves them all at once. Because e_level was set just before the call, level and leveldesc
     * reflect the resolved level, including one found by the criteria fallback.
     */
    private DynamicObject createRiskAnalysisLog(DynamicObject evalWithDyn,DynamicObject entry,Date date,long currUserId){
        DynamicObject riskAnalysisLog = new DynamicObject(EntityMetadataCache.getDataEntityType("rsa_riskanalysislog"));
        riskAnalysisLog.set("name","1");
        //评估编号
        riskAnalysisLog.set("evalno",evalWithDyn.get("evalno"));
        //可能性
        riskAnalysisLog.set("occscore",entry.get("e_occscore"));
        //可能性描述
        riskAnalysisLog.set("occdesc",entry.get("e_occdesc"));
        //影响性
        riskAnalysisLog.set("resultscore",entry.get("e_resultscore"));
        //影响性描述
        riskAnalysisLog.set("resultdesc",entry.get("e_resultdesc"));
        //风险级别
        riskAnalysisLog.set("level",entry.get("e_level"));
        //风险级别描述
        riskAnalysisLog.set("leveldesc",entry.get("e_level.name"));
        //评分
        riskAnalysisLog.set("score",entry.get("e_score"));
        //创建时间
        riskAnalysisLog.set("createtime",date);
        //创建人
        riskAnalysisLog.set("creator",currUserId);
        // 风险id
        riskAnalysisLog.set("risk",entry.get("e_risk"));
        return riskAnalysisLog;
    }

    /**
     * Registers the validator that is attached to the confirm operation alongside the transaction
     * logic above.
     */
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new EvalWithConfirmValidator());
    }
}
