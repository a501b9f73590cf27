/*
 * Maps each entry state to its stored string, such as "normal" in the test data's state fields.
 */
package kd.tmc.fca.common.enums;

/**
 * 上划、下拨单据分录状态
 */
public enum FcaTransDetailStatusEnum {
    NORMAL("normal");

    private final String value;

    FcaTransDetailStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
