package kd.bos.service.upgrade;

/**
 * Stand-in of the host platform's upgrade step, run before an app's SQL scripts.
 */
public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
