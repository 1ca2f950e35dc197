/*
 * Starts a Swing application class. It prepares size handling and rendering settings on the
 * calling thread. On the event dispatch thread it then turns the arguments into a parameter map,
 * chooses the look and feel and the close behaviour, launches the application through Launcher and
 * adjusts the resulting component.
 */
package de.pellerio.tine.apps.common.util;

import com.cosylab.gui.laf.CosyLookAndFeel;
import com.cosylab.gui.laf.CosyUtils;

import de.pellerio.acop.launcher.Launcher;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Common Launcher Capabilities
 *
 */
public class CommonLauncher
{
	public static final String LOOK_AND_FEEL = "lookAndFeel";
	public static final String DEFAULT = "default";
	public static final String OS = "os";
	
	public static final String EXIT_ON_CLOSE = "exitOnClose";
	public static final String DISPOSE_ON_CLOSE = "disposeOnClose";
	public static final String INSTALL_SIZE_HANDLER = "installSizeHandler";

	
    public static void launch(final Class<?> app, final String[] args)
    {
        SizeHandler.getDefault().create(app.getName());
        
        // Turns off the Direct3D Java2D pipeline; it is set before any UI is built in the queued
        // runnable.
        System.setProperty("sun.java2d.d3d", "false");
        
        try
        {
            // Any failure here, Errors included, is only printed, so launching continues.
            JarSignerHardLinker.go();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
        
        final Runnable runnable = () ->
        {

            final Map<String, String> params = de.pellerio.acop.launcher.Utilities.argsToParameters(args);
            
            String laf = params.get(LOOK_AND_FEEL);
            
            String os = System.getProperty("os.name");
            boolean mac = os.toUpperCase().contains("MAC");

            // A missing lookAndFeel parameter is null and so takes the non-default branch: on a
            // non-Mac system this installs the Cosy look and feel with menu opacity 235, while on
            // a Mac nothing changes. Failures while setting a look and feel are swallowed, leaving
            // the previous one in place.
            if (!DEFAULT.equals(laf))
            {
                if (OS.equals(laf))
                {
                    try
                    {
                        CosyUtils.setMenuOpacity(220);
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    } catch (Exception e)
                    {
                    }
                }
                else
                {

                    if (!os.toUpperCase().contains("MAC"))
                        try
                        {
                            CosyUtils.setMenuOpacity(235);
                            CosyLookAndFeel claf = new CosyLookAndFeel();
                            UIManager.setLookAndFeel(claf);
                        } catch (Exception e)
                        {
                        }
                }

            }

            SizeHandler.getDefault().setUpLookAndFeel();

            // Both close flags default to true and installSizeHandler defaults to false;
            // parseBoolean treats anything other than a case-insensitive "true", such as "yes", as
            // false.
            boolean exitOnClose = true;
            String s = params.get(EXIT_ON_CLOSE);
            if (s != null)
            {
                exitOnClose = Boolean.parseBoolean(s);
            }

            boolean disposeOnClose = true;
            s = params.get(DISPOSE_ON_CLOSE);
            if (s != null)
            {
                disposeOnClose = Boolean.parseBoolean(s);
            }

            boolean installSizeHandler = false;
            s = params.get(INSTALL_SIZE_HANDLER);
            if (s != null)
            {
                installSizeHandler = Boolean.parseBoolean(s);
            }

            Component c = (Component) Launcher.launch(app, args, exitOnClose, disposeOnClose);
            
            if(mac)
            {
                Dimension dim = c.getSize();
                // On a Mac the launched component is enlarged by 15 percent, e.g. 800x600 becomes
                // 920x690.
                c.setSize((int)(dim.width * 1.15), (int)(dim.height * 1.15));
            }

            if (c instanceof JFrame)
            {
                // Since exitOnClose defaults to true, a JFrame gets the size handler menu unless
                // exitOnClose is set false and installSizeHandler is not set true.
                if (exitOnClose || installSizeHandler)
                {
                    SizeHandler.getDefault().installMenu((JFrame) c);
                }
            }

        };
        
        SwingUtilities.invokeLater(runnable);
    }
}
