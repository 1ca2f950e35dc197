/*
 * A small HTML panel that pops up over a container to show the annotation text for one point of an
 * AnnotatedChannel. show adds it at a position with a placeholder and a background chosen by
 * annotation kind and hover state, then asks the channel to load the text with this object as the
 * callback. annotationLoaded turns the first http URL into a link, shows the text and resizes the
 * panel to fit it. reappear puts the panel back into a parent, and dispose takes it out.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.CosyUIElements;

import de.pellerio.tine.apps.common.AnnotationCallback;
import de.pellerio.tine.apps.common.channel.AnnotatedChannel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * 
 * A GUI element to display annotation texts.
 */
public class AnnotationDisplayer extends JPanel implements AnnotationCallback {

	private static final long serialVersionUID = 1L;

	private JEditorPane area;

	/**
	 * Normal annotations use a green tint and context annotations white; each active variant is a
	 * darker version of its base color.
	 */
	private static final Color NORMAL_BACKGROUND = new Color(150,220,200);	
	private static final Color ACTIVE_NORMAL_BACKGROUND = new Color(150,220,200).darker();
	private static final Color CONTEXT_BACKGROUND = new Color(255,255,255);
	private static final Color ACTIVE_CONTEXT_BACKGROUND = new Color(255,255,255).darker();
	

	/**
	 * Wraps all displayed HTML so it uses the same 12 pt Dialog font as the editor pane.
	 */
	private static final String FONT_SETTING = "<span style=\"font-size:12pt; font-family:Dialog\">";
	private static final String FONT_ENDING = "</span>";
	
	public AnnotationDisplayer(){
		super();
		initialize();
	}
	
	private void initialize(){
		
		setLayout(new GridBagLayout());
		area = new JEditorPane();

		area.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
		area.setBackground(NORMAL_BACKGROUND);
		setBackground(NORMAL_BACKGROUND);

		area.setMargin(new Insets(0,0,0,0));
		area.setOpaque(true);
	
		// The read-only HTML mode lets the pane fire hyperlink events for the links made in
		// annotationLoaded.
		area.setEditable(false);
		area.setContentType("text/html");
		
		// register hyperlink listener
		area.addHyperlinkListener(new HyperlinkListener() {

			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only activated links are opened, and only where the desktop browse API exists. A
				// failure is reported in a dialog instead of being thrown.
				if(e.getEventType()==HyperlinkEvent.EventType.ACTIVATED && Desktop.isDesktopSupported()){
					try {
						Desktop.getDesktop().browse(e.getURL().toURI());
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(AnnotationDisplayer.this, "Cannot open url "+e.getURL()+".\n"+ex.getMessage(), "Browse Error", JOptionPane.ERROR_MESSAGE);
					}
				}

			}
			
		});
		
