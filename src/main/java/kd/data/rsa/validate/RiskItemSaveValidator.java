/*
 * Validates a risk item before saving. The default dimension collection, when present, must hold
 * exactly two rows. Each entry row's start and end must be a number with up to four decimals or an
 * infinity sign, with start below end. Each row that passes is compared with every later valid
 * row, and overlapping pairs are reported with both row numbers. Invalid rows are skipped as
 * comparison targets, so an invalid row is reported only by its own checks and never in an overlap
 * message.
 */
package kd.data.rsa.validate;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

/**
 * 风险项保存校验。
 */
public class RiskItemSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 目标值交叉
        String errorMessage = ResManager.loadKDString("风险触发条件的值范围存在交叉，请修改：第%1$d行和第%2$d行", "RiskItemSaveValidator_0", "data-rsa-opplugin");
        String errorRangeMessage = ResManager.loadKDString("第%d行，指标起始值大于等于终止值，请修改","RiskItemSaveValidator_1","data-rsa-opplugin");
        String startErrorMessage = ResManager.loadKDString("第%d行，指标起始值不正确，请录入不超过4位小数的数字或-∞","RiskItemSaveValidator_2","data-rsa-opplugin");
        String endErrorMessage = ResManager.loadKDString("第%d行，指标终止值不正确，请录入不超过4位小数的数字或+∞","RiskItemSaveValidator_3","data-rsa-opplugin");
        String defaultDimensionError = ResManager.loadKDString("默认统计维度缺少组织或期间的维度，请重新选择指标","RiskItemSaveValidator_4","data-rsa-opplugin");
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObjectCollection defaultDimension = (DynamicObjectCollection) data.getValue("defaultdimension");
            // A null collection passes; a size other than 2 is reported, but the entry checks
            // below still run.
            if (defaultDimension!=null && defaultDimension.size()!= 2) {
                this.addErrorMessage(data, defaultDimensionError);
            }
            DynamicObjectCollection entryCols = (DynamicObjectCollection)data.getValue("entryentity");
            // nextIndex is the current row's 1-based number and also the 0-based index of the next
            // row, so the inner loop starts just after the current one.
            int nextIndex  = 0;
            int size = entryCols.size();
            for (DynamicObject entry : entryCols) {
                nextIndex += 1;
                //取起始和终止值
                String startValue = entry.getString("start");
                String endValue   = entry.getString("end");
                // 指标起始值校验
                if (!startValidate(startValue)) {
                    this.addErrorMessage(data, String.format(startErrorMessage, nextIndex));
                    // continue skips the end, range and overlap checks for this row, so only the
                    // first problem found in a row is reported.
                    continue;
                }
                // 指标终止值校验
                if (!endValidate(endValue)) {
                    this.addErrorMessage(data, String.format(endErrorMessage, nextIndex));
                    continue;
                }
                if (isErrorRange(entry)) {
                    this.addErrorMessage(data, String.format(errorRangeMessage, nextIndex));
                    continue;
                }
                // 与后续分录逐条比较
                if (nextIndex<size) {
                    // Each pair is compared once, from the earlier row; with rows 1, 2 and 3 the
                    // pairs are 1-2, 1-3 and 2-3.
                    for (int j=nextIndex;j< size; j++) {
                        DynamicObject targetEntry = entryCols.get(j);
                        String targetStartValue = targetEntry.getString("start");
                        String targetEndValue = targetEntry.getString("end");
                        // 判断指标的起始和终止值的合法性
                        if (!startValidate(targetStartValue) || !endValidate(targetEndValue)) {
                            // Invalid target rows are skipped because their own pass reports them,
                            // and new BigDecimal in isCross would throw on text such as "abc".
                            continue;
                        }
                        // 判断指标值范围是否合法
                        if (isErrorRange(targetEntry)) {
                            continue;
                        }
                        // 判断范围是否交叉
                        if (isCross(entry, targetEntry)) {
                            // j + 1 turns the 0-based index into the row number shown to the user.
                            this.addErrorMessage(data, String.format(errorMessage, nextIndex, j + 1));
                        }
                    }
                }
            }
        }
    }

    /**
     * 起始值合法性校验
     * @param start 起始值
     * @return 是否合法
     */
    private boolean startValidate(String start) {
        if (StringUtils.isEmpty(start)) {
            return false;
        }
        // Accepts -∞, digits with an optional minus sign, or the same with 1 to 4 decimals;
        // matches() needs the whole string, so "1.23456", "+5" and ".5" are rejected.
        Pattern p = Pattern.compile("(-∞)|(-{0,1}\\d{1,})|(-{0,1}\\d{1,}\\.\\d{1,4})");
        Matcher matcher = p.matcher(start);
        return matcher.matches();
    }

    /**
     * 结束值合法性校验
     * @param end 终止值
     * @return 是否合法
     */
    private boolean endValidate(String end) {
        if (StringUtils.isEmpty(end)) {
            return false;
        }
        // Same rules as startValidate except that the infinity alternative is +∞, so -∞ is not a
        // valid end.
        Pattern p = Pattern.compile("(\\+∞)|(-{0,1}\\d{1,})|(-{0,1}\\d{1,}\\.\\d{1,4})");
        Matcher matcher = p.matcher(end);
        return matcher.matches();
    }

    /**
     * 是否起始值大于等于终止值
     * @param entry  分录
     * @return 是否起始值大于等于终止值
     */
    private boolean isErrorRange(DynamicObject entry){
        String startValue = entry.getString("start");
        String endValue = entry.getString("end");
        // Infinite bounds become null so they never make a range invalid; start -∞ with end 5
        // passes, while start 5 with end 5 fails because equal values count as invalid.
        BigDecimal start = isNegativeInfinity(startValue) ? null : new BigDecimal(startValue);
        BigDecimal end = isPositiveInfinity(endValue) ? null : new BigDecimal(endValue);
        // 判断起始值是否大于等于终止值
        return start != null && end != null && start.compareTo(end) >= 0;
    }

    /**
     * 是否起始值为负无穷
     * @param startValue 起始值
     * @return 是否存在值为负无穷
     */
    private boolean isNegativeInfinity(String startValue){
        return "-∞".equals(startValue);
    }

    /**
     * 是否终止值为正无穷
     * @param endValue 结束值
     * @return 是否存在值为正无穷
     */
    private boolean isPositiveInfinity(String endValue){
        return "+∞".equals(endValue);
    }

    /**
     * 是否存在范围交叉
     * @param entry     分录上一条
     * @param nextEntry 分录下一条
     * @return 是否存在交叉
     */
    private boolean isCross(DynamicObject entry, DynamicObject nextEntry) {
        String currentStartValue = entry.getString("start");
        // Infinities become Long.MIN_VALUE and Long.MAX_VALUE, so every bound is a BigDecimal and
        // compareTo can order them directly.
        BigDecimal currentStart = isNegativeInfinity(currentStartValue) ? new BigDecimal(Long.MIN_VALUE) : new BigDecimal(currentStartValue);
        String currentEndValue = entry.getString("end");
        BigDecimal currentEnd = isPositiveInfinity(currentEndValue) ? new BigDecimal(Long.MAX_VALUE) : new BigDecimal(currentEndValue);
        String nextStartValue = nextEntry.getString("start");
        BigDecimal nextStart = isNegativeInfinity(nextStartValue) ? new BigDecimal(Long.MIN_VALUE) : new BigDecimal(nextStartValue);
        String nextEndValue = nextEntry.getString("end");
        BigDecimal nextEnd = isPositiveInfinity(nextEndValue) ? new BigDecimal(Long.MAX_VALUE) : new BigDecimal(nextEndValue);
        // (a,b)和(c,d)  (c,d)在(a,b)的右边
        boolean less;
        try {
            // Current lies left of next when its end is at or below next's start, so touching
            // ranges do not cross: for [0,10] and [10,20], 10 <= 10 gives less = true.
            less = ((currentStart == null || currentStart.compareTo(currentEnd) < 0) &&
                    currentEnd.compareTo(nextStart) <= 0
                    && (nextEnd == null || nextStart.compareTo(nextEnd) < 0));
        } catch (Throwable e) {
            // Any exception from the comparisons counts as not separated on this side.
            less = false;
        }
        // (a,b)和(c,d)  (c,d)在(a,b)的左边
        boolean large;
        try {
            // Mirror test: next lies left of current when next's end is at or below current's
            // start, for example [0,10] as next and [10,20] as current.
            large = ((nextStart == null || nextStart.compareTo(nextEnd) < 0) &&
                    nextEnd.compareTo(currentStart) <= 0
                    && (currentEnd == null || currentStart.compareTo(currentEnd) < 0));
        } catch (Throwable e) {
            large = false;
        }
        // A crossing is reported when neither side separates; for [0,10] and [5,20], 10 <= 5 and
        // 20 <= 0 both fail, so isCross returns true.
        return !(less || large);
    }
}
