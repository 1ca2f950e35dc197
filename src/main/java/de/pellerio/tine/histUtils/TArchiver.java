package de.pellerio.tine.histUtils;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.stringUtils.KeyAliasPair;
import de.pellerio.tine.types.NAME64DBLDBL;

import java.io.IOException;

/**
 * The configuration of a context's central archiver (server ARCHIVER): its data-acquisition
 * records, the key files naming their columns, the filters, the inputs of records, and the
 * keyword priors (archived names that replace older ones over a time span, with their devices).
 * Readers throw IOException when the archiver cannot be reached or refuses; setters return the
 * completion code.
 */
public final class TArchiver
{
	private TArchiver() {}

	private static String archiver(String ctx) { return "/" + ctx + "/ARCHIVER"; }

	private static String[] read(String ctx, String table, Object... key) throws IOException
	{
		String[] r = THistory.table(archiver(ctx), table, key);
		if (r == null) throw new IOException("/" + ctx + "/ARCHIVER " + table + ": " + de.pellerio.tine.definitions.TErrorList.toString(ServiceRecords.lastStatus));
		return r;
	}

	public static DAQRec[] getDAQRecords(String ctx) throws IOException { return ServiceRecords.fromRows(DAQRec.class, read(ctx, "DAQRECORDS")); }

	/** Stores the given records (new or changed, by record number); the archiver keeps its other records. */
	public static int setDAQRecords(String ctx, DAQRec[] recs) throws IOException
	{
		java.util.Map<Integer, DAQRec> all = new java.util.TreeMap<Integer, DAQRec>();
		for (DAQRec r : getDAQRecords(ctx)) all.put(r.getRecordNumber(), r);
		for (DAQRec r : recs) all.put(r.getRecordNumber(), r);
		return THistory.setTable(archiver(ctx), "DAQRECORDS", all.values().toArray(new DAQRec[0]));
	}

	public static DAQPrm[] getDAQKeyInfo(String ctx, String keyFile) throws IOException
	{
		return ServiceRecords.fromRows(DAQPrm.class, read(ctx, "DAQKEYS", keyFile));
	}

	public static int setDAQKeyInfo(String ctx, String keyFile, DAQPrm[] prms) throws IOException
	{
		return THistory.setTable(archiver(ctx), "DAQKEYS", prms, keyFile);
	}

	public static DAQFltr[] getDAQFilterTable(String ctx) throws IOException { return ServiceRecords.fromRows(DAQFltr.class, read(ctx, "DAQFILTERS")); }

	public static int setDAQFilterTable(String ctx, DAQFltr[] fltrs) throws IOException { return THistory.setTable(archiver(ctx), "DAQFILTERS", fltrs); }

	/** The number of filters every archiver has (they come first in the filter table): the filter that passes everything. */
	public static int getNumberStockFilters() { return 1; }

	/** The input a record sends with its requests (from its input file), in the record's input format. */
	public static TDataType getDAQRecInput(String ctx, DAQRec rec) throws IOException
	{
		String[] r = read(ctx, "DAQINPUT", rec.getInputFileName());
		TDataType d = TDataType.toTDataType(String.join("\n", r), (short) rec.getInputFormat());
		return d != null ? d : new TDataType(String.join("\n", r));
	}

	public static int setDAQRecInput(String ctx, DAQRec rec, TDataType input) throws IOException
	{
		input.setArrayDelimiter("\n");
		return ServiceRecords.write(archiver(ctx), "DAQINPUT", rec.getInputFileName() + "\n" + input.toString() + "\n");
	}

	/** The keywords that have priors. */
	public static String[] getKeywordPriorRecords(String ctx) throws IOException { return THistory.names(archiver(ctx), "PRIORS"); }

	/** The priors of a keyword: the older name with the span (s) it was archived under it. */
	public static NAME64DBLDBL[] getKeywordPriorRecords(String ctx, String keyword) throws IOException
	{
		String[] r = read(ctx, "PRIORS", keyword);
		if (r.length == 0) throw new IOException("keyword " + keyword + " not yet registered");
		NAME64DBLDBL[] p = new NAME64DBLDBL[r.length];
		for (int i = 0; i < r.length; i++)
		{
			String[] c = r[i].split("\t");
			p[i] = new NAME64DBLDBL(c[0], Double.parseDouble(c[1]), Double.parseDouble(c[2]));
		}
		return p;
	}

	public static int setKeywordPriorRecords(String ctx, String keyword, NAME64DBLDBL[] priors)
	{
		StringBuilder sb = new StringBuilder(keyword).append('\n');
		for (NAME64DBLDBL p : priors) sb.append(ServiceRecords.row(p.getName().trim(), p.d1val, p.d2val)).append('\n');
		return ServiceRecords.write(archiver(ctx), "PRIORS", sb.toString());
	}

	/** The devices of a prior name (of a keyword) with their aliases. */
	public static KeyAliasPair[] getKeywordPriorDevices(String ctx, String keyword, String prior) throws IOException
	{
		String[] r = read(ctx, "PRIORDEVICES", prior);
		KeyAliasPair[] k = new KeyAliasPair[r.length];
		for (int i = 0; i < r.length; i++)
		{
			String[] c = r[i].split("\t", -1);
			k[i] = new KeyAliasPair(c[0], c.length > 1 ? c[1] : "");
		}
		return k;
	}

	public static int setKeywordPriorDevices(String ctx, String prior, KeyAliasPair[] pairs)
	{
		StringBuilder sb = new StringBuilder(prior).append('\n');
		for (KeyAliasPair p : pairs) sb.append(ServiceRecords.row(p.getKeyword(), p.getAlias())).append('\n');
		return ServiceRecords.write(archiver(ctx), "PRIORDEVICES", sb.toString());
	}

	/** Makes the archiver read its configuration again. */
	public static int reloadDatabase(String ctx) { return ServiceRecords.write(archiver(ctx), "RELOAD", ""); }

	/** Makes the archiver apply the changed records. */
	public static int updateServer(String ctx) throws IOException
	{
		int cc = ServiceRecords.write(archiver(ctx), "RELOAD", "");
		if (cc != 0) throw new IOException("/" + ctx + "/ARCHIVER: " + de.pellerio.tine.definitions.TErrorList.toString(cc));
		return cc;
	}

}
