package standin.tine;

import java.util.Map;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

/**
 * Stand-in for the write lock of the central archive database (the "Lock DB" of the archive
 * database manager): property ACCESSLOCK of every CTX/HISTORY (and CTX/ARCHIVER) service.
 * Read without input: the holder's user name ("" when free). Write {type, seconds}: type 0/1
 * reserves the database for the caller for that time, 2 releases it; another user's lock that
 * has not run out is refused with "access denied".
 */
final class ArchiveDatabaseLock
{
	private volatile String user;
	private volatile long until;

	static void register(StandInServer srv)
	{
		for (Map.Entry<String, Map<String, StandInServer.Handler>> e : srv.services.entrySet())
			if (e.getKey().endsWith("/HISTORY"))
			{
				ArchiveDatabaseLock lock = new ArchiveDatabaseLock();
				e.getValue().put("ACCESSLOCK", lock::answer);
				Map<String, StandInServer.Handler> archiver = srv.services.get(e.getKey().replace("/HISTORY", "/ARCHIVER"));
				if (archiver != null) archiver.put("ACCESSLOCK", lock::answer);
			}
	}

	private synchronized TDataType answer(StandInServer.Request r)
	{
		boolean held = user != null && until > System.currentTimeMillis();
		if (r.input == null) return new TDataType(held ? user : "");
		String[] in = StandInServer.text(r.input).split(";");
		int type = (int) Double.parseDouble(in[0]);
		int seconds = in.length > 1 ? (int) Double.parseDouble(in[1]) : 60;
		if (held && !user.equals(r.wire.user))
			throw new StandInServer.Failure(TErrorList.access_denied, "the archive database is locked by " + user);
		user = type == 2 ? null : r.wire.user;
		until = System.currentTimeMillis() + seconds * 1000L;
		return new TDataType(user == null ? "" : user);
	}
}
