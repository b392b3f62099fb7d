/*
 * Holds the closed state of a risk event and the status code "C" it is stored as.
 */
package kd.data.rsa.enums;

/**
 * 风险事件状态
 */
public enum RiskEventStatusEnum {
    /**
     * 关闭：已关闭的风险事件及其关闭备注的状态
     */
    CLOSE("C");

    private final String code;

    RiskEventStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
