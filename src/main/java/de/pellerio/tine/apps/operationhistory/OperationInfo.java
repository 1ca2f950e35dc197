/*
 * Holds one history configuration: an ordered set of operation profiles, a long counter and an int
 * correction for each profile by index, and the server and property names that other code reads
 * through getters. Updates reach listeners as property change events named by the three constants.
 * startLive opens a link that reports the currently declared procedure; callback maps that
 * procedure to the first profile listing it and publishes it as the current profile, and stopLive
 * closes the link and clears that profile. Configurations are read from the loader on first
 * request and then cached.
 */
package de.pellerio.tine.apps.operationhistory;

import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.client.TCallback;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.types.NAME32;
import de.pellerio.tine.types.TCompoundDataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JOptionPane;

public class OperationInfo extends PropertyChangeSupportAdapter implements TCallback {

	public static final String DATA = "data";
	public static final String CORRECTIONS = "correction";
	public static final String CURRENT_PROFILE = "currentProfile";

	private final String configName;
	private final String context;
	private final String server;
	private final String alarmServer;
	private final String alarmCountProperty;
	private final String alarmCountAllProperty;
	private final String alarmIsReadyProperty;
	private final String propertyTotal;
	private final String propertyBeam;
	private final String propertyError;

	/**
	 * One slot per profile, indexed like profiles; the array itself never changes, only its
	 * contents.
	 */
	private final long[] data;
	private int[] corrections;
	private final OperationProfile[] profiles;
	private TLink currentStateLink;
	private OperationProfile currentProfile;
	private NAME32[] currentStateLinkData;
	private final OperationHistoryConfigurationLoader configurationLoader;
	private Configuration[] configurations;

	public OperationInfo(String name, String context, String server, String alarmServer, String alarmCount,
			String alarmCountAll, String alarmIsReady, String propertyTotal, String propertyBeam, String propertyError,
			OperationProfile[] profiles, OperationHistoryConfigurationLoader configurationLoader) {
		super(false);
		this.configName = name;
		this.context = context;
		this.server = server;
		this.alarmServer = alarmServer;
		this.alarmCountProperty = alarmCount;
		this.alarmCountAllProperty = alarmCountAll;
		this.alarmIsReadyProperty = alarmIsReady;
		this.propertyTotal = propertyTotal;
		this.propertyBeam = propertyBeam;
		this.propertyError = propertyError;
		this.profiles = profiles;
		this.configurationLoader = configurationLoader;
		// Both arrays are sized from profiles, so index i in data, corrections and profiles refers
		// to the same profile.
		this.data = new long[profiles.length];
		this.corrections = new int[profiles.length];
	}

	/**
	 * Concatenates every profile's procedure names in profile order; a name listed by two profiles
	 * appears twice.
	 */
	public String[] getProcedures() {
		List<String> procedures = new ArrayList<>();
		for (OperationProfile p : profiles) {
			procedures.addAll(Arrays.asList(p.getProcedures()));
		}
		return procedures.toArray(new String[procedures.size()]);
	}

	public int size() {
		return profiles.length;
	}

	public OperationProfile getProfile(int i) {
		return profiles[i];
	}

	/**
	 * Returns the first profile whose procedures contain the name, or null for a null name or when
	 * no profile lists it.
	 */
	OperationProfile getProfileForProcedure(String procedure) {
		if (procedure == null) {
			return null;
		}
		for (OperationProfile p : profiles) {
			if (Arrays.asList(p.getProcedures()).contains(procedure)) {
				return p;
			}
		}
		return null;
	}

	public long getData(int i) {
		return data[i];
	}

	void setData(long[] data) {
		// A copy of the old values is needed because the following arraycopy overwrites the same
		// array that listeners would otherwise see as the old value.
		long[] oldData = Arrays.copyOf(this.data, this.data.length);
		// Copies exactly as many values as there are profiles, so a longer input has its tail
		// ignored and a shorter one throws.
		System.arraycopy(data, 0, this.data, 0, this.data.length);
		firePropertyChange(DATA, oldData, data);
	}

	void setCorrections(int[] corrections) {
		// A null input becomes all zeros, one per profile.
		if (corrections == null)
			corrections = new int[this.profiles.length];
		int[] oldCorr = this.corrections;
		// Keeps the caller's array itself, so later changes to it show through getCorrections.
		this.corrections = corrections;
		firePropertyChange(CORRECTIONS, oldCorr, corrections);
	}

