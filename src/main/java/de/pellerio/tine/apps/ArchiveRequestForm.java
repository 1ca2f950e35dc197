/*
 * Shows an archive request panel in a frame, lets text dropped onto the panel select a device in
 * it, and closes only when the panel agrees. The constructor builds the panel from the arguments,
 * makes it the content pane and attaches the drop handler, which parses the dropped string into
 * context, group, device and property. Closing goes through a window listener instead of the
 * default close operation, so the panel's shutDown result decides whether the frame is disposed.
 */
package de.pellerio.tine.apps;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.util.CosyTransferHandler;

import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.archreqfrm.ArchiveRequestPanel;
import de.pellerio.tine.apps.common.function.WindowCloseAdapter;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

@AutoScalable
public class ArchiveRequestForm extends JFrame {
   private static final long serialVersionUID = 1L;
   private ArchiveRequestPanel requestPanel;

   /**
    * Accepts dropped TINE addresses and selects them in the request panel.
    */
   private static class TransferHandler extends CosyTransferHandler {
      private static final long serialVersionUID = 1L;

      private final ArchiveRequestForm form;

      public TransferHandler(final ArchiveRequestForm form) {
         super(true, false);
         this.form = form;
      }

      public DataFlavor[] getTransferDataFlavors() {
         return new DataFlavor[] { DataFlavor.stringFlavor };
      }

      public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
         return null;
      }

      @Override
      public boolean importData(final JComponent comp, final Transferable t) {
         try {
            // String.valueOf turns a null payload into the text "null" rather than throwing, so a
            // null payload still goes on to the parser.
            String value = String.valueOf(t.getTransferData(DataFlavor.stringFlavor));
            // An address dropped without the TINE/ prefix has it prepended, so prefixed and bare
            // addresses reach ConnectionParameters in the same form.
            if (!value.startsWith("TINE/")) {
               value = "TINE/" + value;
            }
            final ConnectionParameters cp = new ConnectionParameters(value);
            form.requestPanel.select(cp.getDeviceContext(), cp.getDeviceGroup(), cp.getDeviceName(), cp.getDeviceProperty());
            return true;
         } catch (UnsupportedFlavorException | IOException | IllegalArgumentException e) {
            return false;
         }
      }
   }

   public static void main(final String[] args) {
      // Copies the caller's arguments and appends the two close settings after them.
      final String[] newArgs = new String[args.length + 2];
      System.arraycopy(args, 0, newArgs, 0, args.length);
      newArgs[args.length] = "exitOnClose=false";
      newArgs[args.length + 1] = "disposeOnClose=false";
      CommonLauncher.launch(ArchiveRequestForm.class, newArgs);
   }

   /**
    * Initialize this instance.
    */
   public ArchiveRequestForm() {
      this(new String[0]);
   }

   /**
    * Initialize this instance.
    *
    * @param args String[]
    */
   public ArchiveRequestForm(final String[] args) {
      requestPanel = new ArchiveRequestPanel(args);
      setTitle("Central Archive Request Form");
      setSize(800, 640);
      setIconImage(Utilities.getImage("archivedatabasemanager.png"));
      setContentPane(requestPanel);
      requestPanel.setTransferHandler(new TransferHandler(this));
      addWindowListener(WindowCloseAdapter.closing(e -> {
         if (requestPanel.shutDown()) {
            dispose();
         }
      }));
      // Without DO_NOTHING_ON_CLOSE, Swing would hide the frame on close even when shutDown()
      // returns false; with it, the listener above is the only close path.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
   }
}
