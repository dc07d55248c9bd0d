package kd.scm.pbd.common.constant;

/**
 * Settings of the digital credit platforms' integration links.
 */
public final class PbdTYCContants {
    /** Requests per second that a platform link may send. */
    public static final int max_tps = 10;

    /** The fixed ids of the platforms' integration data sources. */
    public static final long database_id_tyc = 1500000000000000001L;
    /**
     * These ids are literal values. Changing one points that platform at a different data source
     * record, so each must stay distinct.
     */
    public static final long database_id_tycmonitor = 1500000000000000002L;
    public static final long database_id_kd_cloud = 1500000000000000003L;
    public static final long database_id_qichacha = 1500000000000000004L;
    public static final long database_id_qixinbao = 1500000000000000005L;

    private PbdTYCContants() {
    }
}
