/*
 * Exposes an IniFileIOMgr through a Swing settings submenu and forwards observer registration and
 * content-root queries to its IniFileObserverMgr. The submenu, titled with the base data's short
 * description, holds three items: reread, print the current settings XML to System.out, and write
 * the file. The menu and its items are created lazily, and each item's text and enabled state are
 * applied from the base data and the security role when the item getters run.
 */
package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.security.MstSecurityMgr;
import de.pellerio.mst.libs.framework.mstapp.security.SecurityRole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public final class IniFileUIMgr implements IIniFileObserverRegistrar {

    private static final String WRITE_SETTINGS_TO_SYSTEM_DOT_OUT = "Write settings to 'System.out' (Java Konsole).";

    private final IniFileIOMgr iniFileIOMgr;
    private JMenu mainMenu;
    private JMenuItem menuItemRead;
    private JMenuItem menuItemWriteToSystemDotOut;
    private JMenuItem menuItemWrite;

    /**
     * Constructor.
     */
    public IniFileUIMgr(final IniFileIOMgr iniFileIOMgr) {
        // Checked here because every other method dereferences the IO manager.
        if (iniFileIOMgr == null) {
            throw new NullPointerException("iniFileIOMgr may not be null.");
        }
        this.iniFileIOMgr = iniFileIOMgr;
    }

    /**
     * Reread the ini file.
     * 
     * @return the current ini file object root.
     */
    public IIniFileRoot read() {
        // Returns whatever IniFileIOMgr.read yields, including the current root after a handled
        // failure.
        return getIniFileIOMgr().read();
    }

    /**
     * getMainMenu returns the same JMenu on every call, so registering it with a second parent
     * moves it there, as Swing allows a component in only one container.
     */
    public final void initAndRegisterJMenu(JMenu menuSettings) {
        menuSettings.add(getMainMenu());
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Observable interface.
    //
    @Override
    public final void registerIniObserver(IIniFileObserver observer) {
        getIniFileIOMgr().getObserverMgr().register(observer);
    }

    @Override
    public final boolean deregisterIniObserver(IIniFileObserver observer) {
        return getIniFileIOMgr().getObserverMgr().deregister(observer);
    }

    @Override
    public final Object getContentRoot() {
        return getIniFileIOMgr().getObserverMgr().getContentRoot();
    }

    // Observable interface.
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////

    final IniFileIOMgr getIniFileIOMgr() {
        return iniFileIOMgr;
    }

    private final JMenu getMainMenu() {
        // The submenu is built only once, so its item getters, and thus their configuration, run
        // only on this first build.
        if (mainMenu == null) {
            mainMenu = new JMenu();
            mainMenu.setText(getIniFileIOMgr().getBaseData().getShortDescription());
            mainMenu.add(getMenuItemRead());
            mainMenu.add(getMenuItemWriteToSystemDotOut());
            mainMenu.add(getMenuItemWrite());
        }
        return mainMenu;
    }

    private final JMenuItem getMenuItemRead() {
        if (menuItemRead == null) {
            menuItemRead = createMenuItemRead();
        }
        // The configuration is applied on each call of this getter, not just when the item is
        // created.
        return configMenuItemRead(menuItemRead);
    }

    private final JMenuItem getMenuItemWrite() {
        if (menuItemWrite == null) {
            menuItemWrite = createMenuItemWrite();
        }
        return configMenuItemWrite(menuItemWrite);
    }

    private final JMenuItem getMenuItemWriteToSystemDotOut() {
        if (menuItemWriteToSystemDotOut == null) {
            menuItemWriteToSystemDotOut = createMenuItemWriteToSystemDotOut();
        }
        return configMenuItemWriteToSystemDotOut(menuItemWriteToSystemDotOut);
    }

    private final JMenuItem createMenuItemRead() {
        JMenuItem item = new JMenuItem();
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The returned root is dropped here; observers learn of a newly decoded tree
                // through IniFileIOMgr's notification.
                getIniFileIOMgr().read();
            }
        });
        return item;
    }

    private final JMenuItem createMenuItemWrite() {
        JMenuItem item = new JMenuItem();
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // An IllegalStateException from the permission check is not caught here and
                // propagates out of the listener.
                getIniFileIOMgr().write();
            }
        });
        return item;
    }

    private final JMenuItem createMenuItemWriteToSystemDotOut() {
        JMenuItem item = new JMenuItem();
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same output as IniFileIOMgr.writeToConsole; observers prepare for export before
                // the text is built.
                String text = getIniFileIOMgr().getIniBaumRootAsText();
                System.out.println(text);
            }
        });
        return item;
    }

    private JMenuItem configMenuItemRead(JMenuItem item) {
        ABaseData<? extends IIniFileRoot> baseData = getIniFileIOMgr().getBaseData();
        item.setText(baseData.getReadComment());
        // Enabled only with a local file name, even when a web address is configured.
        item.setEnabled(baseData.hasFileName());
        return item;
    }

    private JMenuItem configMenuItemWrite(JMenuItem item) {
        ABaseData<? extends IIniFileRoot> baseData = getIniFileIOMgr().getBaseData();
        item.setText(baseData.getWriteComment());
        // Writing requires all three: the developer role, a local file name, and a local home not
        // being declined.
        item.setEnabled(MstSecurityMgr.isInRole(SecurityRole.DEVELOPER) && baseData.hasFileName()
            && !LocalHome.noLocalHomeWanted());
        return item;
    }

    private JMenuItem configMenuItemWriteToSystemDotOut(JMenuItem item) {
        item.setText(WRITE_SETTINGS_TO_SYSTEM_DOT_OUT);
        // Printing to the console is always available, regardless of role or configuration.
        item.setEnabled(true);
        return item;
    }
}
