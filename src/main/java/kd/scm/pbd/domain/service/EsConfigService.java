package kd.scm.pbd.domain.service;

import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.model.esconfig.EsSyncResult;

/**
 * Writes ES index configurations to the search server.
 */
public interface EsConfigService {
    /** Creates the index anew from the mappings and indexes every matching record. */
    EsSyncResult dataSync(EsConfig config);

    /** Writes the config's fields into its parent's existing index as updates. */
    EsSyncResult dataUpdate(EsConfig config);

    /** Deletes the config's index. */
    EsSyncResult delIndex(EsConfig config);
}
