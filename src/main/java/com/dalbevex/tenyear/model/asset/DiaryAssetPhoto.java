package com.dalbevex.tenyear.model.asset;

/**
 * A jpg photo of a diary day.
 */
public class DiaryAssetPhoto extends DiaryAsset {
}
