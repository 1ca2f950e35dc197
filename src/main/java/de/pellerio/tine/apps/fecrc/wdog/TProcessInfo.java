package de.pellerio.tine.apps.fecrc.wdog;

import de.pellerio.tine.structUtils.TTaggedStructure;

import java.util.Arrays;

public class TProcessInfo extends TTaggedStructure {
  public static enum AutoStart {
    NO,
    YES,
    ONCE
  }

  private char[] alias = new char[64];
  private String aliasStr;

  private char[] name = new char[64];
  private String nameStr;

  private short[] isService = new short[1];

  private char[] path = new char[256];
  private String pathStr;

  private char[] parameters = new char[512];
  private String parametersStr;

  private short[] matchParameters = new short[1];
  private short[] matchPath = new short[1];

  private char[] workingDirectory = new char[256];
  private String workingDirectoryStr;

  private char[] caption = new char[256];
  private String captionStr;

  private char[] precedingProcesses = new char[512];
  private String precedingProcessesStr;

  private char[] environment = new char[512];
  private String environmentStr;

  private short[] monitorNSecondsAfterStart = new short[1];
  private short[] pauseNSecondsAfterStart = new short[1];
  private short[] numberOfRetries = new short[1];
  private short[] retryInterval = new short[1];
  private short[] autoStart = new short[1];
  private short[] maxCpuLoad = new short[1];
  private short[] numberOfAllowedCpuLoadViolations = new short[1];
  private float[] maxMemory = new float[1];
  private short[] numberOfAllowedMemoryViolations = new short[1];

  private char[] tineDevice = new char[132];
  private char[] tineProperty = new char[64];
  private String tinePropertyStr;
  private short[] pollingRate = new short[1];
  private short[] timeout = new short[1];
  private int[] timeoutRestart = new int[1];

  private void initStructure() {
    addField(this.alias, "alias");
    addField(this.name, "name");
    addField(this.isService, "isService");
    addField(this.path, "path");
    addField(this.parameters, "parameters");
    addField(this.matchParameters, "matchParameters");
    addField(this.matchPath, "matchPath");
    addField(this.workingDirectory, "workingDir");
    addField(this.caption, "caption");
    addField(this.precedingProcesses, "precedingProc");
    addField(this.environment, "envVariables");
    addField(this.monitorNSecondsAfterStart, "monitorAfter");
    addField(this.pauseNSecondsAfterStart, "pauseAfter");
    addField(this.numberOfRetries, "numOfRetries");
    addField(this.retryInterval, "retryInterval");
    addField(this.autoStart, "autoStart");
    addField(this.maxCpuLoad, "maxCpuLoad");
    addField(this.numberOfAllowedCpuLoadViolations, "nCPUViolations");
    addField(this.maxMemory, "maxMemoryInMB");
    addField(this.numberOfAllowedMemoryViolations, "nMemViolations");
    addField(this.tineDevice, "tineDevice");
    addField(this.tineProperty, "tineProperty");
    addField(this.pollingRate, "pollingRate");
    addField(this.timeout, "timeout");
    addField(this.timeoutRestart, "restartTimeout");

    initDone();
  }

  public TProcessInfo() {
    super("WDProcessInfo");

    initStructure();
  }

