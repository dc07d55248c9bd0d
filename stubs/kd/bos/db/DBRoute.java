package kd.bos.db;

/**
 * Stand-in of the host platform's database route; the stand-in has one database for every route.
 */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
