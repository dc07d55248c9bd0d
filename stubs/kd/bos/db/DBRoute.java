package kd.bos.db;

/**
 * Stand-in of the host platform's database route; the stand-in has one database for every route.
 */
public class DBRoute {
    public DBRoute(String routeKey) {
        // every route leads to the one database of the stand-in
    }
}
