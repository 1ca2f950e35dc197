/*
 * Helpers for launcher parameters and for a navigation menu of contexts. argsToParameters
 * delegates parsing and then, if the context key is absent, fills it from the TINE_DEFAULT_CONTEXT
 * environment variable. filNavigateMenu groups context names into submenus by shared prefixes and
 * builds radio items in one button group. selectMachineItem marks a given context in that menu and
 * flags the submenu holding it with an icon.
 */
package de.pellerio.tine.apps.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * Util class.
 */
public final class Utilities
{
    private Utilities()
    {
        super();
    }

    /**
     * Name of the environment variable read as the fallback context.
     */
    private final static String TINE_DEFAULT_CONTEXT = "TINE_DEFAULT_CONTEXT";

    public static double toTineTime(long time) { return de.pellerio.tine.apps.common.util.Utilities.toTineTime(time); }

    /**
     * A context key from args or prop wins; the environment value is added only when the key is
     * missing, and if the variable is unset the map is returned without it. Example: no context
     * given and TINE_DEFAULT_CONTEXT=X adds contextSetting -> X.
     */
    public static Map<String, String> argsToParameters(String[] args, Properties prop, final String contextSetting)
    {
        Map<String, String> parameters = de.pellerio.acop.launcher.Utilities.argsToParameters(args, prop);
        if (parameters.containsKey(contextSetting))
        {
            return parameters;
        }
        String defaultContext = System.getenv(TINE_DEFAULT_CONTEXT);
        if (defaultContext != null)
        {
            parameters.put(contextSetting, defaultContext);
        }
        return parameters;
    }

    /**
     * Same fallback as the Properties overload, for a Map source.
     */
    public static Map<String, String> argsToParameters(String[] args, Map<String, String> prop, final String contextSetting)
    {
        Map<String, String> parameters = de.pellerio.acop.launcher.Utilities.argsToParameters(args, prop);
        if (parameters.containsKey(contextSetting))
        {
            return parameters;
        }
        String defaultContext = System.getenv(TINE_DEFAULT_CONTEXT);
        if (defaultContext != null)
        {
            parameters.put(contextSetting, defaultContext);
        }
        return parameters;
    }

