/*
 * Declares an empty class with no state or behaviour.
 */
package com.dalbevex.tenyear.model;

public class DiaryCache {

}
