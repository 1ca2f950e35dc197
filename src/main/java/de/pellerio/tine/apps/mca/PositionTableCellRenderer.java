/*
 * Renders the text columns of the position table in each channel's own colour and tints the
 * background from the channel's data state. It also builds a tooltip for every cell. The channel
 * is taken straight from PositionPanelTableModel by row index, so this renderer works only with
 * that model.
 */
package de.pellerio.tine.apps.mca;

import com.cosylab.gui.displayers.DataState;

import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class PositionTableCellRenderer extends DefaultTableCellRenderer
        implements TableCellRenderer 
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Light red background used for channels whose data state type is "Error".
     */
    private final Color ERROR_COLOR = new Color(255, 224, 224);
    
	public PositionTableCellRenderer()
    {
        super();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus, int row,
                                                   int column)
    {
        JLabel l = (JLabel)super.getTableCellRendererComponent(table, value,
                                                               isSelected,
                                                               hasFocus, row,
                                                               column);
        TableModel model = table.getModel();
        MCAChannel c = ((PositionPanelTableModel)model).getData().get(row);
        l.setForeground(c.getColor());
        
        // A selected row keeps the selection background while its state is "Normal". In any other
        // state, the state colour replaces it, so a selected error row shows the error colour and
        // other abnormal states show white. Unselected rows always get the state colour.
        if (isSelected) {
            if  (!c.getDataState().type.equals("Normal")) {
            	l.setBackground(extractBackground(c.getDataState()));
            }
        } else {
        	l.setBackground(extractBackground(c.getDataState()));
        }
        
        String s = c.getDetailedDescription();
        // An HTML description keeps its markup: the leading "<html>" tag, six characters long, is
        // replaced by one that starts with the pin hint, so the hint shows above the description.
        if (s != null && s.startsWith("<html>")) {
        	StringBuilder sb = new StringBuilder(100+s.length());
        	sb.append("<html><i>(CTRL + right mouse click to pin)</i><br>");
        	sb.append(s.substring(6));
        	s = sb.toString();
        }
        else 
        {
        	// Without an HTML description, the tooltip is built from the connection parameters as
        	// context/group/property [device name].
        	ConnectionParameters p = c.getConnectionParameters();
        	StringBuilder sb = new StringBuilder(140);
        	sb.append(p.getDeviceContext());
        	sb.append('/');
        	sb.append(p.getDeviceGroup());
        	sb.append('/');
        	sb.append(p.getDeviceProperty());
        	sb.append(" [");
        	sb.append(p.getDeviceName());
        	sb.append(']');
        	s = sb.toString();
        }
	    l.setToolTipText(s);
        return l;
    }
    
    private Color extractBackground(DataState state) {
    	if (state.type.equals("Error")) {
    		return ERROR_COLOR;
    	}
		return Color.WHITE;
    }
    
    
}