    /**
     * Rebuilds navigateMenu from contexts: assign each name to a group, turn each group into a
     * submenu or a single item, then sort. A null array leaves the menu empty and makes no
     * callback.
     */
    public static void filNavigateMenu(String[] contexts,
                                       String selected,
                                       JMenu navigateMenu,
                                       Consumer<String> selectionReceived)
    {
        navigateMenu.removeAll();
        if (contexts == null)
        {
            return;
        }
        ButtonGroup bg = new ButtonGroup();
        boolean itemSelected = false;
        LinkedHashMap<String, List<String>> menus = new LinkedHashMap<>();
        List<String> nonDistributed = new ArrayList<>();
        // First pass: join a group keyed by the full name if one exists, else group by the text
        // before the first '.' or, failing that, the first '_', only when that index is above
        // zero. Example: "HERA.A" then "HERA" both land in group HERA.
        for (String md : contexts)
        {
            String name = md;
            List<String> list = menus.get(name);
            int idx = md.indexOf('.');
            if ((list == null) && (idx > 0))
            {
                name = md.substring(0, idx);
                list = menus.get(name);
                if (list == null)
                {
                    list = new ArrayList<>();
                }
            }
            idx = md.indexOf('_');
            if ((list == null) && (idx > 0))
            {
                name = md.substring(0, idx);
                list = menus.get(name);
                if (list == null)
                {
                    list = new ArrayList<>();
                }
            }
            if (list != null)
            {
                list.add(md);
                menus.put(name, list);
            }
            else
            {
                nonDistributed.add(md);
            }
        }
        // Second pass for names without a separator: join a group of the same name, else strip
        // trailing digits and join or create a group under that stem. Example: "PETRA3" alone
        // creates group PETRA and a later "PETRA4" joins it; "HERA" listed before "HERA.A" also
        // joins HERA here.
        for (String md : nonDistributed)
        {
            String name = md;
            List<String> list = menus.get(name);
            if ((list == null) && Character.isDigit(name.charAt(name.length() - 1)))
            {
                int idx = name.length() - 2;
                while (idx >= 0 && Character.isDigit(name.charAt(idx)))
                {
                    idx--;
                }
                name = name.substring(0, idx + 1);
                list = menus.get(name);
            }
            if (list == null)
            {
                list = new ArrayList<>();
                menus.put(name, list);
            }
            list.add(md);
        }
        Iterator<String> it = menus.keySet().iterator();
        JRadioButtonMenuItem firstItem = null;
        List<JMenuItem> itemList = new ArrayList<>();
        // A group with several names becomes a submenu titled by the group key; a one-name group
        // becomes a top-level item labelled with the name itself, e.g. "PETRA3", not the key. All
        // items share one ButtonGroup, so selecting one deselects any other across submenus.
        while (it.hasNext())
        {
            String name = it.next();
            List<String> list = menus.get(name);
            if (list.size() > 1)
            {
                JMenu menu = new JMenu(name);
                for (String md : list)
                {
                    JRadioButtonMenuItem item = new JRadioButtonMenuItem(md);
                    item.addActionListener(e -> selectionReceived.accept(md));
                    bg.add(item);
                    menu.add(item);
                    if (md.equals(selected))
                    {
                        item.setSelected(true);
                        itemSelected = true;
                    }
                    if (firstItem == null)
                    {
                        firstItem = item;
                    }
                }
                itemList.add(menu);
            }
            else if (list.size() == 1)
            {
                String md = list.get(0);
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(md);
                item.addActionListener(e -> selectionReceived.accept(md));
                bg.add(item);
                itemList.add(item);
                if (md.equals(selected))
                {
                    item.setSelected(true);
                    itemSelected = true;
                }
                if (firstItem == null)
                {
                    firstItem = item;
                }
            }
        }
        // sort menu items
        Collections.sort(itemList, (o1, o2) -> o1.getText().compareTo(o2.getText()));

        // Submenus and single items are ordered together by case-sensitive text comparison; items
        // inside a submenu keep the order of contexts.
        for (JMenuItem jitem : itemList)
        {
            navigateMenu.add(jitem);
        }
        // The callback fires only when selected matched no item; then the first context is
        // reported and marked.
        if (!itemSelected && contexts.length > 0)
        {
            selectionReceived.accept(contexts[0]);
            selectMachineItem(contexts[0], navigateMenu);
        }
    }

    /**
     * Matches on action command, which Swing takes from the item's text when none is set, so the
     * context name is compared; only the first match is selected.
     */
    public static void selectMachineItem(String data, JMenu navigateMenu)
    {
        // Clears the marker icon from every submenu before marking a new one.
        for (int i = 0; i < navigateMenu.getItemCount(); i++)
        {
            JMenuItem item = navigateMenu.getItem(i);
            if (item instanceof JMenu)
            {
                item.setIcon(null);
            }
        }
        for (int i = 0; i < navigateMenu.getItemCount(); i++)
        {
            JMenuItem item = navigateMenu.getItem(i);
            if (item instanceof JRadioButtonMenuItem)
            {
                if (item.getActionCommand().equals(data))
                {
                    item.setSelected(true);
                    return;
                }
            }
            else if (item instanceof JMenu)
            {
                JMenu menu = (JMenu) item;
                for (int j = 0; j < menu.getItemCount(); j++)
                {
                    item = menu.getItem(j);
                    if (item.getActionCommand().equals(data))
                    {
                        item.setSelected(true);
                        // Flags the submenu that contains the selection, so it shows at the top
                        // level while the submenu is closed.
                        menu.setIcon(new RadioButtonIcon());
                        return;
                    }
                }
            }
        }
    }
}
