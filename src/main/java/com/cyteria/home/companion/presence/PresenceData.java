/*
 * Models one presence reading as Gson-mapped fields: detection flag, timestamp, room indication, a
 * region map, target type and tracked targets with position and posture code. copyOf builds a
 * reading whose map and list are new containers, while the TrackerTarget elements themselves are
 * shared with the source. TrackerTarget turns its integer posture code into a Posture by ordinal.
 */
package com.cyteria.home.companion.presence;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresenceData implements Serializable {

	@SerializedName("timestamp")
	private long timestamp;

	@SerializedName("presenceDetected")
	private boolean presenceDetected;

	@SerializedName("roomPresenceIndication")
	private int roomPresenceIndication;

	@SerializedName("presenceRegionMap")
	private Map<Integer, Integer> presenceRegionMap;

	@SerializedName("presenceTargetType")
	private int presenceTargetType;

	@SerializedName("trackerTargets")
	private final List<TrackerTarget> trackerTargets;

	/**
	 * Order is the wire encoding: getPosture indexes values() by the raw code, so 0 is UNKNOWN and
	 * 4 is FALLING; reordering or inserting constants changes how stored codes decode.
	 */
	public enum Posture {
		UNKNOWN,
		STANDING,
		SITTING,
		LAYING,
		FALLING
	}

	public PresenceData(boolean presenceDetected,
	                    long timestamp,
	                    int roomPresenceIndication,
	                    Map<Integer, Integer> regionMap,
	                    int presenceTargetType,
	                    List<TrackerTarget> trackerTargets) {
		this.presenceDetected = presenceDetected;
		this.timestamp = timestamp;
		this.roomPresenceIndication = roomPresenceIndication;
		this.presenceRegionMap = regionMap;
		this.presenceTargetType = presenceTargetType;
		this.trackerTargets = trackerTargets;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isPresenceDetected() {
		return presenceDetected;
	}

	public List<PresenceData.TrackerTarget> getTrackerTargets() {
		return trackerTargets;
	}

	public static PresenceData copyOf(PresenceData other) {
		// A null region map stays null in the copy, but a null target list becomes an empty list,
		// so a copy never returns null from getTrackerTargets.
		Map<Integer, Integer> regionMap = null;
		if (other.presenceRegionMap != null) {
			regionMap = new HashMap<>(other.presenceRegionMap);
		}
		List<TrackerTarget> trackerTargets = new ArrayList<TrackerTarget>();
		if (other.trackerTargets != null) {
			trackerTargets.addAll(other.trackerTargets);
		}
		return new PresenceData(other.presenceDetected,
				other.timestamp,
				other.roomPresenceIndication,
				regionMap,
				other.presenceTargetType,
				trackerTargets);
	}

	/**
	 * Non-static inner class, so each instance belongs to an enclosing PresenceData; its fields
	 * have SerializedName keys and no setters or constructor.
	 */
	public class TrackerTarget implements Serializable {
		@SerializedName("xPosCm")
		private double xPosCm;

		@SerializedName("yPosCm")
		private double yPosCm;

		@SerializedName("posture")
		private int posture;

		public double getXPosCm() {
			return xPosCm;
		}

		public double getYPosCm() {
			return yPosCm;
		}

		public Posture getPosture() {
			Posture[] values = Posture.values();
			// Out-of-range codes, e.g. -1 or 5, fall back to UNKNOWN instead of throwing.
			if (posture >= 0 && posture < values.length) {
				return values[posture];
			} else {
				return Posture.UNKNOWN;
			}
		}
	}
}
