/*
 * Hands out domain services by interface. EsConfigService is the only known type and is built anew
 * for the given region on each call; any other type throws IllegalArgumentException.
 */
package kd.scm.pbd.domain.service;

import kd.scm.pbd.domain.service.impl.HttpEsConfigService;

/**
 * The domain services, per region.
 */
public final class PbdDomainServiceFactory {
    private PbdDomainServiceFactory() {
    }

    public static <T> T serviceOf(Class<T> type, String region) {
        if (type == EsConfigService.class) {
            return type.cast(new HttpEsConfigService(region));
        }
        throw new IllegalArgumentException("no domain service " + type.getName());
    }
}
