package se.ixriro.gpx;

/**
 * Track export formats, each making the sink that writes it.
 */
public enum ExportFormat {
	GPX {
		@Override
		public TrackSink createSink() {
			return new GpxWriter();
		}
	};
	
	public abstract TrackSink createSink();
}
