/*
 * A modal Swing dialog that lets the user edit a prefilled recipient, subject and body and send
 * them as a plain-text email over SMTP. The constructor builds the form through createMainPanel
 * and then shows it. Because the dialog is application-modal, showing it blocks the caller until
 * the dialog is disposed. Pressing Send reads the fields on the event thread and hands the SMTP
 * work to the supplied executor. That work reports its outcome back through
 * SwingUtilities.invokeLater. Server, port, sender and optional credentials are read from system
 * properties on every send.
 */
package de.pellerio.tine.apps.archreqfrm;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

@AutoScalable
public class MailClientDialog extends JDialog
{

	private static final long serialVersionUID = -4482541839467525384L;
	private JPanel mainPanel;
	private JTextField toField;
	private JTextField subjectField;
	private JTextArea mailBodyTextArea;
	private JButton sendButton;
	private JButton cancelButton;
	/**
	 * Runs the blocking SMTP exchange off the event thread; an executor that ran tasks inline on
	 * the caller's thread would freeze the dialog for the whole send.
	 */
	private final Executor executor;
	
	/**
	 * The owner is the window that contains application, and the dialog is centred on that
	 * component. setVisible comes last, after content and size are set, because for a modal dialog
	 * it does not return until the dialog closes.
	 */
	public MailClientDialog(Component application, String subject, String body, String recipient,
			Executor executor)
	{
		super(SwingUtilities.windowForComponent(application));
		this.executor = executor;
		
		this.setTitle("Mail Client");
		this.setModalityType(ModalityType.APPLICATION_MODAL);
		this.add(createMainPanel(subject, body, recipient));
		this.setResizable(true);
		this.setSize(500,500);
		this.setLocationRelativeTo(application);
		this.setVisible(true);

	}
	

	/**
	 * Builds the form only on the first call and returns the cached panel afterwards, so on later
	 * calls the arguments are ignored. Line wrap is off, so long body lines scroll sideways inside
	 * the scroll pane instead of wrapping.
	 */
	private JPanel createMainPanel(String subject, String body, String recipient)
	{
		if (mainPanel == null)
		{
			mainPanel = new JPanel(new GridBagLayout());

			JLabel toLabel = new JLabel("To:");

			toField = new JTextField();
			toField.setText(recipient);

			JLabel subjectLabel = new JLabel("Subject:");

			subjectField = new JTextField();
			subjectField.setText(subject);

			mailBodyTextArea = new JTextArea();
			mailBodyTextArea.setText(body);
			mailBodyTextArea.setLineWrap(false);

			mainPanel.add(toLabel, Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 5));
			mainPanel.add(toField, Utilities.gbc(1, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5));
			mainPanel.add(subjectLabel, Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 5));
			mainPanel.add(subjectField, Utilities.gbc(1, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5));
			mainPanel.add(new JScrollPane(mailBodyTextArea), Utilities.gbc(0, 2, 4, 4, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));

			
			JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));
			Utilities.addToGridPanel(buttonPanel, this.getSendButton(), this.getCancelButton());
			mainPanel.add(buttonPanel, Utilities.gbc(0, 6, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5));
		}
		return mainPanel;
	}
	
	/**
	 * Created lazily and kept, so the sendMail listener is attached exactly once no matter how
	 * often this is called.
	 */
	private JButton getSendButton()
	{
		if (sendButton == null)
		{
			sendButton = new JButton("Send");
			sendButton.addActionListener(l -> sendMail());
		}
		return sendButton;
	}
	
	private JButton getCancelButton()
	{

		if (cancelButton == null)
		{
			cancelButton = new JButton("Cancel");
			// Closes the dialog without sending; it does not stop a send the executor has already
			// started.
			cancelButton.addActionListener(l -> this.dispose());
		}
		return cancelButton;
	}
	
	private void sendMail()
	{
		// Read here on the event thread, before the hand-off, so the background task touches only
		// these strings and never the Swing components.
		String subject = subjectField.getText();
		String text = mailBodyTextArea.getText();
		String recipients = toField.getText();
		
		executor.execute(()-> {
			try
			{
			
			// The value is host:port or a plain host. For example, "host:25" gives server "host"
			// and port "25"; a plain host takes the port from mail.smtp.port, else 25.
			String smtp = System.getProperty("mail.smtp.host", "smtp.mailhost.example:25");
			
			String server = smtp.split(":")[0];
			String port = smtp.contains(":") ? smtp.split(":")[1] : System.getProperty("mail.smtp.port", "25");
			String sender = System.getProperty("user.name");
			String username = System.getProperty("de.pellerio.username");
			String password = System.getProperty("de.pellerio.password");


			
			boolean authernicatedSending = true;
			// Authentication is used only when both username and password are non-empty; a
			// username with an empty password sends unauthenticated.
			if(username == null || username.isEmpty() || password == null||password.isEmpty())
			{
				authernicatedSending= false;
			}
			
			Properties mailProperties = new Properties();
			mailProperties.put("mail.smtp.host", server);
			mailProperties.put("mail.smtp.port", port);
			// Socket read timeout in milliseconds, so a silent server fails after about two
			// seconds instead of holding the worker.
			mailProperties.put("mail.smtp.timeout", 2000);
			Session session = null;
			if (authernicatedSending)
			{
				mailProperties.put("mail.smtp.auth", "true");
				session = Session.getDefaultInstance(mailProperties, new javax.mail.Authenticator()
				{
					protected PasswordAuthentication getPasswordAuthentication()
					{
						return new PasswordAuthentication(username, password);
					}
				});
			}
			else
			{
				mailProperties.put("mail.smtp.auth", "false");
				session = Session.getDefaultInstance(mailProperties);
			}
			

			MimeMessage message = new MimeMessage(session);
			try
			{
				message.setFrom(new InternetAddress(sender));
				// parse accepts a comma-separated list; a malformed entry throws an
				// AddressException, which is a MessagingException and is caught below.
				message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
				message.setSubject(subject);
				message.setText(text);
				Transport.send(message);
				// Success is shown on the event thread and then disposes the dialog. On failure
				// the dialog stays open with the user's text, so Send can be pressed again.
				SwingUtilities.invokeLater(() -> {
					JOptionPane.showMessageDialog(this, "Email sent.",
						"Success", JOptionPane.INFORMATION_MESSAGE);
					this.dispose();
				});

			}
			catch (MessagingException e)
			{
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
						"Failed sending email. Error message was: " + e.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE));
			}
			}
			catch (RuntimeException e)
			{
				// Unchecked exceptions from anywhere in the task end here, so the user sees an
				// error instead of the task ending silently.
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
						"Failed sending email. Error message was: " + e.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE));
			}
		});
	}

}
