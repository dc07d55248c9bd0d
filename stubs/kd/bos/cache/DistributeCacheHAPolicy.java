package kd.bos.cache;

/**
 * Stand-in of the host platform's high-availability policy of a distributed cache; the in-memory
 * stand-in has one node, so the policy carries no settings.
 */
public class DistributeCacheHAPolicy {
}
