package de.pellerio.tine.apps.operationhistory;

import de.pellerio.tine.apps.common.TooltipListCellRenderer;
import de.pellerio.tine.server.alarms.TAlarmMessage;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A panel displaying a list of alarm messages and the one being selected.
 *
 */
public class AlarmMessagePanel extends JPanel {

	private static final long serialVersionUID = -1478589682919364067L;
	private JList<Alarm> list;
	private DefaultListModel<Alarm> model=new DefaultListModel<>();
	private Alarm[] messages;
	private Alarm selected;

	/**
	 * Placeholder entry so the list is never empty. It is shown whenever there are no messages.
	 */
	private static class NoAlarm extends Alarm{
		public NoAlarm() {
			super( new TAlarmMessage(), "");
		}
		
		@Override
		public String toString(){
			return "No Alarm System Selected";
		}
	}
	
	/**
	 * Constructor.
	 */
	public AlarmMessagePanel() {
		super();
		setLayout(new BorderLayout());
		
		list=new JList<>(model);
		list.setCellRenderer(new TooltipListCellRenderer());
		
		add(new JScrollPane( list ),BorderLayout.CENTER);
		model.addElement(new NoAlarm());
	}

	/**
	 * Assigns alarm messages.
	 * @param messages the list of messages, could be <code>null</code>
	 */
	public void setMessages( Alarm[] messages ) {
		this.messages=messages;
		model.removeAllElements();
		if(this.messages==null || this.messages.length==0){
			model.addElement(new NoAlarm());
		}else{
			for(Alarm m:this.messages)
				model.addElement( m );
		}
	}
	
	/**
	 * Selects in the list of messages a message, which is the closes one (by time) to one with specified timestamp.
	 * @param ms specified timestamp in milliseconds
	 */
	public void setTimestamp( long ms ) {
		// Messages must be sorted by ascending timestamp. The last message at or before ms is
		// chosen. If ms precedes all of them, the first message is chosen when there are two or
		// more, and none when there is only one.
		if(messages==null || messages.length==0){
			return;
		}
		selected=null;
		for(int i=1;i<messages.length;i++){
			if(messages[i].message.getTimeStamp()>ms){
				selected=messages[i-1];
				break;
			}
		}
		if(messages[messages.length-1].message.getTimeStamp()<=ms)
			selected=messages[messages.length-1];
		list.setSelectedValue(selected, true);
	}

}
