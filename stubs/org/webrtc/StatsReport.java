// Stand-in for org.webrtc.StatsReport of the WebRTC media engine. The callers only pass arrays of
// it along, so it has no members.
package org.webrtc;

public class StatsReport {
}
