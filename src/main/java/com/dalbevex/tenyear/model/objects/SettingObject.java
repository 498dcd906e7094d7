/*
 * Declares an empty settings type with no fields or behaviour.
 */
package com.dalbevex.tenyear.model.objects;

public class SettingObject {
}
