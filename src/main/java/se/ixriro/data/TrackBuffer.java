package se.ixriro.data;

/**
 * Buffer the GPX exporter keeps for its track. The exporter only constructs it.
 */
public final class TrackBuffer {
}
