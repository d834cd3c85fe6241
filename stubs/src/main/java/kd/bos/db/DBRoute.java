/* Stand-in for the platform's database route (kd.bos.db). The stand-in has one database, which every route reaches. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute scm = new DBRoute("scm");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
