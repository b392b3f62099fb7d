/*
 * Finds the risk level criteria row for a pair of scores in two steps. First, each score must pick
 * exactly one audited, enabled standard from its own list. Then the pair of standard ids must
 * match exactly one row across all criteria records. A missing score, a gap, an overlap or a
 * duplicate makes the result null.
 */
package kd.data.rsa.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 风险等级评估标准帮助类
 */
public class RiskLevelEvalCriteriaHelper {

    /**
     * 按可能性分值、影响分值取风险等级评估标准中唯一对应的分录行（从中取risklevelid）
     * @param occScore 可能性分值
     * @param resultScore 影响分值
     * @return 分录行；分值未录入，或标准、分录行不唯一时返回null
     */
    public static DynamicObject getSingle(BigDecimal occScore, BigDecimal resultScore) {
        DynamicObject occurPossibility = getSingleStandard("rsa_occurpossibility", occScore);
        DynamicObject resultEffect = getSingleStandard("rsa_resulteffect", resultScore);
        if (occurPossibility == null || resultEffect == null) {
            return null;
        }
        List<DynamicObject> matchRows = new ArrayList<>(1);
        for (DynamicObject criteria : BusinessDataServiceHelper.loadFromCache("rsa_levelevacriteria", new QFilter[0]).values()) {
            for (DynamicObject entry : criteria.getDynamicObjectCollection("entryentity")) {
                if (entry.getLong("occurpossibility.id") == occurPossibility.getLong("id")
                        && entry.getLong("resulteffect.id") == resultEffect.getLong("id")) {
                    matchRows.add(entry);
                }
            }
        }
        // Two criteria rows for the same pair count the same as none, so an ambiguous level is
        // never chosen.
        return matchRows.size() == 1 ? matchRows.get(0) : null;
    }

    /**
     * 已审核、可用的标准中，分值落在 (scorefrom, scoreto] 内的唯一一条；分值为0表示未录入
     */
    private static DynamicObject getSingleStandard(String entityName, BigDecimal score) {
        if (score == null || score.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        // The lower bound is exclusive and the upper inclusive. With lists 0–50 and 50–100, a
        // score of 50 falls only in 0–50 and 50.5 only in 50–100, and a negative score matches
        // neither.
        List<DynamicObject> standards = BusinessDataServiceHelper.loadFromCache(entityName, new QFilter[]{
                new QFilter("status", QCP.equals, "C"), new QFilter("enable", QCP.equals, "1")
        }).values().stream()
                .filter(v -> v.getBigDecimal("scorefrom").compareTo(score) < 0 && score.compareTo(v.getBigDecimal("scoreto")) <= 0)
                .collect(Collectors.toList());
        return standards.size() == 1 ? standards.get(0) : null;
    }
}
