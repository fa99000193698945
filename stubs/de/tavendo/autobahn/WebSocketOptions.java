// Stand-in for de.tavendo.autobahn.WebSocketOptions of the Autobahn Android WebSocket client (not
// served anywhere). The callers pass only the defaults, so it has no settings.
package de.tavendo.autobahn;

public class WebSocketOptions {
}