  private static String charToString(char[] chars) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < chars.length && chars[i] != '\u0000'; i++)
    {
      sb.append(chars[i]);
    }
    return sb.toString();
  }

  public String getAlias() {
    if (this.aliasStr == null)
      this.aliasStr = charToString(this.alias).trim();
    return this.aliasStr;
  }

  public String getProcessName() {
    if (this.nameStr == null)
      this.nameStr = charToString(this.name).trim();
    return this.nameStr;
  }

  public String getPath() {
    if (this.pathStr == null)
      this.pathStr = charToString(this.path).trim();
    return this.pathStr;
  }

  public String getParameters() {
    if (this.parametersStr == null)
      this.parametersStr = charToString(this.parameters).trim();
    return this.parametersStr;
  }

  public boolean isMatchParameters() {
    return this.matchParameters[0] == 1;
  }

  public boolean isMatchPath() {
    return this.matchPath[0] == 1;
  }

  public String getWorkingDirectory() {
    if (this.workingDirectoryStr == null)
      this.workingDirectoryStr = charToString(this.workingDirectory).trim();
    return this.workingDirectoryStr;
  }

  public String getCaption() {
    if (this.captionStr == null)
      this.captionStr = charToString(this.caption).trim();
    return this.captionStr;
  }

  public String getPrecedingProcesses() {
    if (this.precedingProcessesStr == null)
      this.precedingProcessesStr = charToString(this.precedingProcesses).trim();
    return this.precedingProcessesStr;
  }

  public String getEnvironment() {
    if (this.environmentStr == null)
      this.environmentStr = charToString(this.environment).trim();
    return this.environmentStr;
  }

  public int getMonitorNSecondsAfterStart() {
    return this.monitorNSecondsAfterStart[0];
  }

  public int getPauseNSecondsAfterStart() {
    return this.pauseNSecondsAfterStart[0];
  }

  public int getNumberOfRetries() {
    return this.numberOfRetries[0];
  }

  public int getRetryInterval() {
    return this.retryInterval[0];
  }

  public AutoStart getAutoStart() {
    return AutoStart.values()[this.autoStart[0]];
  }

  public int getMaxCpuLoad() {
    return this.maxCpuLoad[0];
  }

  public int getNumberOfAllowedCpuLoadViolations() {
    return this.numberOfAllowedCpuLoadViolations[0];
  }

  public double getMaxMemory() {
    return Double.parseDouble(String.valueOf(this.maxMemory[0]));
  }

  public int getNumberOfAllowedMemoryViolations() {
    return this.numberOfAllowedMemoryViolations[0];
  }

  public String getTineProperty() {
    if (this.tinePropertyStr == null) {
      String device = charToString(this.tineDevice).trim();
      String property = charToString(this.tineProperty).trim();

      if ((device.isEmpty()) && (property.isEmpty()))
        this.tinePropertyStr = "";
      else
        this.tinePropertyStr = (device + "/" + property);
    }
    return this.tinePropertyStr;
  }

  public int getPollingRate() {
    return this.pollingRate[0];
  }

  public int getTimeout() {
    return this.timeout[0];
  }

  public int getTimeoutRestart() {
    return this.timeoutRestart[0];
  }

  public boolean isService() {
    return this.isService[0] == 1;
  }

  public void setAutoStart(AutoStart autoStart) {
    this.autoStart[0] = ((short) autoStart.ordinal());
  }

  public void setMonitorNSecondsAfterStart(int monitorNSecondsAfterStart) {
    this.monitorNSecondsAfterStart[0] = (short) monitorNSecondsAfterStart;
  }

  public void setPauseNSecondsAfterStart(int pauseNSecondsAfterStart) {
    this.pauseNSecondsAfterStart[0] = (short) pauseNSecondsAfterStart;
  }

  public void setNumberOfRetries(int numberOfRetries) {
    this.numberOfRetries[0] = (short) numberOfRetries;
  }

  public void setRetryInterval(int retryInterval) {
    this.retryInterval[0] = (short) retryInterval;
  }

  public void setMaxCpuLoad(int maxCpuLoad) {
    this.maxCpuLoad[0] = (short) maxCpuLoad;
  }

  public void setNumberOfAllowedCpuLoadViolations(int numberOfAllowedCpuLoadViolations) {
    this.numberOfAllowedCpuLoadViolations[0] = (short) numberOfAllowedCpuLoadViolations;
  }

  public void setMaxMemory(double maxMemory) {
    this.maxMemory[0] = ((float) maxMemory);
  }

  public void setNumberOfAllowedMemoryViolations(int numberOfAllowedMemoryViolations) {
    this.numberOfAllowedMemoryViolations[0] = (short) numberOfAllowedMemoryViolations;
  }

  public void setTineProperty(String tineProperty) {
    if (tineProperty == null) {
      pushChars("", this.tineDevice);
      pushChars("", this.tineProperty);
    } else {
      int idx = tineProperty.lastIndexOf('/');
      if (idx < 0) {
        pushChars("", this.tineDevice);
        pushChars(tineProperty, this.tineProperty);
      } else {
        String dev = tineProperty.substring(0, idx);
        String prp = tineProperty.substring(idx + 1);
        pushChars(dev, this.tineDevice);
        pushChars(prp, this.tineProperty);
      }
    }
    this.tinePropertyStr = null;
  }

  public void setPollingRate(int pollingRate) {
    this.pollingRate[0] = (short) pollingRate;
  }

  public void setTimeout(int timeout) {
    this.timeout[0] = (short) timeout;
  }

  public void setTimeoutRestart(int timeoutRestart) {
    this.timeoutRestart[0] = timeoutRestart;
  }

  public void setMatchParameters(boolean matchParameters) {
    this.matchParameters[0] = ((short) (matchParameters ? 1 : 0));
  }

  public void setMatchPath(boolean matchPath) {
    this.matchPath[0] = ((short) (matchPath ? 1 : 0));
  }

  public void setIsService(boolean isService) {
    this.isService[0] = ((short) (isService ? 1 : 0));
  }

  private static void pushChars(String s, char[] c) {
    Arrays.fill(c, '\000');
    if (s == null) {
      s = "";
    }
    int len = s.length();
    Arrays.fill(c, '\000');
    if (len > c.length)
      len = c.length;
    s.getChars(0, len, c, 0);
  }
}
