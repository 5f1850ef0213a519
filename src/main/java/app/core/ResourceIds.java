/*
 * Android string resource ids for the app credentials and the server and websocket domains, read
 * through AppContext.
 */
package app.core;

// String resource ids.
public final class ResourceIds {
    public static final int appIdRes = 2131624185;
    public static final int appSecretRes = 2131624186;
    public static final int serverDomainRes = 2131624187;
    public static final int websocketDomainRes = 2131624188;
}
