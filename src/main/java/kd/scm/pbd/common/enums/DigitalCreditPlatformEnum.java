package kd.scm.pbd.common.enums;

/**
 * The digital credit platforms: value = the platform's systype, code = its link type.
 */
public enum DigitalCreditPlatformEnum {
    /**
     * fromVal matches the first value exactly and with case, and getCode returns the second.
     */
    CREDITPLATFORM_TYC("tyc", "TianYanCha"),
    CREDITPLATFORM_TYCMONITOR("tycmonitor", "KD_TYC_MONITOR"),
    CREDITPLATFORM_KDCLOUD("kdcloud", "KD_CLOUD"),
    CREDITPLATFORM_QCC("qcc", "QiChaCha"),
    CREDITPLATFORM_QIXINBAO("qixinbao", "QiXinBao");

    private final String value;
    private final String code;

    DigitalCreditPlatformEnum(String value, String code) {
        this.value = value;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The platform of the systype, or null when no platform has it. */
    public static DigitalCreditPlatformEnum fromVal(String value) {
        for (DigitalCreditPlatformEnum platform : values()) {
            // equals is called on the constant's own value, so a null argument returns null
            // instead of throwing.
            if (platform.value.equals(value)) {
                return platform;
            }
        }
        return null;
    }
}
