/*
 * Enumerates three modes for scaling video into its display area.
 */
package com.ralvera.calls.utils;

public enum VideoScalingType
{
    SCALE_ASPECT_FIT,
    SCALE_ASPECT_FILL,
    SCALE_FILL
}
