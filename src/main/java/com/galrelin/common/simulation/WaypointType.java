package com.galrelin.common.simulation;

/**
 * Categories of waypoint; Nothing marks the absence of a type.
 */
public enum WaypointType
{
	DropPoint,
	AscentPoint,
	PointOfInterest,
	Nothing;
}
