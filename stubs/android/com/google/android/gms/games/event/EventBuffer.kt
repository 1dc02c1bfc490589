// Stand-in for Play Games Services v2's event buffer: the loaded event counts by event id.
package com.google.android.gms.games.event

class EventBuffer(val counts: Map<String, Long>)