		// The -1 top inset pulls the pane up by one pixel against the panel border.
		add(area, new GridBagConstraints(0, 0, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(-1,0,0,0), 0, 0));		
        setBorder(new CosyUIElements.PanelFlushBorder());
	}

	
	@Override
	public void annotationStoreError(AnnotatedChannel c, double timestamp, String errorMessage) {
		
	}

	@Override
	public void annotationLoaded(AnnotatedChannel c, double timestamp, String data, String errorMessage) {
		// On success the text is converted to HTML and the panel is resized to fit it. On error
		// the message is shown and the panel is hidden.
		if(errorMessage==null){
			String newData = data;
			// replace url with hyperlink
			int index = newData.indexOf("http://");
				if(index>=0){
					int end = newData.indexOf("\n", index);
					if(end<0){
						end = newData.indexOf("\t", index);
					}
					if(end<0){
						end = newData.indexOf(' ', index);
					}
					if(end<0){
						end = newData.length();
					}
					String newString = newData.substring(0, index);
					newString = newString+"<a href=\"";
					String link = newData.substring(index, end);
					newString = newString+link;
					newString = newString+"\">";
					// Links containing "elog" in any letter case are shown as "(link)". The same
					// replacement is made in data, so the width measured below matches the shorter
					// visible text.
					if(link.toLowerCase().contains("elog")){
						newString = newString+"(link)";
						data = data.replace(link,"(link)");
					}else{
						newString = newString+link;
					}
					newString = newString+"</a>";
					if(end<newData.length()){
						newString = newString+newData.substring(end);
					}
					newData = newString;
				}
				// Newlines become <br> for HTML, while the size below is measured on the plain
				// data.
				newData = newData.replace("\n", "<br>");
				newData = FONT_SETTING+newData+FONT_ENDING;
				area.setText(newData);
	              Rectangle r = getBounds();
	              // reset the size to match the text
	              FontMetrics metrics = area.getFontMetrics(area.getFont());
	                
	              // For multi-line text, the width is that of the widest line and the height is
	              // the line height plus one, times the line count; three lines at 15 px give 48.
	              // A single line uses its full width and the line height plus 2.
	              int width = 0;
	              int height = metrics.getHeight();
	              if(data.indexOf('\n')>=0){
	                  String[] d = data.split("\n");
	                  for(String s: d){
	                      width = Math.max(width, metrics.stringWidth(s));
	                  }
	                  height = (height+1)*d.length;
	              }else{
	                  width = metrics.stringWidth(data);
	                  height+=2;
	              }
	              int x = r.x;
	              // If the right edge plus a 10 px margin passes the parent's width, the panel
	              // moves left. For a parent width of 500, x of 450 and width of 80, x becomes 450
	              // - (540 - 500 + 10) = 400.
	              if(getParent()!=null && x+width+10 > getParent().getWidth()){
	                  // move this one left if outside the bounds
	                  x = x-(((x+width+10)-getParent().getWidth())+10);
	              }
	              if(x<0){
	            	  x = 0;
	              }

	              // Adds 6 px of padding to the measured width and keeps the y set by show.
	              setBounds(x, r.y, width+6, height);
		}else{
			JOptionPane.showMessageDialog(getParent(), errorMessage, "Annotation error", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			validate();
		}
		
	}
	
	/**
	 * Show this displayer for given position and load the annotation text.
	 * @param contextAnnotation true if context annotation
	 * @param annotation time
	 * @param isActive true if currently mouse places near this point
	 * @param channel annotated channel
	 * @param x display position
	 * @param y display position
	 * @param c container to show the displayer in
	 */
	public void show(boolean contextAnnotation, double annotation, boolean isActive, AnnotatedChannel channel, int x, int y, Container c){
		// Shows a placeholder at a fixed 65 px width until the channel calls back with the text.
		area.setText(FONT_SETTING+"Loading..."+FONT_ENDING);
		
		FontMetrics metrics = area.getFontMetrics(area.getFont());
	  
		c.add(this);
		// Applies the same left shift as annotationLoaded, using the fixed width: a container
		// width of 500 and x of 470 give 470 - (535 - 500 + 10) = 425.
		if(x+65 > c.getWidth()){
            // move this one left if outside the bounds
			x= x-(((x+65)-c.getWidth())+10);
        }
		if(x<0){
			x = 0;
		}
		setBounds(x, y, 65, metrics.getHeight()+2);
		// Both the pane and the panel get the background, so one color shows behind the text and
		// around it.
		if(contextAnnotation){
			if(isActive){
				area.setBackground(ACTIVE_CONTEXT_BACKGROUND);
				setBackground(ACTIVE_CONTEXT_BACKGROUND);
			}else{
				area.setBackground(CONTEXT_BACKGROUND);
				setBackground(CONTEXT_BACKGROUND);	
			}
		}else{
			if(isActive){
				area.setBackground(ACTIVE_NORMAL_BACKGROUND);
				setBackground(ACTIVE_NORMAL_BACKGROUND);
			}else{
				area.setBackground(NORMAL_BACKGROUND);
				setBackground(NORMAL_BACKGROUND);	
			}			
		}


		
		validate();
		setVisible(true);
		// The load is requested last. annotationLoaded then resizes the panel from the bounds set
		// here, keeping this y and starting from this x.
		if(contextAnnotation){
			channel.getContextAnnotation(annotation, this);
		}else{
			channel.getAnnotation(annotation, this);
		}

	}
	
	
	/**
	 * Re-adds the panel to a parent at a new x, keeping its previous y, width, height and loaded
	 * text.
	 */
	public void reappear(JComponent parent, int x){
		parent.add(this);
		
		Rectangle r = getBounds();
        
        setBounds(x, r.y, r.width, r.height);
		setVisible(true);
	}
	
	/**
	 * Does nothing when the panel has no parent, so repeated calls have no further effect.
	 */
	public void dispose(){
		if(getParent()!=null){
			setVisible(false);
			getParent().remove(this);
		}
	}

}
