/*
 * Holds the archive viewer's selection model: machine or local context, subsystem, server,
 * property tag, device, subdevice, field, trace index and bit, each kept in a field and announced
 * through firePropertyChange under its own name. Selection setters clear what depends on them and
 * post inner Runnable queries to the engine's executor, which publish results through the private
 * set-available methods. A map of predefined selections is consumed key by key as each list
 * arrives, so a stored path gets selected step by step. Two precedence flags decide whether
 * properties are listed for a chosen device or devices for a chosen property.
 */
package de.pellerio.tine.apps.archview;

import com.cosylab.gui.components.DateSpanSelector;
import com.cosylab.util.CommonException;
import com.cosylab.util.DateSpan;
import com.cosylab.util.NumericStringComparator;

import de.pellerio.acop.displayers.tools.CaseInsensitiveComparator;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.adapters.DataSourceUtilities;
import de.pellerio.tine.apps.archview.ArchiverEngine.BrowsingType;
import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.apps.common.State.ApplicationState;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TArrayType;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.exceptions.UnresolvedAddressException;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.histUtils.THistorySource;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.types.NAME32;
import de.pellerio.tine.types.NAME64;
import de.pellerio.tine.types.TCompoundDataObject;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The properties selection model.
 */
public class TArchiverSelector
  extends PropertyChangeSupportAdapter
{
  /**
   * Reads the annotated property names of a context within a date span and publishes them through
   * setAnnotatedProperties.
   */
  private class AnnotatedPropertyQuery
    implements Runnable
  {
    private final String context;
    private final DateSpan span;

    public AnnotatedPropertyQuery(String context, DateSpan span)
    {
      this.context = context;
      this.span = span;
    }

    @Override
    public void run()
    {
      // A null context leaves the current annotated list as it is.
      if (context == null)
        return;
      try
      {
        // Both ends of the span are converted to TINE time, and at most 1000 names are requested.
        String[] properties = THistory.getAnnotatedProperties(context,
                Utilities.toTineTime(span.getStartingDate().getTime()), Utilities.toTineTime(span.getFinishingDate().getTime()), 1000);
        // A null or empty answer, or one holding a single null or blank entry, is published as
        // null, so listeners see no annotations rather than an array with one empty name.
        if (properties == null
                || properties.length == 0
                || (properties.length == 1
                && (properties[0] == null || properties[0].isEmpty())))
          setAnnotatedProperties(null);
        else
          setAnnotatedProperties(properties);
      }
      catch (Exception e)
      {
        // On failure the exception is reported and the previous annotated list stays.
        engine.reportException(e);
      }
    }

  }

  /**
   * Works out how the selected tag's value can be split: into trace indexes for a plain trace, or
   * into named Field entries for struct or multi-segment formats, published through
   * setAvailableTraceIndexes and setAvailableFields.
   */
  private class FieldQuery implements Runnable
  {
    private final HistoryPropertyInfo selectedTag;
    private final String context;
    private final String selectedDevice;
    private final String server;

    public FieldQuery(String selectedContext, String selectedServer, String selectedDevice, HistoryPropertyInfo selectedTag)
    {
      this.selectedTag = selectedTag;
      this.context = selectedContext;
      this.server = selectedServer;
      this.selectedDevice = selectedDevice;
    }

    @Override
    public void run()
    {
      String property = selectedTag == null ? null : selectedTag.name;
      // Without context, server or tag there is nothing to inspect, so field, trace indexes and
      // field list are all reset.
      if (context == null || server == null || property == null)
      {
        setSelectedField(null);
        setAvailableTraceIndexes(new Integer[0]);
        setAvailableFields(new Field[0]);
        return;
      }
      // The same reset happens without a device, because the property query below is addressed to
      // a device.
      if (selectedDevice == null)
      {
        setSelectedField(null);
        setAvailableTraceIndexes(new Integer[0]);
        setAvailableFields(new Field[0]);
        return;

      }
      TPropertyQuery[] tpq = null;
      try
      {
        // If the connection fails, the exception is reported and nothing is published, so the
        // previous fields stay.
        tpq = DataSourceUtilities.getPropertyQuery(context, server, selectedDevice, property);
      }
      catch (ConnectionFailed e)
      {
        engine.reportException(e);
        return;
      }
      if (tpq != null)
      {
        // Only the first query entry is inspected; the format decides struct (a struct format),
        // complex (more than one segment) and trace (from the array type).
        TFormat format = TFormat.valueOf((short) tpq[0].prpFormat);
        boolean isStruct = TFormat.isStructFormat(format.getValue());
        boolean isComplex = TFormat.getSegments(format.getValue()) > 1;
        boolean isTrace = TArrayType.isTrace(tpq[0].prpArrayType);

        // Plain formats have no fields; a trace gets one index per row element, so a rowSize of 5
        // gives indexes 0 to 4, while any other plain value clears everything.
        if (!isStruct && !isComplex)
        {
          if (isTrace)
          {
            short elements = tpq[0].rowSize;
            Integer[] indexes = new Integer[elements];
            for (int i = 0; i < elements; i++)
              indexes[i] = i;
            setAvailableTraceIndexes(indexes);
          }
          else
          {
            setSelectedField(null);
            setAvailableTraceIndexes(new Integer[0]);
            setAvailableFields(new Field[0]);
          }
          return;
        }

        // Field names are first taken from the archive: a snapshot of the property's ".NAM.NAM"
        // entry at the current time in seconds, into up to 100 NAME64 slots; a completion code of
        // 0 means success.
        NAME64[] sdata = new NAME64[100];
        int ccc = THistory.getArchivedSnapshot(context, server, property + ".NAM.NAM", "#0",
                new double[]
        {
          System.currentTimeMillis() / 1000.0
        },
                sdata, 0, new THistorySource());

        String[] fieldNames = null;
        if (ccc == 0)
        {
          // Null and empty slots are filtered out, so only real names remain.
          fieldNames = Arrays.stream(sdata)
                  .filter(d -> d != null && d.name != null && !d.name.isEmpty())
                  .map(d -> d.name)
                  .toArray(String[]::new);
        }
        // When the archive gives nothing or only the keyword placeholder, names come from the
        // struct registry for structs or from reflection for multi-segment formats.
        if (fieldNames == null
                || fieldNames.length == 0
                || isKeyword(fieldNames))
        {
          if (isStruct)
          {
            // The struct description is acquired and registered first so the registry lookup below
            // finds it; on failure a message is printed and fieldNames keeps whatever the archive
            // returned.
            int cc = TQuery.AcquireAndRegisterStructInfo(context, server, tpq[0].prpTag);
            if (cc == 0)
            {
              fieldNames = TStructRegistry.get(tpq[0].prpTag).getFields()
                      .stream()
                      .map(f -> f.getName())
                      .toArray(String[]::new);
            }
            else
              System.err.println(String.format("Could not acquire struct info for %s/%s [%s].", context, server, tpq[0].prpTag));
          }
          else
            if (isComplex)
            {
              fieldNames = inventNamesForCompuntObject(format);
            }
        }
        if (fieldNames != null)
        {
          // Each field's format is fetched by position; fmt and ofst are one-element output arrays
          // reused in every pass, and a failed lookup still creates the Field with the fallback
          // code 255.
          Field[] fields = new Field[fieldNames.length];
          short[] fmt = new short[1];
          int[] ofst = new int[1];          
          for (int i = 0; i < fields.length; i++)
          {
            int cc = TFormat.getFieldInFormat(format.getValue(), null, tpq[0].prpTag, i, ofst, fmt);
            if (cc == 0)
              fields[i] = new Field(fieldNames[i], i, fmt[0]);
            else
              fields[i] = new Field(fieldNames[i], i, (short) 255);
          }
          setAvailableFields(fields);
        }
      }
    }

    /**
     * Derives field names for a multi-segment format by loading the class named after the format
     * from the types package, climbing to its topmost superclass below Object and taking its
     * public instance fields except hByteArray and dFormat. These are used only if their count
     * equals the segment count; otherwise generic names are built, so three segments give "Value
     * 0", "Value 1", "Value 2".
     */
    private String[] inventNamesForCompuntObject(TFormat format)
    {
      String formatName = format.toString();
      int segments = TFormat.getSegments(format.getValue());
      try
      {
        Class<?> type = Class.forName("de.pellerio.tine.types." + formatName);
        while (type.getSuperclass() != Object.class)
        {
          type = type.getSuperclass();
        }
        java.lang.reflect.Field[] fields = type.getDeclaredFields();
        List<String> list = new ArrayList<>();
        for (java.lang.reflect.Field f : fields)
        {
          if (Modifier.isPublic(f.getModifiers())
                  && !Modifier.isStatic(f.getModifiers())
                  && !"hByteArray".equalsIgnoreCase(f.getName())
                  && !"dFormat".equalsIgnoreCase(f.getName()))
            list.add(f.getName());
        }
        if (list.size() == segments)
        {
          return list.toArray(new String[segments]);
        }
      }
      catch (Throwable e)
      {
      }
      // Any reflection failure, including a missing class, also ends here with the generic names.
      String fieldNames[] = new String[segments];
      for (int i = 0; i < segments; i++)
        fieldNames[i] = "Value " + i;
      return fieldNames;
    }

  }

  /**
   * Reads the machine's remote configuration files and the local configuration files and publishes
   * them as one list of ConfigurationWrapper entries through setConfigurationFiles.
   */
  private class MachineConfigurationReader
    implements Runnable
  {
    private final MachineData data;

    public MachineConfigurationReader(MachineData selected)
    {
      this.data = selected;
    }

    @Override
    public void run()
    {
      try
      {
        // A null machine clears the configuration list instead of reading.
        if (data != null)
        {
          // The state shows WAITING_FOR_RESPONSE during both reads and returns to NORMAL
          // afterwards, also on the error path in the catch block.
          engine.getStateMachine().setState(ApplicationState.WAITING_FOR_RESPONSE, "Reading machine configuration.");
          ConfigurationFile[] files = engine.getConfigurationHandler().readMachineConfiguration(data);
          File[] localFiles = engine.getConfigurationHandler().readLocalConfigurations();
          List<ConfigurationWrapper> list = Arrays
                  .stream(files)
                  .map(ConfigurationWrapper::new)
                  .collect(Collectors.toList());
          // Local files are appended after the remote ones, so remote entries come first in the
          // published list.
          Arrays.stream(localFiles).map(ConfigurationWrapper::new).forEach(list::add);
          setConfigurationFiles(list.toArray(new ConfigurationWrapper[list.size()]));
          engine.getStateMachine().setState(ApplicationState.NORMAL, "Machine configuration read.");
        }
        else
          setConfigurationFiles(null);
      }
      catch (Exception e)
      {
        engine.reportException(e);
        engine.getStateMachine().setState(ApplicationState.NORMAL, "Error reading machine configuration.");
      }
    }
  }

  /**
   * Does the same as MachineConfigurationReader, but reads the history configurations of a context
   * and subsystem; if either is null the list is cleared.
   */
  private class HistoryConfigurationReader
    implements Runnable
  {
    private final String context;
    private final String system;

    public HistoryConfigurationReader(String context, String system)
    {
      this.context = context;
      this.system = system;
    }

    @Override
    public void run()
    {
      try
      {
        // Both context and subsystem are needed because the history configurations are read per
        // subsystem.
        if (context != null && system != null)
        {
          engine.getStateMachine().setState(ApplicationState.WAITING_FOR_RESPONSE, "Reading viewer configurations.");
          ConfigurationFile[] files = engine.getConfigurationHandler().readHistoryConfiguration(context, system);
          File[] localFiles = engine.getConfigurationHandler().readLocalConfigurations();
          List<ConfigurationWrapper> list = Arrays
            .stream(files)
            .map(ConfigurationWrapper::new)
            .collect(Collectors.toList());
          Arrays.stream(localFiles).map(ConfigurationWrapper::new).forEach(list::add);
          setConfigurationFiles(list.toArray(new ConfigurationWrapper[list.size()]));          
          engine.getStateMachine().setState(ApplicationState.NORMAL, "Viewer configurations read.");
        }
        else
          setConfigurationFiles(null);
      }
      catch (Exception e)
      {
        engine.reportException(e);
        engine.getStateMachine().setState(ApplicationState.NORMAL, "Error reading viewer configurations.");
      }
    }
  }

  /**
   * Loads the Property list of a context and subsystem from the configuration handler and
   * publishes it through setProperties; a null context or subsystem clears it.
   */
  private class HistoryPropsReader
    implements Runnable
  {
    private final String context;
    private final String system;

    public HistoryPropsReader(String context, String system)
    {
      this.context = context;
      this.system = system;
    }

    @Override
    public void run()
    {
      try
      {
        if (context != null && system != null)
        {
          engine.getStateMachine().setState(ApplicationState.WAITING_FOR_RESPONSE, "Searching history properties.");
          setProperties(engine.getConfigurationHandler().readHistoryProperties(context, system));
          engine.getStateMachine().setState(ApplicationState.NORMAL, "Properties loaded.");
        }
        else
          setProperties(null);
      }
      catch (Exception e)
      {
        engine.reportException(e);
        engine.getStateMachine().setState(ApplicationState.NORMAL, "Error loading properties.");
      }
    }
  }

  /**
   * Lists the property tags of a server for a subsystem or a device and publishes them through
   * setAvailableTags; when the server lists devices but no properties, it publishes the devices
   * instead and switches to device precedence.
   */
  private class PropertyNameQuery
    implements Runnable
  {
    private final String subsystem;
    private final String context;
    private final String server;
    private final String device;

    public PropertyNameQuery(String context, String server, String subsystem, String device)
    {
      this.context = context;
      this.subsystem = subsystem;
      this.server = server;
      this.device = device;
    }

    @Override
    public void run()
    {
      try
      {
        // Context, subsystem and server are required; the device is optional.
        if (context == null || subsystem == null || server == null)
        {
          setAvailableTags(null);
          return;
        }
        engine.getStateMachine().setState(ApplicationState.WAITING_FOR_RESPONSE, "Searching for properties.");
        HistoryPropertyInfo properties[] = null;
        // In history-only mode the archived property list of the subsystem is used and the device
        // is ignored.
        if (historyOnly)
          properties = HistoryPropertyInfo.toInfo(THistory.getArchivedPropertyList(context, server, subsystem), TArchiverSelector.this);
        else
          if (device == null)
          {
            // Without a device, the properties of the whole server are asked for; if the static
            // TQuery flag reports a property query function, device precedence is switched on.
            properties = HistoryPropertyInfo.toInfo(TQuery.getDeviceProperties(context, server, null), TArchiverSelector.this);
            if (TQuery.properties_have_query_function)
            {
              devicePrecedence = true;
              propertyPrecedence = false;
            }
            // When the server lists no properties but does list devices, those are published and
            // the method returns before any tags are set, so a device must be chosen first and
            // setSelectedDevice then reruns this query with that device.
            if (properties == null)
            {
              String[] devices = TQuery.getDeviceNames(context, server);
              if (devices != null)
              {
                devicePrecedence = true;
                propertyPrecedence = false;
                setAvailableDevices(devices);
                return;
              }
            }
          }
          else
          {
            // With a device given, only that device's properties are listed.
            properties = HistoryPropertyInfo.toInfo(TQuery.getDeviceProperties(context, server, device), TArchiverSelector.this);
            if (TQuery.properties_have_query_function)
            {
              devicePrecedence = true;
              propertyPrecedence = false;
            }
          }
        // As a last resort the local history properties of the server and device are used.
        if (properties == null)
          properties = HistoryPropertyInfo.toInfo(THistory.getLocalHistoryProperties(context, server, device), TArchiverSelector.this);
        engine.getStateMachine().setState(ApplicationState.NORMAL, "Properties loaded.");
        setAvailableTags(properties);
      }
      catch (Exception e)
      {
        engine.reportException(e);
        engine.getStateMachine().setState(ApplicationState.NORMAL, "Error loading properties.");
      }
    }
  }

  /**
   * Lists the subsystems of the selected machine, archived ones in history-only mode and device
   * subsystems otherwise, and publishes them with the ALL entry and TEST handling switched on.
   */
  private class SubsystemQuery
    implements Runnable
  {
    private final MachineData data;

    public SubsystemQuery(MachineData selected)
    {
      this.data = selected;
    }

    @Override
    public void run()
    {
      try
      {
        if (data == null)
          setAvailableSubsystems(null, true, true);
        else
        {
          engine.getStateMachine().setState(ApplicationState.WAITING_FOR_RESPONSE, "Searching for subsystems.");
          String[] systems = historyOnly
            ? THistory.getArchivedSubsystems(data.getMachine())
            : TQuery.getDeviceSubsystems(data.getMachine());
          engine.getStateMachine().setState(ApplicationState.NORMAL, "Subsystems loaded.");
          setAvailableSubsystems(systems, true, true);
        }
      }
      catch (Exception e)
      {
        engine.reportException(e);
        engine.getStateMachine().setState(ApplicationState.NORMAL, "Error loading subsystems.");
      }
    }
  }

  /**
   * Lists the device names of a server for the selected property, completing or synthesising names
   * from the property's size, and for matrix properties also loads device and subdevice name
   * pairs.
   */
  private class DeviceNameQuery
    implements Runnable
  {
    private final String context;
    private final String server;
    private final String property;
    private final boolean showUnknownDevices;
    private final long timestamp;

    public DeviceNameQuery(String context, String server, HistoryPropertyInfo property, boolean showUnknownDevices, long timestamp)
    {
      this.context = context;
      this.server = server;
      // Only the tag's name is kept; a null tag passes a null property to the queries.
      this.property = property != null ? property.name : null;
      this.showUnknownDevices = showUnknownDevices;
      // The timestamp is kept only when it lies before the start of today, otherwise 0 is stored:
      // a finishing date yesterday at noon is kept, a finishing date later today becomes 0 and
      // means the current device list.
      Calendar calendar = Calendar.getInstance();
      DateSpanSelector.normalizeToBeginningOfDay(calendar);
      this.timestamp = calendar.getTimeInMillis() > timestamp ? timestamp : 0;
    }

    @Override
    public void run()
    {
      try
      {
        if (context == null || server == null)
        {
          setAvailableDevices(null);
          setAvailableDevicesSubDevices(null);
          return;
        }
        // A running LOADING_DATA state is not overwritten by the waiting state.
        ApplicationState state = engine.getStateMachine().getState().getMachineState();
        if (state != ApplicationState.LOADING_DATA)
          engine.getStateMachine().setState(ApplicationState.WAITING_FOR_RESPONSE, "Searching for devices.");
        String devices[] = null;
        TPropertyQuery[] tpq = null;

        try
        {
          // Property information is read from device "#0"; a connection failure is ignored and
          // leaves tpq null, which turns off every size check below.
          tpq = DataSourceUtilities.getPropertyQuery(context, server, "#0", property);
        }
        catch (ConnectionFailed f)
        {
          //ignore
        }
        // A property with more than one element is treated as one value per device; without
        // property information a default array type is used.
        boolean hasDevices = tpq != null && tpq[0].prpSize > 1;
        TArrayType type = tpq != null ? TArrayType.valueOf(tpq[0].prpArrayType) : TArrayType.valueOf((short) 1);
        if (historyOnly)
        {
          // A timestamp of 0 asks for the archived devices without a time; a dated query that
          // returns nothing ends the task after resetting the state, leaving the earlier device
          // list in place.
          if (timestamp == 0)
            devices = THistory.getArchivedDevices(context, server, property);
          else
          {
            devices = THistory.getArchivedDevices(context, server, property, Utilities.toTineTime(timestamp));
            if (devices == null || devices.length == 0)
            {
              engine.getStateMachine().setState(ApplicationState.NORMAL, "Devices loaded.");
              return;
            }
          }
          // For formats other than 55 the list is completed: with no names or only the keyword
          // placeholder, names "#0" to "#n-1" are synthesised from the size; with a different
          // count on a non-trace property and showUnknownDevices set, the list is padded.
          if (tpq != null && tpq[0].prpFormat != 55)
          {
            if (hasDevices && (devices == null || isKeyword(devices)))
              devices = IntStream.range(0, tpq[0].prpSize).mapToObj(i -> "#" + i).toArray(String[]::new);
            else
              if (hasDevices && devices != null && devices.length != tpq[0].prpSize && !type.isTrace() && showUnknownDevices)
                devices = toDeviceNames(devices, tpq[0].prpSize);
          }
        }
        else
        {
          // In live mode device names are asked for unless property precedence is already on; a
          // null answer forces the static devices flag on, and whenever that flag is on, property
          // precedence replaces device precedence.
          if (!propertyPrecedence)
          {
            devices = TQuery.getDeviceNames(context, server, property);
            if (devices == null)
              TQuery.devices_have_query_function = true;
            if (TQuery.devices_have_query_function)
            {
              propertyPrecedence = true;
              devicePrecedence = false;
            }
          }
          // The same completion as in history mode, except that padding does not depend on
          // showUnknownDevices.
          if (tpq != null && tpq[0].prpFormat != 55)
          {
            if (hasDevices && (devices == null || isKeyword(devices)))
              devices = IntStream.range(0, tpq[0].prpSize).mapToObj(i -> "#" + i).toArray(String[]::new);
            else
              if (hasDevices && devices != null && devices.length != tpq[0].prpSize && !type.isTrace())
                devices = toDeviceNames(devices, tpq[0].prpSize);
          }
        }
        // A matrix property keeps LOADING_DATA because its subdevice names are loaded next.
        if (tpq != null && TArrayType.isMatrix(tpq[0].prpArrayType))
          engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Devices loaded.");
        else
          engine.getStateMachine().setState(ApplicationState.NORMAL, "Devices loaded.");
        setAvailableDevices(devices);
        // Without property information or for non-matrix properties, any earlier device and
        // subdevice pairs are cleared.
        if (tpq == null
                || !TArrayType.isMatrix(tpq[0].prpArrayType))
        {
          setAvailableDevicesSubDevices(null);
          return;
        }
        engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading subdevice names.");
        // Device names come from ".NAM" and subdevice names from ".NAM.NAM"; both reads must
        // succeed before a DeviceSubDevice is published.
        String[] devices1 = getNames(context, server, property + ".NAM");
        if (devices1 == null)
        {
          engine.getStateMachine().setState(ApplicationState.NORMAL, "Error loading subdevice names for selected property.");
          setAvailableDevicesSubDevices(null);
          return;
        }
        String[] subdevices = getNames(context, server, property + ".NAM.NAM");
        if (subdevices != null)
        {
          engine.getStateMachine().setState(ApplicationState.NORMAL, "Devices and subdevices loaded.");
          setAvailableDevicesSubDevices(new DeviceSubDevice(devices1, subdevices));
          return;
        }
        else
        {
          engine.getStateMachine().setState(ApplicationState.NORMAL, "Error loading subdevice names for selected property.");
          setAvailableDevicesSubDevices(null);
          return;
        }
      }
      catch (Exception e)
      {
        engine.reportException(e);
        engine.getStateMachine().setState(ApplicationState.NORMAL, "Error loading devices names.");
      }
    }

    /**
     * Pads the known names up to size with "#i" names, so devices ["A","B"] with size 4 give
     * ["A","B","#2","#3"]; names beyond size are dropped.
     */
    private String[] toDeviceNames(String[] devices, int size)
    {
      String devs[] = new String[size];
      for (int i = 0; i < devices.length && i < devs.length; i++)
      {
        devs[i] = devices[i];
      }
      for (int i = devices.length; i < devs.length; i++)
      {
        devs[i] = "#" + i;
      }
      return devs;
    }

    /**
     * Reads up to 1000 NAME64 names from the property on device "#0" with a 2000 ms timeout and
     * closes the link at once; a nonzero code gives null, and empty slots are removed.
     */
    private String[] getNames(String context, String server, String property)
    {
      NAME64[] name = new NAME64[1000];
      TDataType out = new TDataType((TCompoundDataObject[]) name);
      TLink link = new TLink("/" + context + "/" + server + "/#0", property, out, new TDataType(), (short) 1);
      int cc = link.execute(2000);
      link.close();
      if (cc != 0)
        return null;
      return Arrays.stream(name)
              .filter(n -> n != null && n.name != null && !n.name.isEmpty())
              .map(n -> n.name)
              .toArray(String[]::new);
    }
  }

  /**
   * Lists the device servers of a context and publishes them through setAvailableServers,
   * resetting both precedence flags first because a new server list starts a new browse.
   */
  private class ServerQuery
    implements Runnable
  {
    private final String context;

    public ServerQuery(String context)
    {
      this.context = context;
    }

    @Override
    public void run()
    {
      try
      {
        devicePrecedence = false;
        propertyPrecedence = false;
        if (context == null)
          setAvailableServers(null);
        else
        {
          engine.getStateMachine().setState(ApplicationState.WAITING_FOR_RESPONSE, "Searching for servers.");
          String[] servers = TQuery.getDeviceServers(context);
          engine.getStateMachine().setState(ApplicationState.NORMAL, "Servers loaded.");
          setAvailableServers(servers);
        }
      }
      catch (Exception e)
      {
        engine.reportException(e);
        engine.getStateMachine().setState(ApplicationState.NORMAL, "Error loading servers.");
      }
    }
  }

  /**
   * For two context names only, compared case-insensitively, builds a map from keyword name to
   * whether its source server has a DAQ channel; any other context leaves the map unchanged.
   */
  private class DAQCrossReferencesQuery
    implements Runnable
  {
    private final String context;

    public DAQCrossReferencesQuery(String context)
    {
      this.context = context;
    }

    @Override
    public void run()
    {
      if ("FLASH".equalsIgnoreCase(context) || "XFEL".equalsIgnoreCase(context))
      {
        try
        {
          // The first read gives the servers with a DAQ channel; only the first
          // getCompletionLength entries of the 1024 slots are used.
          String server = "DAQCrossReferencer";
          String property = "ServersWithDAQChannel";
          NAME64[] names = new NAME64[1024];
          TDataType dout = new TDataType((TCompoundDataObject[]) names);
          TLink link = new TLink("/" + context + "/" + server, property, dout, new TDataType(), (short) 1);
          int cc = link.executeAndClose();
          if (cc == 0)
          {
            int length = dout.getCompletionLength();
            List<String> cross = new ArrayList<>(length);
            for (int i = 0; i < length; i++)
              cross.add(names[i].name);

            // The second read returns pairs, an even entry and the odd entry after it, stored as
            // odd to even; the loop stops at the first null or empty name.
            property = "DAQAssociates";
            names = new NAME64[1024];
            dout = new TDataType((TCompoundDataObject[]) names);
            link = new TLink("/" + context + "/" + server, property, dout, new TDataType(), (short) 1);
            cc = link.executeAndClose();
            Map<String, String> associates = new HashMap<>();
            if (cc == 0)
            {
              for (int i = 0; i < names.length && i < dout.getCompletionLength() && names[i] != null && names[i].name != null
                      && !names[i].name.isEmpty(); i = i + 2)
                associates.put(names[i + 1].name, names[i].name);
            }
            // The third read returns pairs of keyword name and source address from the keyword
            // device; this loop also stops at the first null or empty name.
            property = "KEYWORD.SOURCES";
            names = new NAME64[1024];
            dout = new TDataType((TCompoundDataObject[]) names);
            link = new TLink("/" + context + "/HISTORY/keyword", property, dout, new TDataType(), (short) 1);
            cc = link.executeAndClose();
            Map<String, Boolean> sources = new HashMap<>();
            if (cc == 0)
            {
              for (int i = 0; i < names.length && i < dout.getCompletionLength() && names[i] != null && names[i].name != null
                      && !names[i].name.isEmpty(); i = i + 2)
              {
                // The server is the second path part: "/CTX/SRV/dev" loses its leading slash and
                // splits into parts whose index 1 is "SRV"; the keyword counts as true if SRV, or
                // the entry associated with SRV, is in the first list.
                String source = names[i + 1].name;
                if (source.charAt(0) == '/')
                  source = source.substring(1);
                String[] parts = source.split("/");
                boolean exists = cross.contains(parts[1]);
                if (!exists)
                {
                  String srv = associates.get(parts[1]);
                  if (srv != null)
                    exists = cross.contains(srv);
                }
                sources.put(names[i].name, exists);
              }
            }
            // The map is published whenever the first read succeeds; if the keyword read failed it
            // is empty, and if the second read failed only direct matches count.
            setDAQCrossReferences(sources);
          }
          else
            setDAQCrossReferences(new HashMap<>(0));
        }
        catch (UnresolvedAddressException ex)
        {
          // An unresolved address publishes an empty map instead of failing.
          setDAQCrossReferences(new HashMap<>(0));
        }
      }
    }
  }

  /**
   * Builds the bit lists of the selected tag or field: allAvailableBits keeps every name and
   * activeBits leaves out reserved names, both starting with an ALL entry; an event fires only
   * when either list changed.
   */
  private class BitQuery
    implements Runnable
  {
    private final Bit[] activeBits;
    private final String context;
    private final String server;
    private final String selectedDevice;
    private final Field selectedField;
    private final HistoryPropertyInfo selectedTag;
    private final String[] availableDevices;

    public BitQuery(Bit[] activeBits, String selectedContext, String selectedServer, String selectedDevice, HistoryPropertyInfo selectedTag, Field selectedField,
            String[] availableDevices)
    {
      this.activeBits = activeBits;
      this.context = selectedContext;
      this.server = selectedServer;
      this.selectedDevice = selectedDevice;
      this.selectedTag = selectedTag;
      this.availableDevices = availableDevices;
      this.selectedField = selectedField;
    }

    @Override
    public void run()
    {
      // The old value is the snapshot passed to the constructor and is used as the old value of
      // the event.
      Bit[] oldValue = activeBits;

      // Any missing selection clears both lists, marks the ENUM property as absent, fires the
      // change and resets the selected bit to ALL.
      if (selectedDevice == null
              || selectedTag == null
              || context == null
              || server == null
              || selectedTag.name == null)
      {
        TArchiverSelector.this.activeBits = null;
        allAvailableBits = null;
        enumPropertyExists = false;
        firePropertyChange("availableBits", oldValue, allAvailableBits);
        setSelectedBit(Bit.ALL_BIT);
        return;
      }
      int numberOfBits = 0;
      int rowSize = 0;
      boolean doubleArray = false;
      try
      {
        // Without a field, the bit count comes from the ".ENUM" property information, falling back
        // to the tag's own information.
        if (selectedField == null)
        {
          TPropertyQuery[] query = TQuery.getPropertyInformation(context, server, selectedDevice, selectedTag.name + ".ENUM");
          if (query == null || query.length == 0)
            query = TQuery.getPropertyInformation(context, server, selectedDevice, selectedTag.name);          
          if (query != null && query.length > 0)
          {
            int length = query[0].prpSize;
            int rows = query[0].numRows;
            short type = query[0].prpArrayType;
            // When the low three bits of the array type are not 4, the bit count comes from the
            // format and the value is one row; otherwise every element has a name, so the count is
            // the array length and rowSize is length divided by rows, e.g. 64 elements in 4 rows
            // give rowSize 16.
            if ((type & 0x07) != 4)
            {
              numberOfBits = extractNumberOfBits(TFormat.valueOf((short) query[0].prpFormat));
              rowSize = numberOfBits;
            }
            else
            {
              numberOfBits = length;
              if (rows == 0)
                rowSize = length;
              else
                rowSize = length / rows;
              doubleArray = true;
            }
          }
        }
        else
        {
          // With a field selected, the count comes from the field's format code.
          numberOfBits = extractNumberOfBits(TFormat.valueOf(selectedField.fieldFormat));
          rowSize = numberOfBits;          
        }
      }
      catch (Exception e)
      {
        // On failure the count stays 0, so only the ALL entry is published.
        engine.reportException(e);
      }
      ArrayList<Bit> bits = new ArrayList<>(numberOfBits + 1);
      ArrayList<Bit> allBits = new ArrayList<>(numberOfBits + 1);
      // Both lists begin with an ALL entry carrying the selected device, which is why
      // getAvailableBitsNoAll can drop the first element.
      bits.add(new Bit(Bit.ALL_BIT.bit, Bit.ALL_BIT.name, selectedDevice));
      allBits.add(new Bit(Bit.ALL_BIT.bit, Bit.ALL_BIT.name, selectedDevice));
      if (numberOfBits > 0)
      {
        // One NAME32 per bit is read from the ENUM property on the keyword device with a 1000 ms
        // timeout.
        NAME32 name[] = new NAME32[numberOfBits];
        TDataType dataOut = new TDataType((TCompoundDataObject[]) name);
        TLink link = new TLink("/" + context + "/" + server + "/keyword", selectedTag.name + ".ENUM", dataOut, new TDataType(), (short) 1);
        int c = link.execute(1000);
        link.close();
        // If the read fails, both lists get generic names "Bit 0", "Bit 1", and so on, and
        // enumPropertyExists is false.
        if (c != 0)
        {
          IntStream.range(0, numberOfBits)
                  .mapToObj(i -> new Bit(i, "Bit " + i, selectedDevice))
                  .peek(bits::add)
                  .forEach(allBits::add);
          enumPropertyExists = false;
        }
        else
        {
          enumPropertyExists = true;
          if (doubleArray)
          {
            // For per-element names, the selected device's position in the device list picks its
            // row and the bits are renumbered from 0: with rowSize 16 and device index 2, names 32
            // to 47 become bits 0 to 15; an unlisted or keyword device gets every name.
            int deviceIndex = -1;
            if (availableDevices != null && !selectedDevice.equals("keyword"))
            {
              deviceIndex = Arrays.asList(availableDevices).indexOf(selectedDevice);
            }
            if (deviceIndex != -1)
            {
              int j = -1;
              for (int i = rowSize * deviceIndex; i < rowSize * deviceIndex + rowSize && i < numberOfBits; i++)
              {
                j++;
                allBits.add(new Bit(j, name[i].name, selectedDevice));
                // Names starting with "reserved#", in any case, go only into the full list.
                if (!name[i].name.toLowerCase().startsWith("reserved#"))
                  bits.add(new Bit(j, name[i].name, selectedDevice));
              }
            }
            else
            {
              for (int i = 0; i < numberOfBits; i++)
              {
                // The device of each name follows from its row: i 20 with rowSize 16 gives "#1".
                allBits.add(new Bit(i, name[i].name, "#" + (i / rowSize)));
                if (!name[i].name.toLowerCase().startsWith("reserved#"))
                  bits.add(new Bit(i, name[i].name, "#" + (i / rowSize)));
              }
            }
          }
          else
          {
            for (int i = 0; i < numberOfBits; i++)
            {
              // For a single value rowSize equals numberOfBits, so every bit gets device "#0".
              allBits.add(new Bit(i, name[i].name, "#" + (i / rowSize)));
              if (!name[i].name.toLowerCase().startsWith("reserved#"))
                bits.add(new Bit(i, name[i].name, "#" + (i / rowSize)));
            }
          }
        }
      }
      Bit[] newBits = bits.toArray(new Bit[bits.size()]);
      Bit[] newAllBits = allBits.toArray(new Bit[allBits.size()]);
      boolean changed = false;
      // Arrays.equals relies on Bit.equals, which compares index and name only, so lists differing
      // only in device names count as unchanged.
      if (!Arrays.equals(newBits, activeBits))
      {
        TArchiverSelector.this.activeBits = newBits;
        changed = true;
      }
      if (!Arrays.equals(newAllBits, allAvailableBits))
      {
        allAvailableBits = newAllBits;
        changed = true;
      }
      if (changed)
      {
        firePropertyChange("availableBits", oldValue, allAvailableBits);
        setSelectedBit(Bit.ALL_BIT);
      }
    }
  }

  /**
   * Holds, in final fields, the archive sources of the hovered tag together with its archived
   * devices and the device it was queried for; it is published as "sources".
   */
  public static final class Source
  {
    public final String[] sources;
    public final HistoryPropertyInfo tag;
    public final String[] devices;
    public final String device;

    Source(String[] sources, String[] devices, HistoryPropertyInfo tag, String device)
    {
      this.sources = sources;
      this.devices = devices;
      this.tag = tag;
      this.device = device;
    }
  }

  /**
   * Device and subdevice names of a matrix property; their pairs give flat names of the form
   * device/subdevice.
   */
  public static class DeviceSubDevice implements Serializable
  {
    private static final long serialVersionUID = 4381518204009489292L;

    public final String[] devices;
    public final String[] subdevices;

    private String[] names;

    public DeviceSubDevice(String[] devices, String[] subdevices)
    {
      this.devices = devices;
      this.subdevices = subdevices;
    }

    /**
     * Index found with equals; -1 when the name is not listed.
     */
    public int getDeviceIndex(String device)
    {
      return Arrays.asList(devices).indexOf(device);
    }

    public int getSubdeviceIndex(String subdevice)
    {
      return Arrays.asList(subdevices).indexOf(subdevice);
    }

    /**
     * Built on the first call in device-major order: devices [A,B] and subdevices [x,y] give A/x,
     * A/y, B/x, B/y; later calls return the cached array.
     */
    public String[] getNames()
    {
      if (names == null)
      {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < devices.length; i++)
          for (int j = 0; j < subdevices.length; j++)
            names.add(devices[i] + "/" + subdevices[j]);
        this.names = names.toArray(new String[names.size()]);
      }
      return names;
    }

    /**
     * Hash and equality cover the contents of both arrays; the cached names are not part of them.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + Arrays.hashCode(devices);
      result = prime * result + Arrays.hashCode(subdevices);
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      DeviceSubDevice other = (DeviceSubDevice) obj;
      return Arrays.equals(devices, other.devices) && Arrays.equals(subdevices, other.subdevices);
    }
  }

  /**
   * One named part of a structured value: its position in the value and its format code, which
   * BitQuery uses to count bits.
   */
  public static class Field
  {
    private final String name;
    private final short fieldFormat;
    private final int index;

    Field(String name, int index, short fieldFormat)
    {
      this.name = name;
      this.index = index;
      this.fieldFormat = fieldFormat;
    }

    short getFieldFormat()
    {
      return fieldFormat;
    }

    String getName()
    {
      return name;
    }

    int getIndex()
    {
      return index;
    }

    @Override
    public String toString()
    {
      return name;
    }

    @Override
    public int hashCode()
    {
      // Hash and equality both use name, index and format.
      return Objects.hash(name, index, fieldFormat);
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      Field other = (Field) obj;
      if (fieldFormat != other.fieldFormat)
        return false;
      if (index != other.index)
        return false;
      return Objects.equals(name, other.name)
        && fieldFormat == other.fieldFormat
        && index == other.index;
    }

  }

  /**
   * One selectable bit: its index, its name and the device it belongs to.
   */
  public static class Bit
  {
    /**
     * Shared entry meaning all bits; its index -1 marks it in toString.
     */
    public static final Bit ALL_BIT = new Bit(-1, "ALL", "#0");

    public final int bit;
    public final String name;
    public final String deviceName;

    public Bit(int bit, String name, String deviceName)
    {
      this.bit = bit;
      this.name = name;
      this.deviceName = deviceName;
    }

    @Override
    public String toString()
    {
      // The index is shown one-based: bit 3 named "Phase" shows as "Phase {4}".
      if (bit == -1)
        return "ALL";
      return name + " {" + (bit + 1) + "}";
    }

    @Override
    public int hashCode()
    {
      // Hash and equality ignore deviceName, so the ALL entries BitQuery builds for any device
      // equal ALL_BIT.
      final int prime = 31;
      int result = 1;
      result = prime * result + bit;
      result = prime * result + ((name == null) ? 0 : name.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (!(obj instanceof Bit))
        return false;
      if (this == obj)
        return true;
      Bit bit = (Bit) obj;
      return this.bit == bit.bit && name.equals(bit.name);
    }
  }

  /**
   * True only for a list holding a single "keyword" entry, case ignored, which callers replace
   * with real or synthesised names.
   */
  private static boolean isKeyword(String[] devices)
  {
    return devices != null
            && devices.length == 1
            && "keyword".equalsIgnoreCase(devices[0]);
  }

  // maps the TINE format code to the number of bits of its value
  static int extractNumberOfBits(TFormat format)
  {
    // Any code not listed returns 0, and BitQuery then offers only the ALL entry.
    short val = format.getValue();
    if (val == 11)
      return 1;
    else
      if (val == 2
      || val == 50)
      return 8;
    else
      if (val == 1
      || val == 51
      || val == 9)
      return 16;
    else
      if (val == 3
      || val == 52
      || val == 13)
      return 32;
    else
      if (val == 3
      || val == 6
      || val == 53
      || val == 36)
      return 64;
    return 0;
  }

  /**
   * The map is final and its contents are replaced by setDAQCrossReferences; the getter returns
   * this same instance, so holders see later updates.
   */
  private final Map<String, Boolean> daqCrossReferences = new HashMap<>();

  private final ArchiverEngine engine;
  /**
   * Cached machine list; null makes the next getMachineData reload it.
   */
  private MachineData[] machineData;
  private MachineData selectedMachineData;
  private Property selectedProperty;

  private ConfigurationWrapper[] configurationFiles;

  /**
   * The properties found in configuration browsing by HistoryPropsReader.
   */
  private Property[] properties;

  private String[] availableLocalContexts;
  private String selectedLocalContext;

  private String[] availableSubsystems;
  private String selectedSubsystem;

  private HistoryPropertyInfo[] availableTags;
  private HistoryPropertyInfo selectedTag;

  private String[] availableDevices;
  private String selectedDevice;

  private String[] availableServers;
  private String selectedServer;

  private HistoryPropertyInfo hoveredTag;
  private Source sources;

  /**
   * Bits without reserved names; allAvailableBits holds every name, and both begin with the ALL
   * entry.
   */
  private Bit[] activeBits;

  private Bit[] allAvailableBits;

  private Field[] availableFields;
  private Field selectedField;

  private Integer[] availableTraceIndexes;
  /**
   * -1 means no trace index is selected.
   */
  private int selectedTraceIndex = -1;

  private DeviceSubDevice deviceSubdevice;
  private String selectedSubdevice;

  private Bit selectedBit = Bit.ALL_BIT;
  private boolean enumPropertyExists = false;

  /**
   * Hover data is off by default; while off, hovering never queries the archive.
   */
  private boolean loadHoverData = false;
  private String[] annotatedPropertes;
  private String selectedAnnotatedProperty;

  /**
   * Per-device description lists keyed by device address plus property name.
   */
  private final HashMap<String, String[]> deviceDescriptions = new HashMap<>();

  /**
   * With devicePrecedence, properties are listed for the chosen device; with propertyPrecedence,
   * devices are listed for the chosen property; both are reset when the server changes and copied
   * into the static TQuery flags before queries.
   */
  private boolean devicePrecedence = false;
  private boolean propertyPrecedence = false;

  private final NumericStringComparator comparator = CaseInsensitiveComparator.getDefault();

  /**
   * Pending selections keyed with an "av." prefix; each key is removed once its list has arrived.
   */
  private final Map<String, Object> predefinedSelection = new HashMap<>();

  /**
   * Chooses archive-based queries instead of live server queries throughout.
   */
  private final boolean historyOnly;

  private boolean importantContextsOnly = true;

  /**
   * Creates the selector.
   *
   * @param engine the archive viewer service engine
   *
   * @param historyOnly if only history only should be used
   */
  public TArchiverSelector(ArchiverEngine engine, boolean historyOnly)
  {
    // Does not load anything; lists are loaded lazily or by the setters.
    super(false);

    this.engine = engine;
    this.historyOnly = historyOnly;

    // A new date span reloads the annotated properties and the devices, since archived device
    // lists depend on the span's finishing date.
    this.engine.addPropertyChangeListener("selectedDateSpan", e ->
    {
      MachineData selected = getSelectedMachineData();
      if (selected != null)
      {
        this.engine.getExecutorService().execute(new AnnotatedPropertyQuery(selected.getMachine(), this.engine.getSelectedDateSpan()));
        reloadDevices();
      }
    });
  }

  /**
   * Tries to search the selections according to the given arguments.
   *
   * @param params the map values used to try to set the current selection
   */
  void searchAndSelectStuff(Map<String, Object> params)
  {
    // Mode and machine are consumed here; the remaining keys wait in the map until their lists
    // arrive.
    predefinedSelection.putAll(params);
    engine.setHistoryBrowsingType(BrowsingType.getBrowsingType((String) predefinedSelection.remove("av.mode")));
    searchAndSelectMachineData((String) predefinedSelection.remove("av.machine"));
  }

  /**
   * Updates the contexts to be shown.
   *
   * @param importantContextsOnly this can be <code>true</code> if only the
   * important contexts will be listed
   */
  public void setImportantContextsOnly(boolean importantContextsOnly)
  {
    if (this.importantContextsOnly == importantContextsOnly)
      return;
    // The event carries "IMPORTANT" or "ALL" rather than booleans, and the cached machine list is
    // dropped so the next getMachineData reloads it filtered.
    String oldValue = getImportantContextsOnly();
    this.importantContextsOnly = importantContextsOnly;
    machineData = null;
    firePropertyChange("importantContextsOnly", oldValue, getImportantContextsOnly());
  }

  private String getImportantContextsOnly()
  {
    if (importantContextsOnly)
      return "IMPORTANT";
    return "ALL";
  }

  /**
   * Returns if only the important contexts will be shown.
   *
   * @return <code>true</code> if only the important contexts will be shown
   */
  public boolean isImportantContextsOnly()
  {
    return importantContextsOnly;
  }

  /**
   * Returns the available machine/archive configurations.
   *
   * @return all supported configurations "machines"
   */
  public MachineData[] getMachineData()
  {
    // Loads lazily; on failure the exception is reported, null is returned and the next call tries
    // again.
    if (machineData == null)
    {
      try
      {
        machineData = engine.getConfigurationHandler().getMachineData(getImportantContextsOnly());
      }
      catch (Exception e)
      {
        engine.reportException(e);
      }
    }
    return machineData;
  }

  private void reloadSelectedSubsystem()
  {
    String selected = getSelectedSubsystem();
    // With no subsystem chosen but a list present, the first entry is selected, which in
    // configuration browsing comes back here through setSelectedSubsystem; otherwise the
    // configuration list is cleared and reloaded for the current subsystem.
    if (selected == null && availableSubsystems != null && availableSubsystems.length > 0)
      setSelectedSubsystem(availableSubsystems[0]);
    else
    {
      setConfigurationFiles(null);
      if (selectedMachineData != null)
      {
        engine.getExecutorService().execute(new HistoryConfigurationReader(selectedMachineData.getMachine(),
                selected));
        if (engine.getHistoryBrowsingType().isConfigurationBrowsing())
          engine.getExecutorService().execute(new HistoryPropsReader(selectedMachineData.getMachine(),
                  selected));
      }
    }
  }

  /**
   * Sets the current machine configuration.
   *
   * @param selected the configuration to be selected
   */
  public void setSelectedMachineData(MachineData selected)
  {
    // Ignored while a predefined machine is still pending, so a default choice cannot override it;
    // the same instance is also ignored.
    if (selectedMachineData == selected || predefinedSelection.get("av.machine") != null)
      return;

    MachineData old = selectedMachineData;
    selectedMachineData = selected;
    // Subsystems and servers are cleared before the reload chain starts, and the local context is
    // synchronised last.
    setAvailableSubsystems(null, true, true);
    firePropertyChange("selectedMachineData", old, selectedMachineData);
    setSelectedServer(null);
    setAvailableServers(null);
    reloadSelectedMachineData();
    if (selectedMachineData != null)
      setSelectedLocalContext(selectedMachineData.getMachine());
  }

  private void setSelectedMachineDataSilently(String selected)
  {
    // Sets the machine without starting the reload chain, used to keep the machine matching a
    // chosen local context; names compare case-insensitively.
    if (selectedMachineData != null && selectedMachineData.getMachine().equalsIgnoreCase(selected))
      return;
    MachineData old = selectedMachineData;
    selectedMachineData = null;

    // When the machine list must be loaded first, the lookup runs on the executor, so the event
    // fired below then carries null as the new value.
    if (machineData == null)
      engine.getExecutorService().execute(() ->
      {
        getMachineData();
        selectMachineData(selected);
      });
    else
      selectMachineData(selected);

    firePropertyChange("selectedMachineData", old, selectedMachineData);
  }

  /**
   * No match leaves selectedMachineData null, as the caller set it before.
   */
  private void selectMachineData(String selected)
  {
    Arrays.stream(machineData)
            .filter(m -> m.getMachine().equalsIgnoreCase(selected))
            .findAny()
            .ifPresent(m -> selectedMachineData = m);
  }

  /**
   * Sets the selected local context.
   *
   * @param context the context to be set
   */
  public void setSelectedLocalContext(String context)
  {
    if (Objects.equals(selectedLocalContext, context))
      return;
    String oldValue = selectedLocalContext;
    selectedLocalContext = context;
    // Servers are cleared before the event, then the machine follows the context and servers are
    // reloaded.
    setAvailableServers(null);
    setSelectedServer(null);
    firePropertyChange("selectedLocalContext", oldValue, selectedLocalContext);

    setSelectedMachineDataSilently(context);
    reloadSelectedLocalContext();
  }

  private void reloadSelectedLocalContext()
  {
    // Servers are loaded only in local history mode, for the selected local context or else the
    // machine's context.
    if (engine.getHistoryBrowsingType().isLocalHistory())
    {
      if (selectedLocalContext != null)
        engine.getExecutorService().execute(new ServerQuery(selectedLocalContext));
      else
        if (selectedMachineData != null)
        engine.getExecutorService().execute(new ServerQuery(selectedMachineData.getMachine()));
    }
  }

  /**
   * Returns the selected local context.
   *
   * @return the selected local context
   */
  public String getSelectedLocalContext()
  {
    return selectedLocalContext;
  }

  private boolean searchAndSelectMachineData(String machine)
  {
    if (machine == null)
      return false;
    if (this.machineData == null)
      getMachineData();
    // If the machine is not found while only important contexts are listed, the list is widened to
    // all contexts and searched again, returning false; otherwise local contexts are searched.
    if (findAndSelect(this.machineData, d -> d.getMachine(), machine, this::setSelectedMachineData))
      return true;
    if (importantContextsOnly)
    {
      setImportantContextsOnly(false);
      searchAndSelectMachineData(machine);
      return false;
    }
    return searchAndSelectLocalContext(machine);
  }

  private boolean searchAndSelectLocalContext(String machine)
  {
    if (machine == null)
      return false;
    // Loading the local contexts may itself consume a pending "av.machine" key through
    // setAvailableLocalContexts.
    if (this.availableLocalContexts == null)
      getAvailableLocalContexts();
    if (this.availableLocalContexts == null)
      return false;

    return findAndSelect(this.availableLocalContexts, d -> d, machine, this::setSelectedLocalContext);
  }

  private boolean searchAndSelectSubsystem(String subsystem)
  {
    if (subsystem == null)
      return false;
    // With no subsystems, or only "ALL", the name is stored again as pending and a subsystem load
    // is started, or a predefined list is used; its arrival calls back here through
    // setAvailableSubsystems.
    if (availableSubsystems == null
            || availableSubsystems.length == 0
            || (availableSubsystems.length == 1
            && availableSubsystems[0].equalsIgnoreCase("ALL")))
    {
      predefinedSelection.put("av.subsystem", subsystem);
      Object o = predefinedSelection.remove("av.availableSubsystems");
      if (o == null)
        engine.getExecutorService().execute(new SubsystemQuery(selectedMachineData));
      else
        engine.getExecutorService().execute(() -> setAvailableSubsystems((String[]) o, false, false));
      return false;
    }

    return findAndSelect(availableSubsystems, d -> d, subsystem, this::setSelectedSubsystem);
  }

  private boolean searchAndSelectTag(String property)
  {
    if (property == null)
      return false;
    // Without tags, the property is stored as pending and a property query starts only under
    // device precedence or in history-only mode; otherwise it waits for a query started elsewhere.
    if (availableTags == null
            || availableTags.length == 0)
    {
      predefinedSelection.put("av.property", property);
      TQuery.properties_have_query_function = propertyPrecedence;
      TQuery.devices_have_query_function = devicePrecedence;
      if (devicePrecedence)
        engine.getExecutorService().execute(new PropertyNameQuery(selectedMachineData.getMachine(),
                selectedMachineData.getArchiveServer(), selectedSubsystem, selectedDevice));
      else
        if (historyOnly)
        engine.getExecutorService().execute(new PropertyNameQuery(selectedMachineData.getMachine(),
                selectedMachineData.getArchiveServer(), selectedSubsystem, null));
      return false;
    }

    return findAndSelect(availableTags, d -> d.name, property, this::setSelectedTag);
  }

  private boolean searchAndSelectDevice(String device)
  {
    if (device == null)
      return false;
    // Without devices, the device is stored as pending and a device query starts only under
    // property precedence.
    if (availableDevices == null
            || availableDevices.length == 0)
    {
      predefinedSelection.put("av.device", device);
      TQuery.properties_have_query_function = propertyPrecedence;
      TQuery.devices_have_query_function = devicePrecedence;
      if (propertyPrecedence)
        engine.getExecutorService().execute(new DeviceNameQuery(selectedMachineData.getMachine(), selectedMachineData.getArchiveServer(), selectedTag,
                engine.isDisplayUnknownDeviceNames(), engine.getSelectedDateSpan().getFinishingDate().getTime()));
      return false;
    }

    return findAndSelect(availableDevices, d -> d, device, this::setSelectedDevice);
  }

  private boolean searchAndSelectServer(String server)
  {
    if (server == null)
      return false;
    if (availableServers == null)
      return false;
    // Linear case-insensitive search; the first match is selected.
    for (String m : availableServers)
    {
      if (m.equalsIgnoreCase(server))
      {
        setSelectedServer(m);
        return true;
      }
    }
    return false;
  }

  private boolean searchAndSelectConfigurationFile(String name)
  {
    if (configurationFiles == null || name == null)
      return false;

    // A remote entry adds its channels under the current machine, a local one is opened and
    // applied as a visual configuration, both on the executor; true means a name matched even if
    // loading later fails.
    for (ConfigurationWrapper f : configurationFiles)
    {
      if (f.remoteConfiguration != null)
      {
        if (f.remoteConfiguration.getConfigurationName().equalsIgnoreCase(name))
        {
          engine.getExecutorService().execute(() ->
          {
            try
            {
              engine.addChannels(f.remoteConfiguration.getConfigurations(), getSelectedMachineData().getMachine());
            }
            catch (Exception e)
            {
              engine.reportException(e);
            }
          });
          return true;
        }
      }
      else
        if (f.localConfiguration != null)
      {
        if (f.localConfiguration.getName().equalsIgnoreCase(name))
        {
          engine.getExecutorService().execute(() ->
          {
            try
            {
              VisualConfiguration config = engine.openVisualConfiguration(f.localConfiguration);
              if (config == null)
                return;
              engine.applyVisualConfiguration(config);
            }
            catch (Exception e)
            {
              engine.reportException(e);
            }
          });
          return true;
        }
      }
    }
    return false;
  }

  public void reloadSelectedMachineData()
  {
    MachineData selected = getSelectedMachineData();
    // With nothing selected but machines listed, the first is chosen, and setSelectedMachineData
    // calls back here.
    if ((selected == null && (machineData != null && machineData.length > 0)))
      setSelectedMachineData(machineData[0]);
    else
    {
      // Dependent selections are cleared before any query starts.
      setSelectedSubsystem(null);
      setAvailableSubsystems(null, true, true);
      setConfigurationFiles(null);
      if (selected != null)
      {
        // Annotated properties and DAQ cross references are loaded in every mode.
        engine.getExecutorService().execute(new AnnotatedPropertyQuery(selected.getMachine(), engine.getSelectedDateSpan()));
        engine.getExecutorService().execute(new DAQCrossReferencesQuery(selected.getMachine()));
      }
      if (engine.getHistoryBrowsingType().isCentralArchive())
      {
        engine.getExecutorService().execute(new MachineConfigurationReader(selected));
        // A predefined subsystem list replaces the query and is published without the ALL entry
        // and with TEST dropped.
        Object o = predefinedSelection.remove("av.availableSubsystems");
        if (o == null)
          engine.getExecutorService().execute(new SubsystemQuery(selected));
        else
          engine.getExecutorService().execute(() -> setAvailableSubsystems((String[]) o, false, false));
      }
      else
        if (engine.getHistoryBrowsingType().isConfigurationBrowsing())
      {
        // Configuration browsing uses the machine's configuration groups as subsystems, loaded on
        // the executor.
        engine.getExecutorService().execute(() ->
        {
          try
          {
            if (selected != null)
            {
              Object o = predefinedSelection.remove("av.availableSubsystems");
              if (o == null)
                setAvailableSubsystems(engine.getConfigurationHandler().getConfigurationGroups(selected.getMachine()), true, true);
              else
                engine.getExecutorService().execute(() -> setAvailableSubsystems((String[]) o, false, false));
            }
          }
          catch (CommonException e)
          {
            engine.reportException(e);
          }
        });
      }
    }
  }

  /**
   * Reloads the configurations list. This action is only supported by the
   * central archive browsing mode.
   */
  void reloadConfigurations()
  {
    // Only central archive mode with a selected machine reloads anything.
    if (engine.getHistoryBrowsingType().isCentralArchive() && selectedMachineData != null)
    {
      engine.getExecutorService().execute(
              new MachineConfigurationReader(selectedMachineData));
    }
  }

  /**
   * Returns the currently selected machine configuration.
   *
   * @return the selected machine data
   */
  public MachineData getSelectedMachineData()
  {
    return selectedMachineData;
  }

  private void setAvailableSubsystems(String[] subs, boolean addAll, boolean removeTest)
  {
    if (subs != null)
      Arrays.sort(subs);
    boolean testExist = false;
    ArrayList<String> list = new ArrayList<>();

    // Sorted names, with "ALL" first in central archive mode when addAll is set: ["TEST","B","A"]
    // gives ["ALL","A","B","TEST"].
    if (engine.getHistoryBrowsingType().isCentralArchive() && addAll)
      list.add("ALL");
    if (subs != null)
    {
      for (String sub : subs)
      {
        // Blank names and "TRACE" are skipped; "TEST" is moved to the end when removeTest is true
        // and dropped when false.
        if (sub != null && sub.trim().length() != 0)
          if ("TEST".equals(sub))
            testExist = true;
          else
            if (!"TRACE".equals(sub))
            list.add(sub);
      }
    }
    if (testExist && removeTest)
      list.add("TEST");

    availableSubsystems = list.toArray(new String[list.size()]);
    // The old value passed is null, so an event fires on every call.
    firePropertyChange("availableSubsystems", null, availableSubsystems);
    // A pending subsystem is consumed only for a real list, not when the list is cleared.
    if (subs != null)
      searchAndSelectSubsystem((String) predefinedSelection.remove("av.subsystem"));
  }

  /**
   * Returns the subsystems available for the current selected configuration.
   *
   * @return all available subsystems
   */
  public String[] getAvailableSubsystems()
  {
    return availableSubsystems;
  }

  /**
   * Sets the selected subsystem.
   *
   * @param selected the subsystem to be set
   */
  public void setSelectedSubsystem(String selected)
  {
    // Needs a selected machine; a change from null to null does nothing.
    if ((selectedSubsystem == null && selected == null) || selectedMachineData == null)
      return;
    String old = selectedSubsystem;
    selectedSubsystem = selected;
    firePropertyChange("selectedSubsystem", old, selectedSubsystem);
    // Flags are copied before the property query, which keeps the device under device precedence,
    // drops it in history-only mode and is skipped otherwise.
    TQuery.properties_have_query_function = propertyPrecedence;
    TQuery.devices_have_query_function = devicePrecedence;
    if (devicePrecedence)
      engine.getExecutorService().execute(new PropertyNameQuery(selectedMachineData.getMachine(), selectedMachineData.getArchiveServer(),
              selectedSubsystem, selectedDevice));
    else
      if (historyOnly)
      engine.getExecutorService().execute(new PropertyNameQuery(selectedMachineData.getMachine(), selectedMachineData.getArchiveServer(), selectedSubsystem, null));
    // Configuration browsing also reloads configuration files and properties for the new
    // subsystem.
    if (engine.getHistoryBrowsingType().isConfigurationBrowsing())
    {
      reloadSelectedSubsystem();
    }
  }

  /**
   * Returns the currently selected subsystem.
   *
   * @return the selected subsystem
   */
  public String getSelectedSubsystem()
  {
    return selectedSubsystem;
  }

  private void setAnnotatedProperties(String[] properties)
  {
    // Sorted with the case-insensitive numeric comparator; any change except null to null fires an
    // event.
    if (annotatedPropertes == null && properties == null)
      return;

    if (properties != null)
      Arrays.sort(properties, comparator);
    String[] old = annotatedPropertes;
    annotatedPropertes = properties;
    firePropertyChange("annotatedProperties", old, annotatedPropertes);
  }

  /**
   * Returns the annotated properties.
   *
   * @return all annotated properties
   */
  public String[] getAnnotatedPropertes()
  {
    return annotatedPropertes;
  }

  private void setAvailableTags(HistoryPropertyInfo[] tags)
  {
    // Sorted before comparison so the same tags in another order fire no event; an unchanged list
    // leaves a pending property waiting.
    if (tags != null)
      Arrays.sort(tags, comparator);
    if (Arrays.equals(tags, availableTags))
      return;
    HistoryPropertyInfo[] old = availableTags;
    availableTags = tags;
    firePropertyChange("availableTags", old, availableTags);
    if (tags != null)
      searchAndSelectTag((String) predefinedSelection.remove("av.property"));
  }

  private void setConfigurationFiles(ConfigurationWrapper[] files)
  {
    if ((configurationFiles == null && files == null))
      return;

    ConfigurationWrapper[] old = configurationFiles;
    configurationFiles = files;
    firePropertyChange("configurationFiles", old, configurationFiles);
    // A pending configuration request is consumed only when a configuration list arrived.
    if (files != null)
      searchAndSelectConfigurationFile((String) predefinedSelection.remove("av.configuration"));
  }

  private void setProperties(Property[] props)
  {
    // Both null does nothing; any other call fires.
    if (properties == null && props == null)
      return;

    Property[] old = properties;
    properties = props;
    firePropertyChange("properties", old, properties);
  }

  /**
   * Returns the tags facilities for the current selected subsystem.
   *
   * @return all available tags
   */
  public HistoryPropertyInfo[] getAvailableTags()
  {
    return availableTags;
  }

  /**
   * Returns the selected tag.
   *
   * @return the selected tag
   */
  public HistoryPropertyInfo getSelectedTag()
  {
    return selectedTag;
  }

  /**
   * Sets the selected tag.
   *
   * @param tag the tag to be set
   */
  public void setSelectedTag(HistoryPropertyInfo tag)
  {
    if (selectedTag == null && tag == null)
      return;
    HistoryPropertyInfo oldValue = selectedTag;
    selectedTag = tag;
    firePropertyChange("selectedTag", oldValue, selectedTag);
    // Under device precedence the device list stays, because properties were listed for that
    // device.
    if (!devicePrecedence)
    {
      setSelectedDevice(null);
      setAvailableDevices(null);
    }
    reloadDevices();
    // Called with the unchanged value, setSelectedAnnotatedProperty returns at its equality check,
    // so the two setters do not recurse.
    setSelectedAnnotatedProperty(selectedAnnotatedProperty);
  }

  private void reloadDevices()
  {
    // Flags are copied first; a device query runs only under property precedence or in
    // history-only mode, using the local context and server in local history and the machine's
    // archive server otherwise.
    TQuery.properties_have_query_function = propertyPrecedence;
    TQuery.devices_have_query_function = devicePrecedence;
    if (engine.getHistoryBrowsingType().isLocalHistory())
    {
      if (propertyPrecedence || historyOnly)
      {
        engine.getExecutorService().execute(new DeviceNameQuery(selectedLocalContext, selectedServer, selectedTag,
                engine.isDisplayUnknownDeviceNames(), engine.getSelectedDateSpan().getFinishingDate().getTime()));
      }
    }
    else
      if (selectedMachineData != null && (propertyPrecedence || historyOnly))
    {
      engine.getExecutorService().execute(new DeviceNameQuery(selectedMachineData.getMachine(), selectedMachineData.getArchiveServer(), selectedTag,
              engine.isDisplayUnknownDeviceNames(), engine.getSelectedDateSpan().getFinishingDate().getTime()));
    }
  }

  /**
   * Updates the selected annotated property.
   *
   * @param selectedAnnotatedProperty the selected annotated property
   */
  public void setSelectedAnnotatedProperty(String selectedAnnotatedProperty)
  {
    if (Objects.equals(this.selectedAnnotatedProperty, selectedAnnotatedProperty))
      return;
    String oldValue = this.selectedAnnotatedProperty;
    this.selectedAnnotatedProperty = selectedAnnotatedProperty;
    firePropertyChange("selectedAnnotatedProperty", oldValue, selectedAnnotatedProperty);
    // The name is matched case-insensitively against the tag names and the match selected; with no
    // match the tag is cleared.
    if (availableTags != null
            && selectedAnnotatedProperty != null
            && findAndSelect(availableTags, d -> d.name, selectedAnnotatedProperty, this::setSelectedTag))
      return;
    setSelectedTag(null);
  }

  /**
   * Returns the selected annotated property.
   *
   * @return the selected annotated property
   */
  public String getSelectedAnnotatedProperty()
  {
    return selectedAnnotatedProperty;
  }

  /**
   * Returns all configuration files.
   *
   * @return all configuration files
   */
  public ConfigurationWrapper[] getConfigurationFiles()
  {
    return configurationFiles;
  }

  /**
   * Returns all properties found.
   *
   * @return all properties
   */
  public Property[] getProperties()
  {
    return properties;
  }

  /**
   * Returns the available local contexts.
   *
   * @return all available local contexts
   */
  public String[] getAvailableLocalContexts()
  {
    // An empty list counts as not loaded and is requested again.
    if (availableLocalContexts == null || availableLocalContexts.length == 0)
    {
      try
      {
        setAvailableLocalContexts(engine.getConfigurationHandler().getContexts());
      }
      catch (Exception e)
      {
        engine.reportException(e);
      }
    }
    return availableLocalContexts;
  }

  private void setAvailableLocalContexts(String[] contexts)
  {
    if (availableLocalContexts == null && contexts == null)
      return;
    String[] oldValue = availableLocalContexts;
    availableLocalContexts = contexts;
    firePropertyChange("availableLocalContexts", oldValue, availableLocalContexts);
    // A still pending machine name selects the matching local context.
    if (contexts != null)
      searchAndSelectLocalContext((String) predefinedSelection.remove("av.machine"));
  }

  /**
   * Sets the selected field, which contains the tag's value.
   *
   * @param selectedField the selected field
   */
  public void setSelectedField(Field selectedField)
  {
    if (Objects.equals(this.selectedField, selectedField))
    {
      return;
    }
    Field oldValue = this.selectedField;
    this.selectedField = selectedField;
    // A new field reruns the bit query with the current bit list as the old value.
    engine.getExecutorService().execute(new BitQuery(activeBits, getCurrentContext(), getCurrentServer(), selectedDevice, selectedTag, selectedField,
            availableDevices));
    firePropertyChange("selectedField", oldValue, this.selectedField);
  }

  private void setAvailableFields(Field[] fields)
  {
    // Arrays.equals uses Field.equals on name, index and format.
    if (Arrays.equals(availableFields, fields))
    {
      return;
    }
    Field[] oldValue = availableFields;
    this.availableFields = fields;
    firePropertyChange("availableFields", oldValue, availableFields);
  }

  /**
   * Returns all available fields in the selected tag value.
   *
   * @return all available fields
   */
  public Field[] getAvailableFields()
  {
    return availableFields;
  }

  /**
   * Returns the selected field.
   *
   * @return the selected field
   */
  public Field getSelectedField()
  {
    return selectedField;
  }

  /**
   * Sets the index of the selected trace value.
   *
   * @param selectedTraceIndex the index of the selected trace value
   */
  public void setSelectedTraceIndex(int selectedTraceIndex)
  {
    if (selectedTraceIndex == this.selectedTraceIndex)
      return;
    int oldValue = this.selectedTraceIndex;
    this.selectedTraceIndex = selectedTraceIndex;
    firePropertyChange("selectedTraceIndex", oldValue, this.selectedTraceIndex);
  }

  private void setAvailableTraceIndexes(Integer[] indexes)
  {
    if (Arrays.equals(availableTraceIndexes, indexes))
      return;
    Integer[] oldValue = availableTraceIndexes;
    this.availableTraceIndexes = indexes;
    // The first index is selected, or -1 for none; the selection event fires before the list
    // event.
    if (indexes != null && indexes.length > 0)
      setSelectedTraceIndex(indexes[0]);
    else
      setSelectedTraceIndex(-1);
    firePropertyChange("availableTraceIndexes", oldValue, availableTraceIndexes);
  }

  /**
   * Returns all available indexes that can be used to access the selected trace
   * values.
   *
   * @return the available trace indexes
   */
  public Integer[] getAvailableTraceIndexes()
  {
    return availableTraceIndexes;
  }

  /**
   * Returns the index of the selected trace value.
   *
   * @return the index of the selected value
   */
  public int getSelectedTraceIndex()
  {
    return selectedTraceIndex;
  }

  private void setAvailableDevices(String[] devices)
  {
    // Both null does nothing; a real list consumes a pending device.
    if (availableDevices == null && devices == null)
      return;

    String[] oldValue = availableDevices;
    availableDevices = devices;
    firePropertyChange("availableDevices", oldValue, availableDevices);
    if (devices != null)
      searchAndSelectDevice((String) predefinedSelection.remove("av.device"));
  }

  /**
   * Returns the available device names.
   *
   * @return the device names
   */
  public String[] getAvailableDevices()
  {
    return availableDevices;
  }

  /**
   * Returns the currently selected device.
   *
   * @return the selected device or <code>null</code> if no device was selected
   */
  public String getSelectedDevice()
  {
    return selectedDevice;
  }

  /**
   * Returns the currently selected device's index.
   *
   * @return the selected device index if available, <code>-1</code> otherwise
   */
  public int getSelectedDeviceIndex()
  {
    if (selectedDevice == null || availableDevices == null)
    {
      return -1;
    }
    // Position in the device list, or -1 when the device is not listed.
    return Arrays.asList(availableDevices).indexOf(selectedDevice);
  }

  /**
   * Updates the selected bit.
   *
   * @param bit the new bit value
   */
  public void setSelectedBit(Bit bit)
  {
    // An equal bit is ignored; a null current bit accepts any new value.
    if (selectedBit != null && selectedBit.equals(bit))
    {
      return;
    }
    Bit old = selectedBit;
    selectedBit = bit;
    firePropertyChange("selectedBit", old, selectedBit);
  }

  /**
   * Returns the selected bit.
   *
   * @return the selected bit
   */
  public Bit getSelectedBit()
  {
    return selectedBit;
  }

  /**
   * Returns if an enum property could be successfully loaded.
   *
   * @return <code>true</code> if an enum property could be loaded, <code>false</code> otherwise
   */
  public boolean isEnumPropertyExists()
  {
    return enumPropertyExists;
  }

  /**
   * Returns all bits currently available.
   *
   * @return all bits
   */
  public Bit[] getAvailableBits()
  {
    return allAvailableBits;
  }

  /**
   * Returns all bits currently available, but without the {@link Bit#ALL_BIT}
   * value.
   *
   * @return all bits
   */
  public Bit[] getAvailableBitsNoAll()
  {
    // Drops the first entry, the ALL entry placed there by BitQuery; a null or empty list is
    // returned unchanged.
    if (allAvailableBits == null || allAvailableBits.length == 0)
      return allAvailableBits;
    Bit[] bit = new Bit[allAvailableBits.length - 1];
    System.arraycopy(allAvailableBits, 1, bit, 0, bit.length);
    return bit;
  }

  /**
   * Returns the active, non reserved, bits.
   *
   * @return all accepted bits
   */
  public Bit[] getActiveBits()
  {
    return activeBits;
  }

  /**
   * Updates the selected device.
   *
   * @param device the device to be selected
   */
  public void setSelectedDevice(String device)
  {
    if (Objects.equals(selectedDevice, device))
    {
      return;
    }
    String oldValue = selectedDevice;
    this.selectedDevice = device;
    // A new device reloads bits and fields on the executor with the values current at this call.
    engine.getExecutorService().execute(new BitQuery(activeBits, getCurrentContext(), getCurrentServer(), selectedDevice, selectedTag, selectedField,
            availableDevices));
    engine.getExecutorService().execute(new FieldQuery(getCurrentContext(), getCurrentServer(), device, selectedTag));
    // Under device precedence, the properties of the chosen device are reloaded for all subsystems
    // of the local context and server. Only then are the static TQuery flags restored, so a
    // property query still running on the executor keeps the flag its server answered.
    if (devicePrecedence)
    {
      TQuery.properties_have_query_function = propertyPrecedence;
      TQuery.devices_have_query_function = devicePrecedence;
      engine.getExecutorService().execute(new PropertyNameQuery(selectedLocalContext, selectedServer, "ALL", selectedDevice));
    }
    firePropertyChange("selectedDevice", oldValue, selectedDevice);
    // Hover sources are refreshed for the new device; clearing the device leaves them as they
    // were.
    if (device != null)
      reloadHoveredTag();
  }

  private String getCurrentContext()
  {
    // Local history uses the local context and server; other modes use the machine's context and
    // archive server, or null without a machine.
    return engine.getHistoryBrowsingType().isLocalHistory()
            ? selectedLocalContext
            : selectedMachineData == null
                    ? null
                    : selectedMachineData.getMachine();
  }

  private String getCurrentServer()
  {
    return engine.getHistoryBrowsingType().isLocalHistory()
            ? selectedServer
            : selectedMachineData == null
                    ? null
                    : selectedMachineData.getArchiveServer();
  }

  /**
   * Returns the available servers for the selected local context.
   *
   * @return all available servers
   */
  public String[] getAvailableServers()
  {
    return availableServers;
  }

  private void setAvailableServers(String[] servers)
  {
    if (availableServers == null && servers == null)
      return;
    // Sorted, and in local history mode a pending server is consumed before the list event, so
    // selectedServer fires first.
    if (servers != null)
      Arrays.sort(servers, comparator);
    String[] old = availableServers;
    availableServers = servers;
    if (engine.getHistoryBrowsingType().isLocalHistory()
            && availableServers != null
            && availableServers.length > 0)
      searchAndSelectServer((String) predefinedSelection.remove("av.server"));
    firePropertyChange("availableServers", old, availableServers);
  }

  /**
   * Returns the selected servers.
   *
   * @return the selected server
   */
  public String getSelectedServer()
  {
    return selectedServer;
  }

  /**
   * Updates the selected server.
   *
   * @param server the server to be selected
   */
  public void setSelectedServer(String server)
  {
    if (selectedServer == null && server == null)
      return;

    String old = selectedServer;
    selectedServer = server;
    firePropertyChange("selectedServer", old, selectedServer);
    // A new server resets both precedence flags, including the static TQuery flags, before the
    // tag is cleared, so no device of the old server is kept.
    propertyPrecedence = false;
    // setSelectedTag(null) then keeps no devices, because device precedence is already off.
    devicePrecedence = false;
    TQuery.properties_have_query_function = false;
    TQuery.devices_have_query_function = false;
    setSelectedTag(null);
    setAvailableTags(null);

    if (server != null
            && selectedLocalContext != null
            && engine.getHistoryBrowsingType().isLocalHistory())
    {
      // The selection is copied into locals so the task uses the values at this call; the tag was
      // cleared above, so the device query runs without a property, followed by the property query
      // in the same task.
      final String
              slc = selectedLocalContext,
              ss = selectedServer,
              s = server,
              sd = selectedDevice;
      final HistoryPropertyInfo st = selectedTag;
      final boolean dudn = engine.isDisplayUnknownDeviceNames();
      final DateSpan ds = engine.getSelectedDateSpan();

      engine.getExecutorService().execute(() ->
      {
        if (historyOnly)
          new PropertyNameQuery(slc, s, "ALL", null).run();
        else
        {
          new DeviceNameQuery(slc, ss, st, dudn, ds.getFinishingDate().getTime()).run();
          new PropertyNameQuery(slc, s, "ALL", sd).run();
        }
      });
    }
    else
      if (selectedMachineData != null)
    {
      // On the machine's context the device query uses the archive server while the property query
      // uses the chosen server.
      final MachineData md = selectedMachineData;
      final String
              ss = selectedServer,
              sd = selectedDevice;
      final HistoryPropertyInfo st = selectedTag;
      final boolean dudn = engine.isDisplayUnknownDeviceNames();
      final DateSpan ds = engine.getSelectedDateSpan();
      engine.getExecutorService().execute(() ->
      {
        if (historyOnly)
          new PropertyNameQuery(md.getMachine(), ss, "ALL", null).run();
        else
        {
          new DeviceNameQuery(md.getMachine(), md.getArchiveServer(), st, dudn, ds.getFinishingDate().getTime()).run();
          new PropertyNameQuery(md.getMachine(), ss, "ALL", sd).run();
        }
      });
    }
  }

  /**
   * Sets the selected property.
   *
   * @param p the selected property
   */
  public void setSelectedProperty(Property p)
  {
    if (Objects.equals(selectedProperty, p))
    {
      return;
    }
    Property oldValue = selectedProperty;
    this.selectedProperty = p;
    firePropertyChange("selectedProperty", oldValue, selectedProperty);
    // Clearing the property clears the device list; otherwise, under property precedence, devices
    // are listed for the property's history server and its device is selected right away.
    if (selectedProperty == null)
    {
      setAvailableDevices(null);
    }
    else
    {
      TQuery.properties_have_query_function = propertyPrecedence;
      TQuery.devices_have_query_function = devicePrecedence;
      if (propertyPrecedence)
      {
        engine.getExecutorService().execute(new DeviceNameQuery(selectedProperty.getContext(), selectedProperty.getHistoryServer(),
                new HistoryPropertyInfo(selectedProperty.getHistoryProperty(), hasDAQReference(selectedProperty.getHistoryProperty())),
                engine.isDisplayUnknownDeviceNames(), engine.getSelectedDateSpan().getFinishingDate().getTime()));
        setSelectedDevice(selectedProperty.getDeviceName());
      }
    }
  }

  /**
   * Updates the hovered tag. If hover data loading is enabled, the tag's
   * archive sources and devices are reloaded.
   *
   * @param tag the hovered tag
   */
  public void setHoveredTag(HistoryPropertyInfo tag)
  {
    if (hoveredTag == null && tag == null)
      return;
    // A null or equal tag is ignored.
    if (hoveredTag != null && hoveredTag.equals(tag))
      return;

    hoveredTag = tag;
    reloadHoveredTag();
  }

  /**
   * Returns the hovered tag.
   *
   * @return the hovered tag
   */
  public HistoryPropertyInfo getHoveredTag()
  {
    return hoveredTag;
  }

  /**
   * Updates the state of hover data query.
   *
   * @param loadHoverData if the hover data will be loaded
   */
  public void setLoadHoverData(boolean loadHoverData)
  {
    // Only stores the flag; nothing reloads until the next hover or device change.
    this.loadHoverData = loadHoverData;
  }

  private void reloadHoveredTag()
  {
    // Needs a selected machine once a tag is hovered; archived devices and up to 1000 sources for
    // the hovered tag and device are read on the executor.
    if (!loadHoverData)
      return;
    if (hoveredTag == null)
    {
      setSources(null, null, hoveredTag, null);
    }
    else
    {
      final String context = getSelectedMachineData().getMachine();
      final String server = getSelectedMachineData().getArchiveServer();
      final String device = getSelectedDevice();
      final HistoryPropertyInfo hover = hoveredTag;

      engine.getExecutorService().execute(() ->
      {
        String[] devices = THistory.getArchivedDevices(context, server, hover.name);
        setSources(THistory.getArchiveSource(
                context,
                server,
                hover.name,
                device,
                1000), devices, hover, device);
      });
    }
  }

  private void setSources(String[] sources, String[] devices, HistoryPropertyInfo tag, String device)
  {
    // A null sources array clears the holder even when devices are given; both null does nothing.
    if (this.sources == null && sources == null)
    {
      return;
    }
    Source old = this.sources;
    this.sources = sources == null ? null : new Source(sources, devices, tag, device);
    firePropertyChange("sources", old, this.sources);
  }

  /**
   * Returns the hovered tag's sources avaliable.
   *
   * @return the sources avaliable for the hovered tag
   */
  public Source getSources()
  {
    return sources;
  }

  /**
   * Returns the selected property.
   *
   * @return the selected property object
   */
  public Property getSelectedProperty()
  {
    return selectedProperty;
  }

  /**
   * Updates the current history browsing type.
   *
   * @param type the new browsing type
   */
  void applyHistoryBrowsingType(BrowsingType type)
  {
    // Subsystems and hover are cleared before the mode's own reload runs.
    setAvailableSubsystems(null, true, true);
    setHoveredTag(null);
    if (type.isLocalHistory())
      reloadSelectedLocalContext();
    else
      if (type.isCentralArchive())
      reloadSelectedMachineData();
    else if (type.isConfigurationBrowsing())
    {
      reloadSelectedMachineData();
      reloadSelectedSubsystem();
    }
  }

  /**
   * Returns the description of the given device's property.
   *
   * @param context the devices's context
   *
   * @param server the server name
   *
   * @param tag the tag whose description will be loaded
   *
   * @return the description of the property, or <code>null</code> if none
   */
  public String getDescription(String context, String server, String tag)
  {
    // The description query uses the selected device or "#0", not any device named by the caller.
    String desc = getDeviceDescriptionInternal(context, server, tag);
    return desc;
  }

  /**
   * Returns the description of the currently selected device's property.
   *
   * @return the description of the property, or <code>null</code> if none
   */
  public String getDescription()
  {
    // Needs a selected machine; it is dereferenced directly.
    return getDescription(
            getSelectedMachineData().getMachine(),
            getSelectedMachineData().getArchiveServer(),
            getSelectedTag(),
            getSelectedDevice());
  }

  /**
   * Tries to load the description from an DESClist.
   */
  public String getDescription(String context, String server, HistoryPropertyInfo tag, String device)
  {
    if (tag != null)
    {
      // Tags with a per-device description list are looked up there first; otherwise the property
      // description is used.
      if (tag.hasDescList && device != null)
      {
        String desc = getDescriptionsForDevice(context, server, tag.name, availableDevices, device);
        if (desc != null)
        {
          return desc;
        }
      }
      return getDescription(context, server, tag.name);
    }
    return null;
  }

  String getDescriptionsForDevice(String context, String server, String property, String[] devices, String device)
  {
    // Cached per device address plus property; up to 1000 entries are read from ".NAM.DESC", empty
    // ones kept as null so positions match the device order; a failed read caches null and is
    // tried again next time.
    String deviceName = "/" + context + "/" + server + "/#0";
    String d[] = deviceDescriptions.get(deviceName + property);

    if (d == null)
    {
      NAME64[] descs = new NAME64[1000];
      TDataType data = new TDataType((TCompoundDataObject[]) descs);
      TLink link = new TLink(deviceName, property + ".NAM.DESC", data, null, (short) 1);
      int h = link.executeAndClose();
      if (h == 0)
      {
        d = Arrays.stream(descs)
                .map(n -> n != null && n.name != null && !n.name.isEmpty() ? n.name : null)
                .toArray(String[]::new);
      }
    }
    deviceDescriptions.put(deviceName + property, d);
    if (d != null)
    {
      // The description is the one at the device's position in devices, which must be non-null
      // once a list was found.
      for (int i = 0; i < devices.length; i++)
      {
        if (devices[i].equals(device))
        {
          return i < d.length ? d[i] : null;
        }
      }
    }
    return null;
  }

  private String getDeviceDescriptionInternal(String context, String server, String tag)
  {
    // Runtime and connection failures are reported and give null.
    String device = selectedDevice == null ? "#0" : selectedDevice;

    try
    {
      return DataSourceUtilities.getDescription(context, server, device, tag);
    }
    catch (RuntimeException e)
    {
      System.err.println("Description loading failed.");
      engine.reportException(e);
    }
    catch (ConnectionFailed e)
    {
      engine.reportException(e);
    }
    return null;
  }

  /**
   * Returns the data server of the machine with the given name.
   *
   * @param context the context
   *
   * @return the data server for the given machine name, or an empty string if
   * not available
   */
  public String extractDataServer(String context)
  {
    // Exact, case-sensitive match on the machine name; an empty string when none matches.
    return Utilities.stream(getMachineData())
            .filter(d -> d.getMachine().equals(context))
            .findAny()
            .map(MachineData::getDataServer)
            .orElse("");
  }

  private void setAvailableDevicesSubDevices(DeviceSubDevice dsd)
  {
    // DeviceSubDevice equality compares contents, so an identical reload fires no event.
    if (Objects.equals(deviceSubdevice, dsd))
    {
      return;
    }
    DeviceSubDevice oldValue = deviceSubdevice;
    this.deviceSubdevice = dsd;
    firePropertyChange("deviceSubDevice", oldValue, deviceSubdevice);
  }

  /**
   * Returns the subdevice names available for the selected property and device.
   *
   * @return the available subdevices
   */
  public DeviceSubDevice getDeviceSubdevice()
  {
    return deviceSubdevice;
  }

  /**
   * Sets the selected subdevice.
   *
   * @param subdevice the subdevice to be set
   */
  public void setSelectedSubdevice(String subdevice)
  {
    if (Objects.equals(selectedSubdevice, subdevice))
    {
      return;
    }
    String oldValue = selectedSubdevice;
    this.selectedSubdevice = subdevice;
    firePropertyChange("selectedSubdevice", oldValue, selectedSubdevice);
  }

  /**
   * Returns the currently selected subdevice.
   *
   * @return the selected subdevice
   */
  public String getSelectedSubdevice()
  {
    return selectedSubdevice;
  }

  private void setDAQCrossReferences(Map<String, Boolean> daqCrossReferences)
  {
    // The old value is a copy because the map's contents are replaced in place.
    Map<String, Boolean> oldValue = new HashMap<>(this.daqCrossReferences);
    this.daqCrossReferences.clear();
    this.daqCrossReferences.putAll(daqCrossReferences);
    firePropertyChange("daqCrossReferences", oldValue, daqCrossReferences);
  }

  /**
   * Returns the DAQ Crossreferences available for the current machine/context.
   *
   * @return the DAQ Crossreferences available for the current machine/context
   */
  public Map<String, Boolean> getDAQCrossReferences()
  {
    return daqCrossReferences;
  }

  /**
   * Returns a boolean based on the fact that the given property can be traced
   * or not from DAQ.
   *
   * @param tag the tag to be checked
   *
   * @return if the given tag has a DAQ relationship
   */
  public boolean hasDAQReference(String tag)
  {
    // Tags without an entry count as having no DAQ reference.
    Boolean b = daqCrossReferences.get(tag);
    if (b == null)
      return false;
    return b;
  }

  /**
   * The first element whose mapped name matches case-insensitively is passed to the consumer;
   * elements and mapped names must not be null, and no match returns false.
   */
  private <T> boolean findAndSelect(T[] elements, Function<T, String> map, String element, Consumer<T> consumer)
  {
    for (T m : elements)
    {
      if (map.apply(m).equalsIgnoreCase(element))
      {
        consumer.accept(m);
        return true;
      }
    }
    return false;
  }
}