	public int[] getCorrections() {
		return this.corrections;
	}

	/**
	 * Looks the profile up by name; the first match wins, and an unknown name yields 0.
	 */
	public int getCorrection(String profile) {
		for (int i = 0; i < profiles.length; i++) {
			if (profiles[i].getName().equals(profile)) {
				return this.corrections[i];
			}
		}
		return 0;
	}

	public String getName() {
		return configName;
	}

	@Override
	public String toString() {
		return "OperationInfo::{" + configName + ", " + Arrays.toString(profiles) + "}";
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal objects get equal hashes.
		return Arrays.deepHashCode(new Object[] { data, configName, profiles, corrections });
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OperationInfo oi = (OperationInfo) obj;
		return Objects.equals(getName(), oi.getName()) && size() == oi.size() && Objects.deepEquals(profiles, oi.profiles)
				&& Objects.deepEquals(data, oi.data) && Objects.deepEquals(corrections, oi.corrections);
	}

	public String getContext() {
		return context;
	}

	public OperationProfile[] getProfiles() {
		return profiles;
	}

	public String getPropertyBeam() {
		return propertyBeam;
	}

	public String getPropertyError() {
		return propertyError;
	}

	public String getPropertyTotal() {
		return propertyTotal;
	}

	public String getServer() {
		return server;
	}

	public String getAlarmServer() {
		return alarmServer;
	}

	public String getAlarmCountProperty() {
		return alarmCountProperty;
	}

	public String getAlarmCountAllProperty() {
		return alarmCountAllProperty;
	}

	public String getAlarmIsReadyProperty() {
		return alarmIsReadyProperty;
	}

	/**
	 * Creates the link only once; a repeated call while a link is open does nothing.
	 */
	synchronized void startLive() {
		if (currentStateLink == null) {
			this.currentStateLinkData = new NAME32[1];
			// The one-element array is the link's output buffer: each update writes the declared
			// procedure into element 0, which callback reads.
			TDataType dout = new TDataType((TCompoundDataObject[]) (Object) currentStateLinkData);
			currentStateLink = new TLink("/" + getContext() + "/STATE/#0", "DeclaredProcedure", dout, null,
					(short) 1);
			int handle = currentStateLink.attach((short) 3, this, 1000);
			// A negative handle signals failure, and its negation is the error code shown; the
			// link stays assigned, so a later startLive will not retry.
			if (handle < 0) {
				JOptionPane.showMessageDialog(null,
						"Could not start the live state acquisition.\n" + TErrorList.toString(-handle), "Live State Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	synchronized void stopLive() {
		if (currentStateLink != null) {
			currentStateLink.close();
			currentStateLink = null;
		}
		// Clears the current profile even when no link was open, firing a change only if a profile
		// was set.
		setCurrentProfile(null);
	}

	@Override
	public void callback(int LinkIndex, int LinkStatus) {
		// A null entry or a procedure no profile lists leaves the current profile as it was.
		if (currentStateLinkData[0] != null) {
			String state = currentStateLinkData[0].name;
			for (OperationProfile p : profiles) {
				String[] states = p.getProcedures();
				for (String s : states) {
					if (s.equals(state)) {
						setCurrentProfile(p);
						return;
					}
				}
			}
		}
	}

	private void setCurrentProfile(OperationProfile profile) {
		// Compares by identity; setting the same profile again fires no event.
		if (currentProfile == profile) {
			return;
		}
		OperationProfile oldValue = currentProfile;
		currentProfile = profile;
		firePropertyChange(CURRENT_PROFILE, oldValue, currentProfile);
	}

	public OperationProfile getCurrentProfile() {
		return currentProfile;
	}

	public OperationProfile[] getMaintenanceProfile() {
		// Keeps only profiles flagged as service, in their original order.
		return Arrays.stream(profiles).filter(p -> p.isService()).toArray(l -> new OperationProfile[l]);
	}

	Configuration[] getConfigurations() {
		// A null result from the loader is not cached, so the next call reads the file again.
		if (this.configurations == null) {
			this.configurations = configurationLoader.readConfigurationFile(this.context, this.configName);
		}
		return this.configurations;
	}

}
