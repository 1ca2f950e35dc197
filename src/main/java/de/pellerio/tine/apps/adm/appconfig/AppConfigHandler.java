/*
 * Loads and stores archive viewer, scope trace viewer and multi channel analyzer configurations,
 * archive DAQ filters and property information through THistory, TArchiver and TQuery. Most public
 * methods submit their work to the engine's executor and answer through a Callback, with
 * dataReceived for results and callCompleted for status and errors. Configuration contents are
 * fetched per ConfigName and cached on it, so a later load returns the cached array without a
 * server call, and the save methods convert those cached arrays back into server records. Each
 * name-list load clears a shared order-changed flag that callers set through
 * setConfigNameListOrderChanged.
 */
package de.pellerio.tine.apps.adm.appconfig;

import de.pellerio.acop.displayers.selector.Selector;
import de.pellerio.tine.apps.adm.ADMEngine;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.DAQFltr;
import de.pellerio.tine.histUtils.HstCfg;
import de.pellerio.tine.histUtils.HstView;
import de.pellerio.tine.histUtils.McaCfg;
import de.pellerio.tine.histUtils.TArchiver;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class AppConfigHandler {

	/**
	 * Name of the trace viewer configuration that getSTVConfigurationNames always offers. It is
	 * added when no server entry has this description.
	 */
	static final String TRACES_CONFIG_NAME = "traces";
	private ExecutorService executor;
	private Selector selector;
	/**
	 * Reset to false by each configuration-name list load and set by
	 * setConfigNameListOrderChanged. It is written from executor tasks and read by callers through
	 * isConfigNameListOrderChanged.
	 */
	private boolean configNameListOrderChanged = false;
	
	/**
	 * The engine supplies the executor that every asynchronous call here runs on. useArchive is
	 * only passed on to the Selector.
	 */
	public AppConfigHandler(boolean useArchive, ADMEngine engine) {
		
		selector = new Selector(useArchive);
		executor = engine.getExecutor();
		
		// Selector exceptions go through the same filter as the handler's own, so timeout messages
		// are not printed.
		selector.addExceptionListener( (e) -> {
			reportException(e.getThrowable());
		});
	}
	
	Selector getSelector() {
		return selector;
	}
	
	/**
	 * Contexts arrive sorted alphabetically through dataReceived. A null server answer is reported
	 * as a failed call rather than as an empty array.
	 */
	public void getArchiveContexts(Callback<String> cb, String importance) {
		
		executor.execute( () -> {
			String[] s = THistory.getArchiveServerContexts(importance);
			if(s != null) {
				Arrays.sort(s);
				cb.dataReceived(s);
			} else {
				cb.callCompleted(false, "No server contexts");
			}
		});
	}
	
	/**
	 * Follows the pattern of getArchiveContexts: sorted archived property names, or
	 * callCompleted(false) naming the context when the server returns none.
	 */
	public void getFilterKeywords(String context, Callback<String> cb) {
		
		executor.execute( () -> {
			String[] properties = THistory.getArchivedProperties(context);
			if(properties != null) {
				Arrays.sort(properties);
				cb.dataReceived(properties);
			} else {
				cb.callCompleted(false, "No keywords for context " + context);
			}
		});
	}
	
	/**
	 * Trace viewer contexts and MCA contexts both come from the same archive server context query.
	 */
	public void getTraceViewerContexts(Callback<String> cb, String importance) {
		getArchiveContexts(cb, importance);
	}
	
	public void getMCAContexts(Callback<String> cb, String importance) {
		getArchiveContexts(cb, importance);
	}
	
	/**
	 * A null server answer yields an empty array. Null entries are dropped, so the array can be
	 * shorter than the server's list.
	 */
	public void getMCAConfigurationNames(String context, Callback<ConfigName<MCAConfiguration>> cb) {
		
		executor.execute(() -> {
			
			// A freshly loaded list is in server order, so any pending reorder mark is cleared.
			configNameListOrderChanged = false;
			HstView[] cfg = THistory.getViewerConfigurationList(context, "MCA");
			if(cfg == null) { 
				cb.dataReceived(new ConfigName[0]); 
			} else {
				cb.dataReceived(Arrays.stream(cfg)
						.filter(cf -> cf != null)
						.map(c -> new ConfigName<MCAConfiguration>(context, 
								c.getFileName(), 
								c.getDescription(),
								MCAConfiguration.class))
						.toArray(ConfigName[]::new));
			}
		});
	}
	
	/**
	 * Returns the configurations already cached on the ConfigName if there are any; otherwise it
	 * fetches them, caches them and delivers them. cb may be null, which only fills the cache. If
	 * thisThread is true, the work runs synchronously on the caller instead of on the executor. A
	 * null server answer delivers an empty array but caches nothing, so the next call asks the
	 * server again.
	 */
	public void getMCAConfigurations(ConfigName<MCAConfiguration> configuration, Callback<MCAConfiguration> cb, boolean thisThread) {

		Runnable r = () -> {
			MCAConfiguration[] configs = configuration.getConfigurations();
			if(configs != null) {
				if(cb != null) cb.dataReceived(configs);
				return;
			}
			McaCfg[] cfgs = THistory.getMcaViewerConfiguration(configuration.getContext(), configuration.getName());
			if(cfgs == null) {
				if(cb != null) cb.dataReceived(new MCAConfiguration[0]);
				return;
			}
			configs = Arrays.stream(cfgs)
					.filter(c -> c != null)
					.map(hc -> {
						return new MCAConfiguration(
								hc.getContext(),
								hc.getServer(),
								hc.getDevice(),
								hc.getProperty(),
								hc.getTag(),
								hc.getShell(),
								hc.getAlias(),
								hc.getPartner(),
								hc.getDescription(),
								MCAConfiguration.Append.get(hc.appendEntry(), hc.reverseEntry()));
					}).toArray(MCAConfiguration[]::new);
			// toMcaCfg later reads the configurations from this same ConfigName when it is saved.
			configuration.setConfigurations(configs);
			if(cb != null) cb.dataReceived(configs);
		};

		if(thisThread) {
			r.run();
		} else {
			executor.execute(r);
		}
	}
	
	/**
	 * The trace viewer name list always contains a "traces" entry. If the server returns nothing,
	 * it is the only entry; otherwise it is appended last, unless a server entry already has that
	 * description.
	 */
	public void getSTVConfigurationNames(String context, Callback<ConfigName<STVConfiguration>> cb) {
		
		executor.execute(() -> {
			
			configNameListOrderChanged = false;
			HstView[] configurations = THistory.getViewerConfigurationList(context, "TRACE");
			if(configurations == null) { 
				cb.dataReceived(new ConfigName[] {
						new ConfigName<STVConfiguration>(context, 
								TRACES_CONFIG_NAME, 
								TRACES_CONFIG_NAME,
								STVConfiguration.class)
				});
			} else {
				ArrayList<ConfigName<STVConfiguration>> conf = new ArrayList<>();
				boolean tracesExists = false;
				for(HstView hc : configurations) {
					if(hc==null) 
						continue;
					// Matching is on the description, so a server entry whose file name alone is
					// "traces" does not count.
					if(TRACES_CONFIG_NAME.equals(hc.getDescription())) {
						tracesExists = true;
					}
					conf.add(new ConfigName<STVConfiguration>(context, 
							hc.getFileName(), 
							hc.getDescription(),
							STVConfiguration.class));
				}
				if(!tracesExists) {
					conf.add(new ConfigName<STVConfiguration>(context, 
							TRACES_CONFIG_NAME, 
							TRACES_CONFIG_NAME,
							STVConfiguration.class));
				}
				cb.dataReceived(conf.toArray(new ConfigName[conf.size()]));
			}
		});
	}
	
	/**
	 * Follows the same caching and threading rules as getMCAConfigurations, reading TRACE viewer
	 * records into STVConfiguration objects.
	 */
	public void getSTVConfigurations(ConfigName<STVConfiguration> configuration, Callback<STVConfiguration> cb, boolean thisThread) {
		
		Runnable r = () -> {
			STVConfiguration[] configs = configuration.getConfigurations();
			if(configs != null) {
				if(cb != null) cb.dataReceived(configs);
				return;
			}
			HstCfg[] cfgs = THistory.getViewerConfiguration(configuration.getContext(), configuration.getName(), "TRACE");
			if(cfgs == null) {
				if(cb != null) cb.dataReceived(new STVConfiguration[0]);
				return;
			}
			configs = Arrays.stream(cfgs)
					.filter(c -> c != null)
					.map(hc -> new STVConfiguration(
							hc.getContext(),
							hc.getServer(), 
							hc.getDevice(), 
							hc.getProperty(), 
							hc.getIndex(), 
							hc.getSubIndex(), 
							hc.getUnits(), 
							hc.getScale(),
							hc.getOffset(), 
							hc.getMax(), 
							hc.getMin(), 
							hc.getDescription(),
							hc.getGraphMode(),
							hc.getDrawMode()))
					.toArray(STVConfiguration[]::new);
			configuration.setConfigurations(configs);
			if(cb != null) cb.dataReceived(configs);
		};

		if(thisThread) {
			r.run();
		} else {
			executor.execute(r);
		}
	}
	
	/**
	 * The group list always starts with "CENTRAL", which stands for the central configurations,
	 * and the server groups follow in server order. A null answer gives only CENTRAL.
	 */
	public void getAVConfigurationGroups(String context, Callback<String> cb) {
		executor.execute( () -> {
			String[] cfg = THistory.getViewerConfigurationGroups(context);
			if(cfg == null) {
				cb.dataReceived(new String[] {"CENTRAL"});
				return;
			}
			List<String> list = new ArrayList<>();
			list.add("CENTRAL");
			list.addAll(Arrays.asList(cfg));
			cb.dataReceived(list.toArray(new String[list.size()]));
		});
	}
	
	public void getAVConfigurationNames(String context, String group, Callback<AVConfigName> cb) {

		executor.execute(() -> {
			
			configNameListOrderChanged = false;

			HstView[] cfg;
			// CENTRAL, in any letter case, is requested as a null group; other groups are
			// requested by name.
			if("CENTRAL".equalsIgnoreCase(group))
				cfg = THistory.getViewerConfigurationList(context, null);
			else
				cfg = THistory.getViewerConfigurationList(context, group);
			if(cfg == null) { 
				cb.dataReceived(new AVConfigName[0]);
			} else {
				cb.dataReceived(Arrays.stream(cfg)
						.filter(c -> c != null)
						.map(hc -> new AVConfigName(context, hc.getFileName(), hc.getDescription(), group))
						.toArray(AVConfigName[]::new));
			}

		});
	}
	
	/**
	 * Follows the same cache-then-fetch rules as the MCA and STV loaders. The server query here is
	 * made by context and name only.
	 */
	public void getAVConfigurations(AVConfigName configuration, Callback<AVConfiguration> cb, boolean thisThread) {
		
		Runnable r = () -> {
			AVConfiguration[] configs = configuration.getConfigurations();
			if(configs != null) {
				if(cb != null) cb.dataReceived(configs);
				return;
			}
			HstCfg[] cfgs = THistory.getViewerConfiguration(configuration.getContext(), configuration.getName());
			if(cfgs == null) {
				if(cb != null) cb.dataReceived(new AVConfiguration[0]);
				return;
			}
			configs = Arrays.stream(cfgs)
					.filter(hc -> hc != null)
					.map(hc -> new AVConfiguration(
							hc.getContext(),
							hc.getServer(), 
							hc.getDevice(), 
							hc.getProperty(), 
							hc.getIndex(), 
							hc.getSubIndex(), 
							hc.getUnits(), 
							hc.getScale(),
							hc.getOffset(), 
							hc.getMax(), 
							hc.getMin(), 
							hc.getDescription(),
							hc.getPlot()))
					.toArray(AVConfiguration[]::new);
			configuration.setConfigurations(configs);
			if(cb != null) cb.dataReceived(configs);
		};

		if(thisThread) {
			r.run();
		} else {
			executor.execute(r);
		}
	}
	
	ExecutorService getExecutor() {
		return executor;
	}
	
	/**
	 * Stores every given AV configuration, whatever its status. Each failure sends its own
	 * callCompleted(false), so the callback can be told several times, and the success message
	 * comes only when every store returns 0. Only names that stored successfully are marked SAVED.
	 * An exception stops the loop and leaves the later entries unsaved.
	 */
	public void saveAVConfigurations(AVConfigName[] configuration, Callback<AVConfiguration> cb) {
		
		executor.execute(() -> {
			
			try {
				
				boolean b = true;
				for(int i = 0; i < configuration.length; i++) {
					// Only the exact string "CENTRAL" maps to the null group here, unlike the
					// case-insensitive check when loading.
					String group = configuration[i].getGroup().equals("CENTRAL") ? null : configuration[i].getGroup(); // null means central configurations
					int cc = THistory.setViewerConfiguration(configuration[i].getContext(), configuration[i].getName(), group, toHstCfg(configuration[i]));
					if(cc != 0) {
						cb.callCompleted(false, "Error saving configuration '" + configuration[i].getName() + "' (" + TErrorList.getErrorString(cc) + ").");
						b = false;
					} else {
						configuration[i].setStatus(Status.SAVED);
					}
				}
				if(b) cb.callCompleted(true, "Archive Viewer Configurations stored.");
				
			} catch (Exception e) {
				reportException(e);
				cb.callCompleted(false, "Failed to store configurations. " + e.getMessage());
			}
		});
	}
	
	/**
	 * Stores only the configurations marked CHANGED, then rewrites the whole name list in array
	 * order so that the ordering is kept. Context and group for the list come from the last
	 * element, so all entries must share them. Example: with three names where the second is
	 * CHANGED and its store fails, the callback gets one failure, the list is still written, and
	 * no success message follows.
	 */
	public void saveAVAll(AVConfigName[] configuration, Callback<AVConfiguration> cb) {
		
		executor.execute(() -> {
			
			try {
				
				boolean b = true;
				for(int i = 0; i < configuration.length; i++) {
					if(configuration[i].getStatus() == Status.CHANGED) {
						String group = configuration[i].getGroup().equals("CENTRAL") ? null : configuration[i].getGroup(); // null means central configurations
						int cc = THistory.setViewerConfiguration(configuration[i].getContext(), configuration[i].getName(), group, toHstCfg(configuration[i]));
						if(cc != 0) {
							cb.callCompleted(false, "Error saving configuration '" + configuration[i].getName() + "' (" + TErrorList.getErrorString(cc) + ").");
							b = false;
						} else {
							configuration[i].setStatus(Status.SAVED);
						}
					}
				}
				// Every entry, changed or not, goes into the order list in array order.
				HstView[] hst = new HstView[configuration.length];
				String context = null;
				String group = null;
				for(int i = 0; i < hst.length; i++) {
					hst[i] = new HstView();
					hst[i].setDescription(configuration[i].getName());
					hst[i].setFileName(configuration[i].getFileName());
					context = configuration[i].getContext();
					group = configuration[i].getGroup();
				}
				group = "CENTRAL".equals(group) ? null : group;
				int cc = THistory.setViewerConfigurationList(context, group, hst);
				// A list failure is reported even when every configuration stored; a success
				// message needs both steps to succeed.
				if(cc != 0) {
					cb.callCompleted(false, "Error saving config list order (" + TErrorList.getErrorString(cc) + ").");
				} else if(b) {
					cb.callCompleted(true, "Archive Viewer Configurations stored.");
				}
				
			} catch (Exception e) {
				reportException(e);
				cb.callCompleted(false, "Failed to store configurations. " + e.getMessage());
			}
		});
	}
	
	/**
	 * Trace viewer counterpart of saveAVConfigurations: all given names are stored, each failure
	 * is reported separately, and SAVED is set only on success. A caught exception is passed only
	 * to the callback, not to reportException.
	 */
	public void saveSTVConfigurations(ConfigName<? extends STVConfiguration>[] configuration, Callback<STVConfiguration> cb) {
		
		executor.execute(() -> {
			
			try {
				
				boolean b = true;
				for(int i = 0; i < configuration.length; i++) {
					int cc = THistory.setTraceViewerConfiguration(configuration[i].getContext(), configuration[i].getName(), toHstCfg(configuration[i]));
					if(cc != 0) {
						cb.callCompleted(false, "Error saving configuration '" + configuration[i].getName() + "' (" + TErrorList.getErrorString(cc) + ").");
						b = false;
					} else {
						configuration[i].setStatus(Status.SAVED);
					}
				}
				if(b) cb.callCompleted(true, "Scope Trace Viewer Configurations stored.");
				
			} catch (Exception e) {
				cb.callCompleted(false, "Failed to store configurations. " + e.getMessage());
			}
		});
	}
	
	/**
	 * Works like saveAVAll for trace viewer configurations: CHANGED entries are stored, then the
	 * name order is written under the fixed "TRACE" group with the last element's context.
	 */
	public void saveSTVAll(ConfigName<? extends STVConfiguration>[] configuration, Callback<STVConfiguration> cb) {
		
		executor.execute(() -> {
			
			try {
				
				boolean b = true;
				for(int i = 0; i < configuration.length; i++) {
					if(configuration[i].getStatus() == Status.CHANGED) {
						int cc = THistory.setTraceViewerConfiguration(configuration[i].getContext(), configuration[i].getName(), toHstCfg(configuration[i]));
						if(cc != 0) {
							cb.callCompleted(false, "Error saving configuration '" + configuration[i].getName() + "' (" + TErrorList.getErrorString(cc) + ").");
							b = false;
						} else {
							configuration[i].setStatus(Status.SAVED);
						}
					}
				}
				HstView[] hst = new HstView[configuration.length];
				String context = null;
				for(int i = 0; i < hst.length; i++) {
					hst[i] = new HstView();
					hst[i].setDescription(configuration[i].getName());
					hst[i].setFileName(configuration[i].getFileName());
					context = configuration[i].getContext();
				}
				int cc = THistory.setViewerConfigurationList(context, "TRACE", hst);
				if(cc != 0) {
					cb.callCompleted(false, "Error saving config list order (" + TErrorList.getErrorString(cc) + ").");
				} else if(b) {
					cb.callCompleted(true, "Scope Trace Viewer Configurations stored.");
				}
				
			} catch (Exception e) {
				reportException(e);
				cb.callCompleted(false, "Failed to store configurations. " + e.getMessage());
			}
		});
	}
	
	/**
	 * MCA counterpart of saveSTVConfigurations; configurations are converted with toMcaCfg, and
	 * caught exceptions go only to the callback.
	 */
	public void saveMCAConfigurations(ConfigName<MCAConfiguration>[] configuration, Callback<MCAConfiguration> cb) {
		
		executor.execute(() -> {
			
			try {
				
				boolean b = true;
				for(int i = 0; i < configuration.length; i++) {
					int cc = THistory.setMcaViewerConfiguration(configuration[i].getContext(), configuration[i].getName(), toMcaCfg(configuration[i]));
					if(cc != 0) {
						cb.callCompleted(false, "Error saving configuration '" + configuration[i].getName() + "' (" + TErrorList.getErrorString(cc) + ").");
						b = false;
					} else {
						configuration[i].setStatus(Status.SAVED);
					}
				}
				if(b) cb.callCompleted(true, "Multi Channel Analyzer Configurations stored.");
				
			} catch (Exception e) {
				cb.callCompleted(false, "Failed to store configurations. " + e.getMessage());
			}
		});
	}
	
	/**
	 * Works like saveSTVAll for MCA configurations, with the order list stored under the "MCA"
	 * group.
	 */
	public void saveMCAAll(ConfigName<MCAConfiguration>[] configuration, Callback<MCAConfiguration> cb) {
		
		executor.execute(() -> {
			
			try {
				
				boolean b = true;
				for(int i = 0; i < configuration.length; i++) {
					if(configuration[i].getStatus() == Status.CHANGED) {
						int cc = THistory.setMcaViewerConfiguration(configuration[i].getContext(), configuration[i].getName(), toMcaCfg(configuration[i]));
						if(cc != 0) {
							cb.callCompleted(false, "Error saving configuration '" + configuration[i].getName() + "' (" + TErrorList.getErrorString(cc) + ").");
							b = false;
						} else {
							configuration[i].setStatus(Status.SAVED);
						}
					}
				}
				HstView[] hst = new HstView[configuration.length];
				String context = null;
				for(int i = 0; i < hst.length; i++) {
					hst[i] = new HstView();
					hst[i].setDescription(configuration[i].getName());
					hst[i].setFileName(configuration[i].getFileName());
					context = configuration[i].getContext();
				}
				int cc = THistory.setViewerConfigurationList(context, "MCA", hst);
				if(cc != 0) {
					cb.callCompleted(false, "Error saving config list order (" + TErrorList.getErrorString(cc) + ").");
				} else if(b) {
					cb.callCompleted(true, "Multi Channel Analyzer Configurations stored.");
				}
				
			} catch (Exception e) {
				reportException(e);
				cb.callCompleted(false, "Failed to store configurations. " + e.getMessage());
			}
		});
	}
	
	/**
	 * Converts the cached MCAConfiguration array of a name into server records. With nothing
	 * cached, whether null or empty, the result is an empty array, so saving a name that was never
	 * loaded sends no entries.
	 */
	private static McaCfg[] toMcaCfg(ConfigName<MCAConfiguration> configuration) {
		
		MCAConfiguration[] configs = configuration.getConfigurations();
		if(configs == null || configs.length == 0) return new McaCfg[0];
		
		McaCfg[] mcaCfg = new McaCfg[configs.length];
		for(int i = 0; i < configs.length; i++) {
			mcaCfg[i] = new McaCfg();
			mcaCfg[i].setContext(configs[i].getContext());
			mcaCfg[i].setServer(configs[i].getServer());
			mcaCfg[i].setDevice(configs[i].getDevice());
			mcaCfg[i].setProperty(configs[i].getProperty());
			mcaCfg[i].setTag(configs[i].getTag());
			mcaCfg[i].setDescription(configs[i].getDescription());
			mcaCfg[i].setAlias(configs[i].getAlias());
			mcaCfg[i].setPartner(configs[i].getPartner());
			mcaCfg[i].setShell(configs[i].getShell());
			// The append mode is stored as its numeric code, the reverse of
			// MCAConfiguration.Append.get used when loading.
			mcaCfg[i].setAppend(configs[i].getAppend().getCode());
		}
		return mcaCfg;
	}
	
	/**
	 * Does the same conversion for trace and archive viewer names. The double-valued max, min,
	 * offset and scale are narrowed to float, so values beyond float precision are rounded.
	 */
	private static HstCfg[] toHstCfg(ConfigName<? extends STVConfiguration> configuration) {
		
		STVConfiguration[] configs = configuration.getConfigurations();
		if(configs == null || configs.length == 0) return new HstCfg[0];
		
		HstCfg[] hstCfg = new HstCfg[configs.length];
		for(int i = 0; i < configs.length; i++) {
			hstCfg[i] = new HstCfg();
			hstCfg[i].setContext(configs[i].getContext());
			hstCfg[i].setServer(configs[i].getServer());
			hstCfg[i].setDevice(configs[i].getDevice());
			hstCfg[i].setProperty(configs[i].getProperty());
			hstCfg[i].setUnits(configs[i].getUnits());
			hstCfg[i].setDescription(configs[i].getDescription());
			hstCfg[i].setMax((float)configs[i].getMax());
			hstCfg[i].setMin((float)configs[i].getMin());
			hstCfg[i].setOffset((float)configs[i].getOffset());
			hstCfg[i].setScale((float)configs[i].getScale());
			hstCfg[i].setIndex(configs[i].getIndex());
			hstCfg[i].setSubIndex(configs[i].getSubIndex());
			// The value from getPlot is stored as the graph mode.
			hstCfg[i].setGraphMode(configs[i].getPlot());
			hstCfg[i].setDrawMode(configs[i].getDrawMode());
		}
		return hstCfg;
	}
	
	/**
	 * Loads the DAQ filter table and drops the leading stock filters, returning only the rest.
	 * Example: a table of 5 with 3 stock filters yields the last 2; if the stock count is at least
	 * the table length, the result is empty. A null table gives an empty array.
	 */
	public void getFilters(String context, Callback<Filter> cb) {
		
		executor.execute(() -> {
			
			try {
				DAQFltr[] filters = TArchiver.getDAQFilterTable(context);
				if(filters == null) {
					cb.dataReceived(new Filter[0]);
					return;
				}
				int stockNumber = TArchiver.getNumberStockFilters();
				ArrayList<Filter> list = new ArrayList<>();
				// Starting at stockNumber relies on the stock filters occupying the first slots of
				// the table.
				for(int i = stockNumber; i < filters.length; i++) {
					DAQFltr d = filters[i];
					list.add(new Filter(d.getActive(), 
							d.getDescription(),
							d.getValidMaxFormat(), 
							d.getValidMaximum(), 
							d.getValidMinFormat(),
							d.getValidMinimum(),
							d.getTag(), 
							d.getMask(),
							d.getValid(),
							Filter.Comparator.getFromCode(d.getValidStringComparitor()),
							d.getValidString(),
							d.getKey()));
				}
				
				cb.dataReceived(list.toArray(new Filter[list.size()]));
				
			} catch (Exception e) {
				reportException(e);
				cb.callCompleted(false, "Error loading filters.");
			}
		});
	}
	
	/**
	 * Converts the filters field by field and writes them as the whole table for the context, with
	 * the comparator sent as its numeric code. The outcome is reported only through callCompleted.
	 */
	public void saveFilter(String context, Filter[] filters, Callback<Filter> cb) {
		
		executor.execute(() -> {
			
			DAQFltr[] fltr = new DAQFltr[filters.length];
			for(int i = 0; i < filters.length; i++) {
				fltr[i] = new DAQFltr();
				fltr[i].setActive(filters[i].getActive());
				fltr[i].setDescription(filters[i].getDescription());
				fltr[i].setKey(filters[i].getKey());
				fltr[i].setMask(filters[i].getMask());
				fltr[i].setTag(filters[i].getTag());
				fltr[i].setValidMaxFormat(filters[i].getValidMaxFormat());
				fltr[i].setValidMinFormat(filters[i].getValidMinFormat());
				fltr[i].setValidMaximum(filters[i].getValidMax());
				fltr[i].setValidMinimum(filters[i].getValidMin());
				fltr[i].setValid(filters[i].getValid());
				fltr[i].setValidString(filters[i].getValidString());
				fltr[i].setValidStringComparitor(filters[i].getValidComparator().getCode());
			}
			
			try {
				int cc = TArchiver.setDAQFilterTable(context, fltr);
				if(cc == 0) {
					cb.callCompleted(true, "Done.");
				} else {
					cb.callCompleted(false, "Error saving fitlers. " + TErrorList.getErrorString(cc));
				}
			} catch (Exception e) {
				reportException(e);
				cb.callCompleted(false, "Error saving filters. " + e.getMessage());
			}
		});
	}
	
	/**
	 * Null property information becomes an empty array; an exception gives a failed callCompleted
	 * without any data.
	 */
	public void getPropertyQuery(String context, String server, String device, String property, Callback<TPropertyQuery> cb) {
		
		executor.execute(() -> {
			
			try {
				TPropertyQuery[] tpq = TQuery.getPropertyInformation(context, server, device, property);
				if(tpq == null) { 
					cb.dataReceived(new TPropertyQuery[0]);
					return;
				}
				cb.dataReceived(tpq);
			} catch (Exception e) {
				reportException(e);
				cb.callCompleted(false, "Error loading property information.");
			}
		});
	
	}
	
	/**
	 * Runs the server update and then, only if that returns 0, a database reload. A nonzero code
	 * from either step is reported and ends the task. Only IOException is caught here.
	 */
	public void updateServer(String context, Callback<?> cb) {
		
		executor.execute(() -> {
			
			try {
				
				int cc = TArchiver.updateServer(context);
				if(cc != 0) {
					cb.callCompleted(false, "Error updating server. " + TErrorList.getErrorString(cc));
					return;
				}
				
				int cc2 = TArchiver.reloadDatabase(context);
				if(cc2 != 0) {
					cb.callCompleted(false, "Error updating server. " + TErrorList.getErrorString(cc2));
				} else {
					cb.callCompleted(true, "Server " + context + " updated.");
				}
			} catch (IOException e) {
				reportException(e);
				cb.callCompleted(false, "Error updating server. " + e.getMessage());
			}
		});
	}
	
	/**
	 * Prints the stack trace unless the message mentions a connection or link timeout. An
	 * exception without a message is always printed.
	 */
	private void reportException(Throwable e) {
		String m = e.getMessage();
		if(m == null || (! m.contains("connection timeout") && ! m.contains("link timeout") )) e.printStackTrace();
	}

	/**
	 * Marks the name order as changed until the next name-list load resets it.
	 */
	void setConfigNameListOrderChanged() {
		configNameListOrderChanged = true;
	}
	
	boolean isConfigNameListOrderChanged() {
		return configNameListOrderChanged;
	}
	
}
