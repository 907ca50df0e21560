/*
 * An empty model class with no fields or methods.
 */
package com.prideza.sdk2.model;

public class DeviceFilter {
}
