package de.pellerio.tine.alarmUtils;

import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.structUtils.TTaggedStructure;

/**
 * CasAction - tagged structure describing an alarm system action
 *
 */
public class CasAction extends TTaggedStructure {

  private char[] email = new char[128];
  private String emailString;

  private char[] ctx = new char[32];
  private String contextString;

  private char[] srv = new char[32];
  private String serverString;

  private char[] prp = new char[64];
  private String propertyString;

  private char[] dev = new char[64];
  private String deviceString;

  private char[] actionSignal = new char[128];
  private String actionSignalString;

  private int[] actSignalFormat = new int[1];

  private int[] alarmCode     = new int[1];

  private char[] actionFilter = new char[64];
  private String actionFilterString;

  /**
   * clear cached structure strings to force reloading
   */
  public void clear() {
    // Dropping the cached strings makes each getter rebuild its value from its char buffer, e.g.
    // after the buffers have been refilled.
    contextString        = null;
    serverString         = null;
    deviceString         = null;
    propertyString       = null;
    actionSignalString   = null;
    emailString          = null;
    actionFilterString   = null;
  }

  private void initStructure() {
    addField(email, "email");
    addField(ctx, "context");
    addField(srv, "server");
    addField(dev, "device");
    addField(prp, "property");
    addField(actionSignal, "actionSignalString");
    addField(actSignalFormat,"actionSignalFormat");
    addField(alarmCode,"alarmCode");
    addField(actionFilter,"actionFilter");

    initDone();
  }

  /**
   * construct an empty alarm action structure write/read object
   */
  public CasAction() {
    // Fields are registered in this order, not in declaration order (device comes before
    // property); initDone ends the registration.
    super("CasAct");
    initStructure();
  }
  /**
   * construct an alarm action structure write/read object - and copy fields from a given sample
   */
  public CasAction(CasAction camm) {
    super("CasAct");
    initStructure();
    // Raw codes are copied without format conversion. The strings go through the setters, so both
    // the buffers and the caches are filled.
    alarmCode[0] = camm.alarmCode[0];
    actSignalFormat[0] = camm.actSignalFormat[0];
    setActionSignal(camm.getActionSignal());
    setEmail(camm.getEmail());
    setContext(camm.getContext());
    setServer(camm.getServer());
    setDevice(camm.getDevice());
    setProperty(camm.getProperty());
    setActionFilter(camm.getActionFilter());
  }

  /**
   * return the action signal format
   * @return the action signal format code
   */
  public int getActionSignalFormat() {
    // Stored as a standard format code and returned as a byte format code, so get does not simply
    // return what set stored.
    return TFormat.makeByteFormatCode(actSignalFormat[0]);
  }
  /**
   * set the action signal format
   * @param action_signal_format
   */
  public void setActionSignalFormat(int action_signal_format) {
    actSignalFormat[0] = TFormat.makeStdFormatCode(action_signal_format);
  }

  /**
   * return the alarm code
   * @return the alarm code
   */
  public int getAlarmCode() {
    return alarmCode[0];
  }
  /**
   * set the alarm code
   * @param alarm_code
   */
  public void setAlarmCode(int alarm_code) {
    alarmCode[0] = alarm_code;
  }
  /**
   * return the context filter
   * @return the context
   */
  public String getContext() {
    if ( contextString == null )
      contextString = new String(ctx).trim();
    return contextString;
  }
  /**
   * sets the message context filter
   * @param context
   */
  public void setContext(String context) {
    pushChars(context,ctx);
    // The cache holds the argument as given, untrimmed. A null argument ends in a
    // NullPointerException.
    contextString = new String(context);
  }
  /**
   * returns the server
   * @return the server
   */
  public String getServer() {
    if ( serverString  == null )
      serverString = new String(srv).trim();
    return serverString;
  }

  /**
   * sets the server
   * @param server
   */
  public void setServer(String server) {
    pushChars(server,srv);
    serverString = new String(server);

  }
  /**
   * Gets the device
   * @return the device
   */
  public String getDevice() {
    if ( deviceString  == null )
      deviceString = new String(dev).trim();
    return deviceString;
  }
  /**
   * sets the device
   * @param device
   */
  public void setDevice(String device) {
    pushChars(device,dev);
    deviceString = new String(device);
  }
  /**
   * return the property
   * @return String
   */
  public String getProperty() {
    if ( propertyString  == null )
      propertyString = new String(prp).trim();
    return propertyString;
  }
  /**
   * sets the property
   * @param property
   */
  public void setProperty(String property) {
    pushChars(property,prp);
    propertyString = new String(property);
  }
  /**
   * getActionSignal
   * @return the action signal string
   */
  public String getActionSignal() {
    if ( actionSignalString == null )
      actionSignalString = new String(actionSignal).trim();
    return actionSignalString;
  }

  /**
   * set the action signal string
   * @param actionSignal
   */
  public void setActionSignal(String actionSignal) {
    pushChars(actionSignal,this.actionSignal);
    actionSignalString = new String(actionSignal);
  }

  /**
   * get the external email recipient
   * @return the email recipient
   */
  public String getEmail() {
    if ( emailString == null )
      emailString = new String(email).trim();
    return emailString;
  }

  /**
   * set the external email recipient(s)
   * @param ext_email
   */
  public void setEmail(String ext_email) {
    pushChars(ext_email, this.email);
    emailString = new String(ext_email);
  }

  /**
   * get the filter (/context/server/device[property]) that must hold for the action to be initiated
   * @return the action filter
   */
  public String getActionFilter() {
    if ( actionFilterString == null )
      actionFilterString = new String(actionFilter).trim();
    return actionFilterString;
  }

  /**
   * set the action filter
   * @param filter
   */
  public void setActionFilter(String filter) {
    pushChars(filter, this.actionFilter);
    actionFilterString = new String(filter);
  }

  /**
   * copies the text into the fixed-size field: zero-filled, null taken as "", cut at the field's
   * capacity (no terminator when the text fills it)
   */
  private static void pushChars(String s, char[] c) {
    java.util.Arrays.fill(c, '\0');
    if (s == null)
      s = "";
    s.getChars(0, Math.min(s.length(), c.length), c, 0);
  }
}
