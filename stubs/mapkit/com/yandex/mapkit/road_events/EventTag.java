// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.road_events;

public enum EventTag {
    OTHER, SPEED_CONTROL, LANE_CONTROL, MOBILE_CONTROL, ROAD_MARKING_CONTROL, CROSS_ROAD_CONTROL,
    NO_STOPPING_CONTROL, TRAFFIC_CONTROL, ACCIDENT, RECONSTRUCTION, CLOSED, DANGER, POLICE, POLICE_PATROL
}
