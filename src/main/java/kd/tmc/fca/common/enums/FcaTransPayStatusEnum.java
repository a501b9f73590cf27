/*
 * Maps each payment state to its stored string, such as "paysuccess" in the test data's paystatus
 * fields.
 */
package kd.tmc.fca.common.enums;

/**
 * 上划、下拨单据分录付款状态
 */
public enum FcaTransPayStatusEnum {
    PAYSUCCESS("paysuccess");

    private final String value;

    FcaTransPayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
