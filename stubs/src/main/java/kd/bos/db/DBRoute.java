// Stand-in for the platform type: a database route; the store has one database, so every route leads there.
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
