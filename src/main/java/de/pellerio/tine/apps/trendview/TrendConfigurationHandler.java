/*
 * Supplies the trend viewer's working folder and its list of machine data. The folder is a
 * subfolder of the user's home directory, created on first use and then cached. The machine data
 * is built from the contexts reported by TQuery, one entry per context.
 */
package de.pellerio.tine.apps.trendview;

import de.pellerio.tine.apps.archview.ArchiverConfigurationHandler;
import de.pellerio.tine.apps.archview.MachineData;
import de.pellerio.tine.apps.common.util.ExecutionException;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.queryUtils.TQuery;

import java.io.File;

/**
 * Configuration handler for the trend viewer.
 */
public class TrendConfigurationHandler extends ArchiverConfigurationHandler {
    private File workingFolder;

    private static final String DEFAULT_FOLDER = "TrendViewer";

    /**
     * Constructor.
     * 
     * @param engine
     */
    protected TrendConfigurationHandler(TrendViewerEngine engine) {
        super(engine);
    }

    @Override
    public File getWorkingFolder() {
        // Get the system independent user home directory.
        if (workingFolder == null) {
            // Resolved only once, so later calls return the same File even if the folder is
            // removed afterwards.
            String folder = System.getProperties().getProperty("user.home");
            // Add the default relative folder.
            workingFolder = new File(folder, DEFAULT_FOLDER);
            if (!workingFolder.exists()) {
                workingFolder.mkdirs();
            }
        }
        return workingFolder;
    }

    @Override
    protected MachineData[] getMachineData(String important) throws ExecutionException {
        try {
            // Null contexts are dropped and the rest sorted before mapping, so entries follow
            // context order, and distinct relies on MachineData's equals.
            return Utilities.stream(TQuery.getContexts()).filter((c) -> c != null).sorted().map((c) -> {
                return new MachineData("HISTORY", "ARCHIVER", c);
            }).distinct().toArray(MachineData[]::new);
        } catch (RuntimeException e) {
            throw new ExecutionException(this, "Exception while loading archive server contexts.", e);
        }

    }
}
