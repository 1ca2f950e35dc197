package standin.tine;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the names under which the event archive programs reach a context's event archive
 * (not for outside code): the viewers list the contexts of server EVENTS and read the trigger
 * status (property TRIGGER.STATUS, device = trigger) from server EVENTSTORE. Both are the
 * context's event archive service CTX/EVENTA, in the contexts whose event archive has triggers.
 * It also keeps the data-file server TEST/CAMERAS (property FRAME, one device per camera) at the
 * current frame of the cameras of /TEST/VIDEO, so that a trigger archives camera frames.
 */
final class EventStore
{
	static void register(StandInServer srv)
	{
		for (Map.Entry<String, Map<String, StandInServer.Handler>> e : new ArrayList<>(srv.services.entrySet()))
			if (e.getKey().endsWith("/EVENTA") && !e.getValue().get("TRIGGERS").read(null).toString().trim().isEmpty())
			{
				String ctx = e.getKey().substring(0, e.getKey().length() - "/EVENTA".length());
				srv.services.putIfAbsent(ctx + "/EVENTS", e.getValue());
				srv.services.putIfAbsent(ctx + "/EVENTSTORE", e.getValue());
			}
	}

	/** Registered before the event archive, so that its triggers find a frame from the start. */
	static final class Cameras
	{
		static void register(StandInServer srv)
		{
			StandInData.Server cameras = srv.data.server("TEST/CAMERAS");
			Map<String, StandInServer.Handler> video = srv.services.get(VideoSource.SERVICE);
			if (cameras == null || video == null) return;
			Runnable frames = () -> {
				for (String d : cameras.devices)
					cameras.values.put((d + "/FRAME").toUpperCase(), video.get("FRAME.SCHED").read(new StandInServer.Request(null, null, d, null)));
			};
			frames.run();
			ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "stand-in cameras");
				t.setDaemon(true);
				return t;
			});
			timer.scheduleAtFixedRate(frames, 1, 1, TimeUnit.SECONDS);
		}
	}
}
