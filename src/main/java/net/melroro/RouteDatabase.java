package net.melroro;

import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.Route;

/** Remembers routes that failed so that they can be avoided when creating a new connection. */
public final class RouteDatabase {
    /**
     * Insertion-ordered. A route added twice is held once, and one success clears it however many
     * times it failed. All access is synchronized, so one database can be shared across threads.
     */
    private final Set<Route> failedRoutes = new LinkedHashSet<>();

    /** Removes a route from the failed routes. */
    public synchronized void routeSucceeded(Route route) {
        failedRoutes.remove(route);
    }

    /** Records a route as failed. */
    public synchronized void routeFailed(Route failedRoute) {
        failedRoutes.add(failedRoute);
    }

    /** Returns true if {@code route} is recorded as failed. */
    public synchronized boolean isFailed(Route route) {
        return failedRoutes.contains(route);
    }
}
