/*
 * An empty subclass of DiaryAsset that adds no fields or behavior.
 */
package com.dalbevex.tenyear.model.asset;

public class DiaryAssetDummy extends DiaryAsset {
}
